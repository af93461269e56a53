/*
 * Turns the string filters of the query params into the pieces MessageOperateUtils.getMessageData
 * takes: an entity number, a type id, a read state, and extra SQL fragments keyed by table. It
 * then asks for one page. MessageCenterFilter does all the parsing and is shared with
 * GetMessageDataCountForMessageCenterCmd, so the list and its count agree on which rows match.
 */
package kd.bos.workflow.message.service.datequery.messsagecenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.ProcessDataEntityQueryParams;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.message.service.util.MessageOperateUtils;

/**
 * One page of a user's messages for the message centre list, newest first.
 * <p>
 * Filters of the query params (values as strings, blank or "null" meaning absent): msgType (type
 * number), readState ("read"/"unread") or unread ("true"), entityNumber, source, and title and
 * tags (contained in the text of the request language). An unknown msgType gives no rows.
 */
public class GetMessageDataListForMessageCenterCmd {

    private final ProcessDataEntityQueryParams params;

    public GetMessageDataListForMessageCenterCmd(ProcessDataEntityQueryParams params) {
        this.params = params;
    }

    public DynamicObjectCollection execute(CommandContext commandContext) {
        MessageCenterFilter filter = new MessageCenterFilter(params.getSqlFilterMap());
        // A msgType that names no type gives an empty collection rather than a query without a
        // type condition.
        if (filter.isUnknownType()) {
            return new DynamicObjectCollection();
        }
        return MessageOperateUtils.getMessageData(params.getStart(), params.getLimit(),
                String.valueOf(params.getUserId()), filter.getEntityNumber(), filter.getTypeId(), filter.getReadState(),
                filter.getFilterSql(), null);
    }

    /**
     * The filters of the query params in the form MessageOperateUtils takes them.
     */
    static class MessageCenterFilter {

        /**
         * Never null after construction, because a null map is replaced by an empty one; value()
         * therefore needs no null check.
         */
        private final Map<String, String> filterMap;
        private final String entityNumber;
        private final String readState;
        /**
         * Always holds exactly one entry, "message_l", which maps each SQL fragment to its own
         * parameter list; the entry is present even when it has no fragments.
         */
        private final Map<String, Map<String, List<Object>>> filterSql = new HashMap<>(1);
        /**
         * Stays null both when msgType is absent and when it is unknown; unknownType tells the two
         * cases apart.
         */
        private Long typeId;
        private boolean unknownType;

        MessageCenterFilter(Map<String, String> filterMap) {
            this.filterMap = filterMap == null ? new HashMap<>() : filterMap;
            this.entityNumber = value("entityNumber");
            String state = value("readState");
            // readState takes precedence over unread. readState "read" with unread "true" gives
            // "read"; unread "true" alone gives "unread"; neither gives null.
            if (state == null && Boolean.parseBoolean(value("unread"))) {
                state = "unread";
            }
            this.readState = state;

            String msgType = value("msgType");
            if (msgType != null) {
                // The lookup runs in the constructor, so building a filter with msgType set costs
                // one query.
                DynamicObject typeObject = QueryServiceHelper.queryOne("msg_type", "id",
                        new QFilter[] {new QFilter("number", "=", msgType)});
                if (typeObject == null) {
                    unknownType = true;
                } else {
                    typeId = typeObject.getLong("id");
                }
            }

            // The fragments are keys of a HashMap, so their order is not fixed; each one carries
            // its own parameter list.
            Map<String, List<Object>> fragments = new HashMap<>(4);
            String source = value("source");
            if (source != null) {
                // Source must match exactly.
                fragments.put(" AND a.fsource = ? ", params(source));
            }
            String title = value("title");
            if (title != null) {
                // Title and tags match anywhere in the text: title "report" becomes "%report%".
                fragments.put(" AND b.ftitle like ? ", params("%" + title + "%"));
            }
            String tags = value("tags");
            if (tags != null) {
                fragments.put(" AND b.ftag like ? ", params("%" + tags + "%"));
            }
            filterSql.put("message_l", fragments);
        }

        private String value(String key) {
            String value = filterMap.get(key);
            if (StringUtils.isBlank(value) || "null".equals(value)) {
                return null;
            }
            return value;
        }

        /**
         * Wraps one value in a new, mutable, single-element list.
         */
        private static List<Object> params(Object value) {
            List<Object> params = new ArrayList<>(1);
            params.add(value);
            return params;
        }

        boolean isUnknownType() {
            return unknownType;
        }

        String getEntityNumber() {
            return entityNumber;
        }

        Long getTypeId() {
            return typeId;
        }

        String getReadState() {
            return readState;
        }

        Map<String, Map<String, List<Object>>> getFilterSql() {
            return filterSql;
        }
    }
}
