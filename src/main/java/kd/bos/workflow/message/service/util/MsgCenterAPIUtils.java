/*
 * Splits a list of message ids by whether each one is stored in t_wf_message. All distinct
 * non-null ids go into one IN query on the workflow route, and then the input is walked again to
 * put each entry into the "rightIds" or "errorIds" list of the returned map.
 */
package kd.bos.workflow.message.service.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.WfUtils;

/**
 * Helpers of the message centre API.
 */
public class MsgCenterAPIUtils {

    private static final String RIGHTIDS = "rightIds";
    private static final String ERRORIDS = "errorIds";

    private MsgCenterAPIUtils() {
    }

    /**
     * Copies the ids into a new list typed for Object parameters. A null input yields an empty
     * list, not null.
     */
    public static List<Object> castLongToObj(List<Long> ids) {
        return ids == null ? new ArrayList<>() : new ArrayList<>(ids);
    }

    /**
     * Splits message ids into those of stored messages ("rightIds") and the others, null included
     * ("errorIds"), each in the order given.
     */
    public static Map<String, List<Long>> checkAndFilterMessageIds(List<Long> ids) {
        List<Long> rightIds = new ArrayList<>();
        List<Long> errorIds = new ArrayList<>();
        Map<String, List<Long>> result = new HashMap<>(2);
        result.put(RIGHTIDS, rightIds);
        result.put(ERRORIDS, errorIds);

        // The LinkedHashSet drops nulls and duplicates, so the IN clause gets one placeholder per
        // distinct id. For example, [5, null, 5, 7] queries with two placeholders.
        Set<Long> queryIds = new LinkedHashSet<>();
        for (Long id : ids) {
            if (id != null) {
                queryIds.add(id);
            }
        }
        Set<Long> existIds = new HashSet<>(queryIds.size());
        // With no non-null id the query is skipped, so no empty IN list is built, and every input
        // entry then lands in errorIds.
        if (!queryIds.isEmpty()) {
            String sql = "select fid from t_wf_message where fid in (" + WfUtils.getQuestionMarkList(queryIds.size())
                    + ")";
            try (DataSet ds = DB.queryDataSet("MessageCenter.wf_message.checkAndFilterMessageIds", DBRoute.workflow, sql,
                    queryIds.toArray())) {
                Iterator<Row> rows = ds.iterator();
                while (rows.hasNext()) {
                    existIds.add(rows.next().getLong("fid"));
                }
            }
        }
        // Walking the original list keeps input order and duplicates. With [5, null, 5, 7] and
        // only 5 stored, rightIds is [5, 5] and errorIds is [null, 7].
        for (Long id : ids) {
            if (id != null && existIds.contains(id)) {
                rightIds.add(id);
            } else {
                errorIds.add(id);
            }
        }
        return result;
    }
}
