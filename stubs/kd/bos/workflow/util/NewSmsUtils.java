// Stand-in for the platform: fills an SMS template (a message template by number, t_msg_template/_l) with its variables, per language.
package kd.bos.workflow.util;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.WfUtils;

public class NewSmsUtils {

    // For each language of the template number: the template text with each "${key}" / "{key}" replaced by the
    // value of key in that language's variables (a JSON object); languages without a template are left out.
    public static ILocaleString parseContentByNumber(ILocaleString tplNumber, ILocaleString tplVariable) {
        LocaleString content = new LocaleString();
        if (tplNumber == null) {
            return content;
        }
        for (Map.Entry<String, String> entry : tplNumber.entrySet()) {
            String lang = entry.getKey();
            String template = template(entry.getValue(), lang);
            if (template == null) {
                continue;
            }
            String variables = tplVariable == null ? null : tplVariable.get(lang);
            if (WfUtils.isJSONObject(variables)) {
                JSONObject values = JSON.parseObject(variables);
                for (String key : values.keySet()) {
                    String value = values.getString(key) == null ? "" : values.getString(key);
                    template = template.replace("${" + key + "}", value).replace("{" + key + "}", value);
                }
            }
            content.setItem(lang, template);
        }
        return content;
    }

    private static String template(String number, String lang) {
        if (WfUtils.isEmpty(number)) {
            return null;
        }
        try (DataSet ds = DB.queryDataSet("wf.NewSmsUtils.template", DBRoute.workflow,
                "select l.fmsgtemplate from t_msg_template t inner join t_msg_template_l l on l.fid = t.fid and l.flocaleid = ?"
                        + " where t.fnumber = ?", new Object[] {lang, number})) {
            for (Row row : ds) {
                return row.getString("fmsgtemplate");
            }
        }
        return null;
    }
}
