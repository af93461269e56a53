// Stand-in for the platform: message helpers (results, type and template look-ups, limits, operate log).
package kd.bos.message.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfUtils;

public class MessageUtils {

    private static final String TEMPLATE_FIELDS = "id,number,msgtype,msgchannel,msgscene,msgentity,msgtemplate";

    // Read-back: the operate-log entries written (entity, opKey, opName, args, userId, time).
    public static final List<Map<String, Object>> OPERATE_LOGS = new CopyOnWriteArrayList<>();

    public static Map<String, Object> wrapResult(String msg, Object data) {
        Map<String, Object> result = new HashMap<>(4);
        result.put("description", msg);
        result.put("data", data);
        return result;
    }

    public static Map<String, Object> wrapResult(Boolean success, String msg, Object data) {
        Map<String, Object> result = wrapResult(msg, data);
        result.put("result", success);
        return result;
    }

    // The type's row (id, number, category, channels), empty when no type has this number.
    public static Map<String, Object> getMessageTypeInfo(String type) {
        String data = MsgServiceCache.getCacheData(MsgServiceCache.TYPE, type);
        return data == null ? new HashMap<>() : JSON.parseObject(data);
    }

    // A message-centre type that exists and is not a task category.
    public static boolean isCustomMsgType(String type) {
        Map<String, Object> info = getMessageTypeInfo(type);
        return !info.isEmpty() && !"task".equals(info.get("category"));
    }

    // The template's text by language, empty when no template has this number.
    public static Map<String, Object> getMessageTemplateLocalByNumber(String templateNumber) {
        String data = MsgServiceCache.getCacheData(MsgServiceCache.TEMPLATE, templateNumber);
        if (data == null) {
            return new HashMap<>();
        }
        JSONObject texts = JSON.parseObject(data).getJSONObject("msgtemplate");
        return texts == null ? new HashMap<>() : texts;
    }

    // The first template matching the given filters (blank ones are not applied); the first argument is unused.
    public static Map<String, Object> getMessageTemplateInfo(Object first, String type, String channel, String scene,
            String entityNumber) {
        Map<String, Object> info = new HashMap<>();
        DynamicObjectCollection templates = queryTemplates(type, channel, scene, entityNumber);
        if (!templates.isEmpty()) {
            DynamicObject template = templates.get(0);
            for (String field : TEMPLATE_FIELDS.split(",")) {
                info.put(field, template.get(field));
            }
        }
        return info;
    }

    // The texts of every template matching the given filters; the first argument is unused.
    public static List<ILocaleString> getMessageTemplateLocale(Object first, String type, String channel, String scene,
            String entityNumber) {
        List<ILocaleString> texts = new ArrayList<>();
        for (DynamicObject template : queryTemplates(type, channel, scene, entityNumber)) {
            texts.add(template.getLocaleString("msgtemplate"));
        }
        return texts;
    }

    private static DynamicObjectCollection queryTemplates(String type, String channel, String scene,
            String entityNumber) {
        List<QFilter> filters = new ArrayList<>(4);
        addFilter(filters, "msgtype", type);
        addFilter(filters, "msgchannel", channel);
        addFilter(filters, "msgscene", scene);
        addFilter(filters, "msgentity", entityNumber);
        ORM orm = ORM.create();
        orm.hint().setLoadMultiLang(true);
        return orm.query(MsgServiceCache.TEMPLATE, TEMPLATE_FIELDS, filters.toArray(new QFilter[0]), "id");
    }

    private static void addFilter(List<QFilter> filters, String property, String value) {
        if (isNotEmpty(value)) {
            filters.add(new QFilter(property, "=", value));
        }
    }

    // Updates a channel's enable flag and/or config (keys "enable", "config") by "number", then refreshes its cache.
    public static Map<String, Object> updateChannelData(Map<String, Object> channelParam) {
        Object number = channelParam == null ? null : channelParam.get("number");
        if (number == null || isEmpty(number.toString())) {
            return wrapResult(Boolean.FALSE, "channel number is empty", null);
        }
        DynamicObject[] channels = BusinessDataServiceHelper.load(MsgServiceCache.CHANNEL, "id,number,enable,config",
                new QFilter[] {new QFilter("number", "=", number.toString())});
        if (channels == null || channels.length == 0) {
            return wrapResult(Boolean.FALSE, String.format("channel [%s] does not exist", number), null);
        }
        DynamicObject channel = channels[0];
        if (channelParam.containsKey("enable")) {
            channel.set("enable", Boolean.parseBoolean(String.valueOf(channelParam.get("enable"))));
        }
        if (channelParam.containsKey("config")) {
            Object config = channelParam.get("config");
            channel.set("config", config == null || config instanceof String ? config : JSON.toJSONString(config));
        }
        SaveServiceHelper.save(channels);
        MsgServiceCache.refreshMsgChannelCacheInfo(number.toString(), !channel.getBoolean("enable"));
        return wrapResult(Boolean.TRUE, "success", null);
    }

    // Any language's text longer than the limit (characters, setting msg.contentMaxLength).
    public static boolean isMessageContentBeyondLimit(ILocaleString content) {
        if (content == null) {
            return false;
        }
        int limit = Integer.getInteger("msg.contentMaxLength", 65536);
        for (String text : content.values()) {
            if (text != null && text.length() > limit) {
                return true;
            }
        }
        return false;
    }

    // All attachments together larger than the limit (bytes, setting msg.attachmentMaxSize).
    public static boolean isAttachmentBeyondLimit(List<byte[]> attachments) {
        if (attachments == null) {
            return false;
        }
        long limit = Long.getLong("msg.attachmentMaxSize", 10L * 1024 * 1024);
        long size = 0;
        for (byte[] attachment : attachments) {
            size += attachment == null ? 0 : attachment.length;
        }
        return size > limit;
    }

    public static boolean isEmpty(String value) {
        return WfUtils.isEmptyString(value);
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    // The trimmed, non-blank parts in order; a null value gives an empty set.
    public static Set<String> split(String value, String separator) {
        Set<String> parts = new LinkedHashSet<>();
        if (value != null) {
            for (String part : value.split(Pattern.quote(separator))) {
                if (!part.trim().isEmpty()) {
                    parts.add(part.trim());
                }
            }
        }
        return parts;
    }

    public static String getExceptionStacktrace(Exception e) {
        return WfUtils.getExceptionStacktrace(e);
    }

    // The fourth argument is always null at the call site and is not recorded.
    public static void addOperateLog(String entityNumber, String opKey, MultiLangEnumBridge opName, Object fourth,
            Object[] args) {
        Map<String, Object> log = new HashMap<>();
        log.put("entityNumber", entityNumber);
        log.put("opKey", opKey);
        log.put("opName", opName);
        log.put("args", args);
        log.put("userId", RequestContext.get().getUserId());
        log.put("time", new Date());
        OPERATE_LOGS.add(log);
    }
}
