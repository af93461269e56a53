// Stand-in for the platform: the languages a request can carry.
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US, zh_TW
}
