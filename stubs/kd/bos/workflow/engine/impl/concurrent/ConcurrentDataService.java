// Stand-in for the platform: gathers data for later processing as a 'create' row of t_wf_concurrentdata (entity wf_concurrentdata).
package kd.bos.workflow.engine.impl.concurrent;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.DBServiceHelper;

public class ConcurrentDataService {

    public static ConcurrentDataService create() {
        return new ConcurrentDataService();
    }

    // The row's data is JSON of the user id, the business id and the params.
    @SuppressWarnings("rawtypes")
    public void gatherConcurrentData(Long userId, Object businessId, ConcurrentBizType type, Map params) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("userId", userId);
        data.put("businessId", businessId);
        data.put("params", params);
        DB.execute(DBRoute.workflow, "insert into t_wf_concurrentdata (fid, ftype, fstate, fdata) values (?, ?, ?, ?)",
                new Object[] {DBServiceHelper.genGlobalLongId(), type.getType(), "create", JSON.toJSONString(data)});
    }
}
