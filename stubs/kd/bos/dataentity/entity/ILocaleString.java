// Stand-in for the platform: a text with one value per language (language code -> value).
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {
    String getLocaleValue();

    String getLocaleValue_zh_CN();

    String getItem(String lang);
}
