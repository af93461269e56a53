// Stand-in for the platform: the task menus of the message centre, with their numbers and bill forms.
package kd.bos.message.menuconfig;

public enum MessageMenuConfigEnum {
    TOHANDLE("tohandle", "wf_task"),
    HANDLED("handled", "wf_hitaskinst"),
    TOAPPLY("toapply", "wf_execution_tc"),
    TOAPPLYNEW("toapplynew", "wf_execution_tc"),
    APPLYED("applyed", "wf_hiprocinst"),
    APPLYEDNEW("applyednew", "wf_hiprocinst");

    private final String number;
    private final String billId;

    MessageMenuConfigEnum(String number, String billId) {
        this.number = number;
        this.billId = billId;
    }

    public String getNumber() {
        return number;
    }

    public Object getBillId() {
        return billId;
    }
}
