// Stand-in for the platform: runs a batch statement on the workflow database in slices of batchSize rows.
package kd.bos.workflow.engine;

import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class WfDBUtils {

    public static void executeBatch(String sql, List<Object[]> params, int batchSize) {
        if (params == null || params.isEmpty()) {
            return;
        }
        int size = batchSize <= 0 ? params.size() : batchSize;
        for (int from = 0; from < params.size(); from += size) {
            DB.executeBatch(DBRoute.workflow, sql, params.subList(from, Math.min(from + size, params.size())));
        }
    }
}
