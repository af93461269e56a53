// Stand-in for the platform: form metadata; other applications' forms as the host registers them, list metadata from classpath listmeta/<formId>.json.
package kd.bos.form;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class FormMetadataCache {
    private static final Map<String, FormConfig> FORM_CONFIGS = new ConcurrentHashMap<>();

    // Host side: the configuration of a form of another application.
    public static void registerFormConfig(String formId, FormConfig config) {
        FORM_CONFIGS.put(formId, config);
    }

    public static FormConfig getFormConfig(String formId) {
        FormConfig config = FORM_CONFIGS.get(formId);
        if (config == null) {
            throw new IllegalStateException("no form metadata for " + formId);
        }
        return config;
    }

    // The parts of the list metadata (e.g. "BillList"), each as a JSON string; null when the list has none.
    public static Map<String, Object> getListMeta(String formId) {
        try (InputStream in = FormMetadataCache.class.getClassLoader().getResourceAsStream("listmeta/" + formId + ".json")) {
            if (in == null) {
                return null;
            }
            JSONObject parts = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            Map<String, Object> meta = new HashMap<>();
            for (Map.Entry<String, Object> part : parts.entrySet()) {
                Object value = part.getValue();
                boolean json = value instanceof JSONObject || value instanceof JSONArray;
                meta.put(part.getKey(), json ? JSON.toJSONString(value) : value);
            }
            return meta;
        } catch (IOException e) {
            throw new IllegalStateException("cannot read list metadata of " + formId, e);
        }
    }
}
