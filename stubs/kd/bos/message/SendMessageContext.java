// Stand-in for the platform: what a send needs to know about its messages' types, entities and senders.
package kd.bos.message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.utils.MessageUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class SendMessageContext {

    private static final Log logger = LogFactory.getLog(SendMessageContext.class);

    private final List<MessageInfo> messageInfos;
    private Map<String, Map> typeMapping;
    private Map<String, MainEntityType> entityMapping;
    private Map<Long, ILocaleString> senderMapping;

    public SendMessageContext(List<MessageInfo> messageInfos) {
        this.messageInfos = messageInfos == null ? new ArrayList<>() : messageInfos;
    }

    // The messages' types by number (a blank type counts as "message"): id, number, category, channels.
    public Map<String, Map> getTypeMapping() {
        if (typeMapping == null) {
            Map<String, Map> mapping = new HashMap<>();
            Set<String> types = new LinkedHashSet<>();
            for (MessageInfo messageInfo : messageInfos) {
                types.add(MessageUtils.isEmpty(messageInfo.getType()) ? "message" : messageInfo.getType());
            }
            for (String type : types) {
                Map<String, Object> info = MessageUtils.getMessageTypeInfo(type);
                if (!info.isEmpty()) {
                    mapping.put(type, info);
                }
            }
            typeMapping = mapping;
        }
        return typeMapping;
    }

    // The messages' entities that the platform knows, by number.
    public Map<String, MainEntityType> getEntityMapping() {
        if (entityMapping == null) {
            Map<String, MainEntityType> mapping = new HashMap<>();
            for (MessageInfo messageInfo : messageInfos) {
                String number = messageInfo.getEntityNumber();
                if (MessageUtils.isEmpty(number) || mapping.containsKey(number)) {
                    continue;
                }
                try {
                    MainEntityType type = EntityMetadataCache.getDataEntityType(number);
                    if (type != null) {
                        mapping.put(number, type);
                    }
                } catch (RuntimeException e) {
                    logger.warn("SendMessageContext: unknown entity " + number);
                }
            }
            entityMapping = mapping;
        }
        return entityMapping;
    }

    // The messages' senders that exist as users (bos_user), with their names.
    public Map<Long, ILocaleString> getSenderMapping() {
        if (senderMapping == null) {
            Map<Long, ILocaleString> mapping = new HashMap<>();
            List<Long> senderIds = new ArrayList<>();
            for (MessageInfo messageInfo : messageInfos) {
                Long senderId = messageInfo.getSenderId();
                if (senderId != null && !senderIds.contains(senderId)) {
                    senderIds.add(senderId);
                }
            }
            if (!senderIds.isEmpty()) {
                try {
                    QFilter[] filters = {new QFilter("id", "in", senderIds)};
                    for (DynamicObject user : QueryServiceHelper.query("bos_user", "id,name", filters)) {
                        Object name = user.get("name");
                        mapping.put(user.getLong("id"), name instanceof ILocaleString ? (ILocaleString) name
                                : new LocaleString(name == null ? null : name.toString()));
                    }
                } catch (RuntimeException e) {
                    logger.error("SendMessageContext: query senders failed", e);
                }
            }
            senderMapping = mapping;
        }
        return senderMapping;
    }
}
