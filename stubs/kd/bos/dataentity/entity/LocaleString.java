// Stand-in for the platform: a multi-language text; the display value is the request language, falling back to zh_CN.
package kd.bos.dataentity.entity;

import java.util.HashMap;

import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;

public class LocaleString extends HashMap<String, String> implements ILocaleString {
    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    public LocaleString(String value) {
        if (value != null) {
            put(Lang.zh_CN.toString(), value);
        }
    }

    public void setItem(String lang, String value) {
        put(lang, value);
    }

    @Override
    public String getItem(String lang) {
        return get(lang);
    }

    @Override
    public String getLocaleValue() {
        String value = get(RequestContext.get().getLang().toString());
        return value == null || value.isEmpty() ? getLocaleValue_zh_CN() : value;
    }

    @Override
    public String getLocaleValue_zh_CN() {
        return get(Lang.zh_CN.toString());
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
