// Stand-in for the platform: one stored menu configuration (number, name, shown in the message centre).
package kd.bos.message.menuconfig;

import kd.bos.dataentity.entity.ILocaleString;

public class MessageMenuConfigObject {

    private final String number;
    private final ILocaleString name;
    private final boolean msgcentershow;

    public MessageMenuConfigObject(String number, ILocaleString name, boolean msgcentershow) {
        this.number = number;
        this.name = name;
        this.msgcentershow = msgcentershow;
    }

    public String getNumber() {
        return number;
    }

    public Object getName() {
        return name;
    }

    public boolean isMsgcentershow() {
        return msgcentershow;
    }
}
