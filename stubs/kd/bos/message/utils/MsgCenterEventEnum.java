// Stand-in for the platform: the message-centre events and their subscription codes.
package kd.bos.message.utils;

public enum MsgCenterEventEnum {
    UPDATE_MSG_RED_STATUS_EVT("wf_msg_updateredstatus"),
    DELETE_MSG_EVT("wf_msg_delete");

    private final String code;

    MsgCenterEventEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
