/*
 * Static helpers that read or delete one field of the platform's message cache, where the field is
 * the trimmed number of a channel, type or template. They also find which business application a
 * form's entity belongs to. The public methods only pick the cache hash (CHANNEL, TYPE or
 * TEMPLATE) and pass it to the two private helpers.
 */
package kd.bos.workflow.message.service.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.workflow.engine.WfUtils;

/**
 * The platform's cached data of message channels, types and templates, looked up by number, and
 * the application a form is checked against.
 * <p>
 * Each kind is one hash of the platform's message cache (MsgServiceCache.CHANNEL, TYPE, TEMPLATE),
 * the field being the number.
 */
public class MessageCacheUtils {

    private static final Log logger = LogFactory.getLog(MessageCacheUtils.class);

    private static final String KEY = "key";
    private static final String VALUE = "value";

    private MessageCacheUtils() {
    }

    public static Map<String, Object> queryChannelCacheData(String number) {
        return queryCacheData(MsgServiceCache.CHANNEL, number);
    }

    public static Map<String, Object> queryTypeCacheData(String number) {
        return queryCacheData(MsgServiceCache.TYPE, number);
    }

    public static Map<String, Object> queryTemplateCacheData(String number) {
        return queryCacheData(MsgServiceCache.TEMPLATE, number);
    }

    public static void clearMessageChannelCache(String number) {
        clearCacheData(MsgServiceCache.CHANNEL, number);
    }

    public static void clearMessageTypeCache(String number) {
        clearCacheData(MsgServiceCache.TYPE, number);
    }

    public static void clearMessageTemplateCache(String number) {
        clearCacheData(MsgServiceCache.TEMPLATE, number);
    }

    /**
     * "key" is given as "hashKey,field", the form the tools page takes for a hash; "value" is the
     * cached text, null when nothing is cached.
     */
    private static Map<String, Object> queryCacheData(String cacheKey, String number) {
        Map<String, Object> result = new HashMap<>(2);
        // The number must not be null. Trimming makes " email" and "email" read the same field.
        String field = number.trim();
        // Example: a channel number "email" gives the key text MsgServiceCache.CHANNEL followed by
        // ",email".
        result.put(KEY, cacheKey + "," + field);
        result.put(VALUE, MsgServiceCacheHelper.getCache(cacheKey, field));
        return result;
    }

    private static void clearCacheData(String cacheKey, String number) {
        // A null or blank number deletes nothing and logs nothing.
        if (StringUtils.isBlank(number)) {
            return;
        }
        MsgServiceCacheHelper.deleteCache(cacheKey, number.trim());
        logger.info(String.format("clear message cache [%s,%s]", cacheKey, number.trim()));
    }

    /**
     * The application of the form's entity ("" when the form or entity is unknown), which the
     * opened page checks the user's permission against.
     */
    public static String getCheckRightAppId(String formId) {
        String appId = "";
        try {
            // A form that names no entity type is looked up under its own id instead.
            String entityId = FormMetadataCache.getFormConfig(formId).getEntityTypeId();
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(WfUtils.isEmpty(entityId) ? formId : entityId);
            // An entity with no application number leaves the result as "".
            if (entityType != null && WfUtils.isNotEmpty(entityType.getBizAppNumber())) {
                appId = entityType.getBizAppNumber();
            }
        } catch (Exception e) {
            logger.warn(String.format("getCheckRightAppId of form [%s] is error: %s", formId, e.getMessage()));
        }
        return appId;
    }
}
