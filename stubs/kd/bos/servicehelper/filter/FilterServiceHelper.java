// Stand-in for the platform: the filter schemes saved for a list, as the host registered them.
package kd.bos.servicehelper.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.filter.FilterScheme;

public class FilterServiceHelper {
    public static final Map<String, List<FilterScheme>> SCHEMES = new ConcurrentHashMap<>();

    // Host side: a scheme saved for the list formId.
    public static void addScheme(String formId, FilterScheme scheme) {
        SCHEMES.computeIfAbsent(formId, k -> new ArrayList<>()).add(scheme);
    }

    public static List<FilterScheme> getSchemeList(String formId) {
        return new ArrayList<>(SCHEMES.getOrDefault(formId, List.of()));
    }
}
