// Stand-in for the platform: where archived workflow data lives; the host registers archived business keys.
package kd.bos.workflow.engine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.workflow.engine.msg.ArchiveRouteIndexCondition;

public class ArchiveService {
    // "<entity>|<field>|<value>" -> route key of the archive database holding that data.
    public static final Map<String, String> ARCHIVE_ROUTES = new ConcurrentHashMap<>();

    public static ArchiveService create() {
        return new ArchiveService();
    }

    // The archive route key of the data the condition names; null when it is not archived.
    public String injectArchiveRouteInfo(String entity, ArchiveRouteIndexCondition condition) {
        return ARCHIVE_ROUTES.get(entity + "|" + condition.getField() + "|" + condition.getValue());
    }
}
