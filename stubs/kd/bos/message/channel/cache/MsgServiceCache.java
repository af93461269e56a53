// Stand-in for the platform: channel, type and template rows cached by number, loaded from the database on a miss.
package kd.bos.message.channel.cache;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MsgServiceCache {

    // Hash keys of the message cache; the field is the number, the value the row as JSON.
    public static final String CHANNEL = "msg_channel";
    public static final String TYPE = "msg_type";
    public static final String TEMPLATE = "msg_template";

    // An enabled channel's credentials; null when the channel is missing or disabled.
    public static MsgChannelInfo getMsgChannel(String channelNumber) {
        String data = getCacheData(CHANNEL, channelNumber);
        if (data == null) {
            return null;
        }
        JSONObject channel = JSON.parseObject(data);
        if (!channel.getBooleanValue("enable")) {
            return null;
        }
        return new MsgChannelInfo(channel.getString("clientid"), channel.getString("clientsecret"));
    }

    // Drops the cached channel; an enabled one is loaded again at once.
    public static void refreshMsgChannelCacheInfo(String number, boolean disabled) {
        removeCacheData(CHANNEL, number);
        if (!disabled) {
            getCacheData(CHANNEL, number);
        }
    }

    // The cached row as JSON, loaded from the database on a miss; null when there is no such row.
    public static String getCacheData(String hashKey, String number) {
        if (number == null) {
            return null;
        }
        String data = MsgServiceCacheHelper.getCache(hashKey, number);
        if (data == null) {
            Map<String, Object> row = load(hashKey, number);
            if (row == null) {
                return null;
            }
            data = JSON.toJSONString(row);
            MsgServiceCacheHelper.putCache(hashKey, number, data);
        }
        return data;
    }

    public static void removeCacheData(String hashKey, String number) {
        if (number != null) {
            MsgServiceCacheHelper.deleteCache(hashKey, number);
        }
    }

    private static Map<String, Object> load(String hashKey, String number) {
        QFilter[] filters = {new QFilter("number", "=", number)};
        String fields;
        if (CHANNEL.equals(hashKey)) {
            fields = "id,number,enable,config,clientid,clientsecret";
        } else if (TYPE.equals(hashKey)) {
            fields = "id,number,category,channels";
        } else if (TEMPLATE.equals(hashKey)) {
            fields = "id,number,msgtype,msgchannel,msgscene,msgentity,msgtemplate";
        } else {
            return null;
        }
        DynamicObjectCollection rows;
        if (TEMPLATE.equals(hashKey)) {
            ORM orm = ORM.create();
            orm.hint().setLoadMultiLang(true);
            rows = orm.query(hashKey, fields, filters);
        } else {
            rows = QueryServiceHelper.query(hashKey, fields, filters);
        }
        if (rows == null || rows.isEmpty()) {
            return null;
        }
        DynamicObject row = rows.get(0);
        Map<String, Object> data = new HashMap<>();
        for (String field : fields.split(",")) {
            data.put(field, "enable".equals(field) ? row.getBoolean(field) : row.get(field));
        }
        return data;
    }
}
