// Stand-in for the platform: value encryption in plain-text mode (no key here, values pass unchanged).
package kd.bos.encrypt;

public class Encrypters {

    public static String encode(String value) {
        return value;
    }

    public static String decode(String value) {
        return value;
    }
}
