// Stand-in for the platform: button the user pressed in a confirmation box.
package kd.bos.form;

public enum MessageBoxResult {
    Yes
}
