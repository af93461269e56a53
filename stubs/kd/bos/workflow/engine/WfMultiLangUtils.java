// Stand-in for the platform: multi-language helpers (select item of a language column, text in every language).
package kd.bos.workflow.engine;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.lang.Lang;

public class WfMultiLangUtils {

    // The select item reading column of the language table joined as langAlias, e.g. "b.ftitle title".
    public static String getGeneralLangSQL(String entity, String mainAlias, String langAlias, String column, String alias,
            String property) {
        return langAlias + "." + column + " " + alias;
    }

    // The same text in every language.
    public static ILocaleString getMultiLangValue(String value) {
        LocaleString result = new LocaleString();
        if (value != null) {
            for (Lang lang : Lang.values()) {
                result.setItem(lang.toString(), value);
            }
        }
        return result;
    }
}
