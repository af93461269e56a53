// Stand-in for the platform: buttons of a confirmation box.
package kd.bos.form;

public enum MessageBoxOptions {
    OKCancel
}
