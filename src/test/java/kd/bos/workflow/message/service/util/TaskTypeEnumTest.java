/*
 * TaskTypeEnum.getName turns lower-case type keys into their labels, returns any other key
 * unchanged (even the same word in upper case), and answers null for null.
 */
package kd.bos.workflow.message.service.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TaskTypeEnumTest {
    @Test
    void labels() {
        assertEquals("待办任务", TaskTypeEnum.getName("tohandle"));
        assertEquals("我的委托", TaskTypeEnum.getName("delegate"));
        assertEquals("消息", TaskTypeEnum.getName("msg"));
        assertEquals("TOHANDLE", TaskTypeEnum.getName("TOHANDLE"));
        assertNull(TaskTypeEnum.getName(null));
    }
}
