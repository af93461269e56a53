/*
 * Runs as an upgrade step before the upgrade's SQL. It loads the message channel numbered "email"
 * and adds any missing "auth" and "protocol" entries to its JSON config. It saves the channel only
 * when an entry was added, then always refreshes that channel's entry in the message cache.
 * afterExecuteSql does nothing. Both hooks return null.
 */
package kd.bos.workflow.message.service.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.service.upgrade.IUpgradeService;

/*
 * Completes the authentication and protocol settings of the stored e-mail channel config on
 * upgrade, then refreshes that channel's cache. The tools form runs it by hand as well.
 */
public class UpdateMsgChannelImpl implements IUpgradeService {

    private static Log logger = LogFactory.getLog(UpdateMsgChannelImpl.class);

    private static final String EMAILCHANNEL = "email";
    /**
     * Config keys: "auth" whether the SMTP server is logged in to ("true"/"false"); "protocol" the
     * mail protocol ("smtp" or, over SSL, "smtps"), derived from "ssl" and "port".
     */
    private static final String AUTH = "auth";
    private static final String PROTOCOL = "protocol";
    private static final String SSL = "ssl";
    private static final String PORT = "port";
    private static final String SMTP = "smtp";
    private static final String SMTPS = "smtps";
    /**
     * Compared with the trimmed text of the port. A port stored as the number 465 or the text "
     * 465" both give "465" and so select smtps.
     */
    private static final String SSLPORT = "465";

    /**
     * Nothing is done after the upgrade SQL runs.
     */
    @Override
    public Map<String, Object> afterExecuteSql(String str, String str1, String str2, String str3) {

        return null;
    }

    /**
     * Every error is only logged and null is returned, so the upgrade goes on.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> beforeExecuteSql(String str, String str1, String str2, String str3) {

        try {
            QFilter[] filters = new QFilter[]{new QFilter("number", "=", EMAILCHANNEL)};
            // Only the first channel loaded is completed, even if several share the number.
            DynamicObject[] channels = BusinessDataServiceHelper.load("msg_channel", "id,number,enable,config", filters);
            if (channels == null || channels.length == 0) {
                logger.info("update email channel: no email channel");
                return null;
            }
            DynamicObject channel = channels[0];
            String config = channel.getString("config");
            boolean changed = false;
            // A channel never configured keeps its empty config; there is nothing to complete.
            if (StringUtils.isNotBlank(config)) {
                // The parsed map is copied into a HashMap so that new entries can be put into it.
                Map<String, Object> configMap = new HashMap<>(SerializationUtils.fromJsonString(config, Map.class));
                if (StringUtils.isBlank(configMap.get(AUTH))) {
                    // A channel that stores an account logs in to send.
                    configMap.put(AUTH, "true");
                    changed = true;
                }
                if (StringUtils.isBlank(configMap.get(PROTOCOL))) {
                    // Example: {"ssl":"false","port":465} gives "465", so the protocol is smtps.
                    // With neither key present, both values read as "null", so the protocol is
                    // smtp.
                    boolean ssl = Boolean.parseBoolean(String.valueOf(configMap.get(SSL)))
                            || SSLPORT.equals(String.valueOf(configMap.get(PORT)).trim());
                    configMap.put(PROTOCOL, ssl ? SMTPS : SMTP);
                    changed = true;
                }
                if (changed) {
                    channel.set("config", SerializationUtils.toJsonString(configMap));
                    // The whole loaded array is saved, but only channels[0] was changed.
                    SaveServiceHelper.save(channels);
                }
            }
            // 更新消息中心缓存的渠道配置
            MsgServiceCache.refreshMsgChannelCacheInfo(channel.getString("number"), !channel.getBoolean("enable"));
            logger.info(String.format("update email channel over, config changed: %s", changed));
        } catch (Exception e) {
            // Only the message is logged, not the stack trace.
            logger.info(String.format("update email channel is exception and error is %s", e.getMessage()));
        }

        return null;
    }
}
