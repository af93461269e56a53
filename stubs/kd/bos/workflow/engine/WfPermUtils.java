// Stand-in for the platform: message query permission, granted per scene to the caller ids the host registers.
package kd.bos.workflow.engine;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

public class WfPermUtils {
    // scene -> ids of the users allowed to query other users' messages in that scene.
    public static final Map<String, Set<Long>> QUERY_PERM_USERS = new ConcurrentHashMap<>();

    // Whether the current user may query the messages of userId.
    public static boolean hasMessageQueryPerm(String scene, Long userId) {
        long caller = RequestContext.get().getCurrUserId();
        if (userId != null && userId == caller) {
            return true;
        }
        return QUERY_PERM_USERS.getOrDefault(scene, Collections.emptySet()).contains(caller);
    }
}
