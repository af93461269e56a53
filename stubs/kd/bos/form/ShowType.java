// Stand-in for the platform: where a shown form opens.
package kd.bos.form;

public enum ShowType {
    NewTabPage, Modal, MainNewTabPage, NonModal
}
