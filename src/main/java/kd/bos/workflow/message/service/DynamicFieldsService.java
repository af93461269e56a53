/*
 * Declares lookups of list fields for each task list, filter schemes for each form, and the
 * task-and-message menu; create() is the one way shown to obtain an implementation.
 */
package kd.bos.workflow.message.service;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.message.service.impl.DynamicFieldsServiceImpl;

/**
 * List fields, filter schemes and menus of the message centre.
 */
public interface DynamicFieldsService {

    /**
     * Returns a new DynamicFieldsServiceImpl on every call.
     */
    static DynamicFieldsService create() {
        return new DynamicFieldsServiceImpl();
    }

    List<String[]> getToHandleTaskListFislds(String type);

    List<String[]> getHandleTaskListFislds(String type);

    List<String[]> getExecutionListFislds();

    List<String[]> getHistoricProcessInstanceListFislds();

    List<String[]> getMessageListFislds();

    List<Map<String, Object>> getListFilterScheme(String formId);

    List<Map<String, Object>> getTaskAndMessageMenu();
}
