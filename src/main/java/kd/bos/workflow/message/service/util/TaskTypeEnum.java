/*
 * Defines eight categories, each holding a multilingual label bridge and a lowercase code string;
 * the static getName turns a code back into its localized label.
 */
package kd.bos.workflow.message.service.util;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.message.mutilLange.MultiLangEnumBridge;

public enum TaskTypeEnum {
    /**
     * Each constant pairs a label resource key in the bos-wf-message project with the code that
     * getName(String) matches against.
     */
    TOHANDLE(new MultiLangEnumBridge("待办任务", "TaskTypeEnum_0", "bos-wf-message"), "tohandle"), HANDLED(new MultiLangEnumBridge("已办任务", "TaskTypeEnum_1", "bos-wf-message"), "handled"), TOAPPLY(new MultiLangEnumBridge("在办申请", "TaskTypeEnum_2", "bos-wf-message"), "toapply"), APPLYED(new MultiLangEnumBridge("已办申请", "TaskTypeEnum_3", "bos-wf-message"), "applyed"), TRANSFER(new MultiLangEnumBridge("我的转交", "TaskTypeEnum_4", "bos-wf-message"), "transfer"), CUSTOM(new MultiLangEnumBridge("自定义文件夹", "TaskTypeEnum_5", "bos-wf-message"), "custom"), DELEGATE(new MultiLangEnumBridge("我的委托", "TaskTypeEnum_6", "bos-wf-message"), "delegate"), MSG(new MultiLangEnumBridge("消息", "TaskTypeEnum_7", "bos-wf-message"), "msg");

    private MultiLangEnumBridge name;
    private String number;

    TaskTypeEnum(MultiLangEnumBridge name, String number) {
        this.name = name;
        this.number = number;
    }

    /**
     * Scans values() in order and returns the label of the first code match; null input gives
     * null, and an unmatched code is echoed back, so "archive" returns "archive".
     */
    public static String getName(String number) {
        if (number == null) {
            return null;
        }
        TaskTypeEnum[] taskTypes = values();
        int count = taskTypes.length;

        for(int i = 0; i < count; ++i) {
            TaskTypeEnum taskTypeEnum = taskTypes[i];
            if (StringUtils.equals(number, taskTypeEnum.getNumber())) {
                return taskTypeEnum.getName();
            }
        }

        return number;
    }

    public String getNumber() {
        return this.number;
    }

    public String getName() {
        // The label is loaded from the bridge on every call rather than stored here.
        return this.name.loadKDString();
    }
}
