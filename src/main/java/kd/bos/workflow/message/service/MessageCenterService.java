/*
 * Declares the message centre's operations: sending a message, navigation nodes and card options
 * for a user, paged lists of messages and tasks, their counts, and read states. Most task and
 * process queries come in pairs over the same MessageCenterParams, a data method that returns a
 * map and a count method that returns a Long. Some of them also take a dataQueryType string that
 * selects the kind of data.
 */
package kd.bos.workflow.message.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.ProcessDataEntityQueryParams;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.task.MessageCenterParams;
import kd.bos.workflow.engine.task.center.util.NavigationTreeNode;

/**
 * The message centre: sending and listing messages, read states, navigation, cards, tasks and list fields.
 */
public interface MessageCenterService {

    long sendMessage(MessageInfo messageInfo);

    List<NavigationTreeNode> getMsgNavigationNodes(String userId);

    List<Map<String, Object>> getMsgCenterCardOptions(String userId);

    /**
     * Overload of the call above that also takes a list of item keys.
     */
    List<Map<String, Object>> getMsgCenterCardOptions(String userId, List<String> itemKey);

    List<Map<String, Object>> getMsgCenterCardType(String userId);

    /**
     * Paging is given as start and limit, with the filters in a map; this differs from the
     * six-argument getMessageByFilter that the example calls on MessageCenterServiceImpl.
     */
    List<Map<String, Object>> getMessageByFilter(String userId, int start, int limit, Map<String, Object> filterParams);

    Long getTaskCountByType(String userId, String dataType);

    TaskService getTaskService();

    /**
     * Works on one message and one user at a time, and takes the terminal way along with the read
     * state.
     */
    void setMsgReadStateAndTerminalWay(Long msgId, Long userId, String terminalWay);

    Map<String, Object> getMessageById(List<Long> messageIds);

    Long getMessageDatasCount(String dataQueryType, MessageCenterParams messageCenterParam);

    Map<String, Object> getToHandleTasks(MessageCenterParams messageCenterParam);

    Map<String, Object> getTransferTasks(String dataQueryType, MessageCenterParams messageCenterParam);

    Map<String, Object> getDelegateTasks(String dataQueryType, MessageCenterParams messageCenterParam);

    Map<String, Object> getHandledTasks(MessageCenterParams messageCenterParam);

    Map<String, Object> getToApplyProcess(MessageCenterParams messageCenterParam);

    Map<String, Object> getApplyedProcess(MessageCenterParams messageCenterParam);

    Long getToHandleTaskCount(MessageCenterParams messageCenterParam);

    Long getTransferTaskCount(String dataQueryType, MessageCenterParams messageCenterParam);

    Long getDelegateTaskCount(String dataQueryType, MessageCenterParams messageCenterParam);

    Long getHandledTaskCount(MessageCenterParams messageCenterParam);

    Long getToApplyProcessCount(MessageCenterParams messageCenterParam);

    Long getApplyedProcessCount(MessageCenterParams messageCenterParam);

    List<Map<String, String>> getTaskAndMessageFields(String dataQueryType);

    List<Map<String, Object>> getTaskAndMessageCategory();

    List<Map<String, Object>> getUserFilterSchemes(String entityId);

    /**
     * Takes the same ProcessDataEntityQueryParams as the message-centre list and count commands,
     * and pairs with getMessageDataCount below.
     */
    DynamicObjectCollection getMessageDataList(ProcessDataEntityQueryParams processDataEntityQueryParams);

    Long getMessageDataCount(ProcessDataEntityQueryParams processDataEntityQueryParams);
}
