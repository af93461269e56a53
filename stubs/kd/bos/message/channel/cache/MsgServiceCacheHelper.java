// Stand-in for the platform: named entries of the message cache (login signs, summaries, top ids...).
package kd.bos.message.channel.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MsgServiceCacheHelper {

    private static final MessageCache CACHE = new MessageCache();

    private static final String LOGIN_USER_SIGN = "msg_loginusersign_";
    private static final String PS_TOP_IDS = "msg_personalsetting_topids_";
    private static final String QUANTITY_SUMMARY = "msg_quantitysummary_";
    private static final String CONCURRENT_SIGN = "wf_concurrentdata_sign_";
    private static final String MC_ENTITY_NAME = "msg_mc_entityname";

    public static MessageCache getMessageCache() {
        return CACHE;
    }

    public static String getCache(String key) {
        Long expire = CACHE.expireAt.get(key);
        if (expire != null && expire <= System.currentTimeMillis()) {
            CACHE.strings.remove(key);
            CACHE.expireAt.remove(key);
        }
        return CACHE.strings.get(key);
    }

    public static String getCache(String key, String field) {
        Map<String, String> hash = CACHE.hashes.get(key);
        return hash == null ? null : hash.get(field);
    }

    public static void deleteCache(String key) {
        CACHE.strings.remove(key);
        CACHE.expireAt.remove(key);
        CACHE.hashes.remove(key);
        CACHE.sets.remove(key);
        CACHE.lists.remove(key);
    }

    public static void deleteCache(String key, String field) {
        Map<String, String> hash = CACHE.hashes.get(key);
        if (hash != null) {
            hash.remove(field);
        }
    }

    static void putCache(String key, String value, int seconds) {
        if (value == null) {
            deleteCache(key);
            return;
        }
        CACHE.strings.put(key, value);
        if (seconds > 0) {
            CACHE.expireAt.put(key, System.currentTimeMillis() + seconds * 1000L);
        } else {
            CACHE.expireAt.remove(key);
        }
    }

    static void putCache(String key, String field, String value) {
        if (value == null) {
            deleteCache(key, field);
            return;
        }
        CACHE.hashes.computeIfAbsent(key, k -> new ConcurrentHashMap<>()).put(field, value);
    }

    public static String getLoginUserSign(Long userId) {
        return getCache(LOGIN_USER_SIGN + userId);
    }

    // The sign is the time it was put; it lives for the given seconds.
    public static void putLoginUserSign(Long userId, int seconds) {
        putCache(LOGIN_USER_SIGN + userId, String.valueOf(System.currentTimeMillis()), seconds);
    }

    public static String getMsgPersonalSettingDataTopIdsCache(Long userId) {
        return getCache(PS_TOP_IDS + userId);
    }

    public static void putMsgPersonalSettingDataTopIdsCache(Long userId, String value) {
        putCache(PS_TOP_IDS + userId, value, 0);
    }

    public static void removeMsgPersonalSettingDataTopIdsCache(Long userId) {
        deleteCache(PS_TOP_IDS + userId);
    }

    // The user's entry and any entry under it (e.g. one per source type).
    public static void removeMsgPersonalSettingDataTopIdsCacheAll(Long userId) {
        String key = PS_TOP_IDS + userId;
        deleteCache(key);
        CACHE.strings.keySet().removeIf(k -> k.startsWith(key + "_"));
        CACHE.expireAt.keySet().removeIf(k -> k.startsWith(key + "_"));
        CACHE.hashes.keySet().removeIf(k -> k.startsWith(key + "_"));
    }

    public static String getMsgQuantitySummaryCache(Long userId) {
        return getCache(QUANTITY_SUMMARY + userId);
    }

    public static void putMsgQuantitySummaryCache(Long userId, String value) {
        putCache(QUANTITY_SUMMARY + userId, value, 0);
    }

    public static void removeMsgQuantitySummaryCache(Long userId) {
        deleteCache(QUANTITY_SUMMARY + userId);
    }

    public static void removeConcurrentDataSign(String bizType) {
        deleteCache(CONCURRENT_SIGN + bizType);
    }

    public static String getMCEntityNameCache() {
        return getCache(MC_ENTITY_NAME);
    }

    public static void removeMCEntityNameCache() {
        deleteCache(MC_ENTITY_NAME);
    }
}
