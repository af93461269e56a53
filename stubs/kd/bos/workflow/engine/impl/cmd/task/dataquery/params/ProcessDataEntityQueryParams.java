// Stand-in for the platform: the parameters of a message-centre data query (user, page, filters).
package kd.bos.workflow.engine.impl.cmd.task.dataquery.params;

import java.util.Map;

public class ProcessDataEntityQueryParams {
    private Long userId;
    private int start;
    private int limit;
    private Map<String, String> sqlFilterMap;

    // The two texts (a filter and an order, given empty by the callers) are not used here.
    public ProcessDataEntityQueryParams(Long userId, int start, int limit, String filter, String orderBy) {
        this.userId = userId;
        this.start = start;
        this.limit = limit;
    }

    public Long getUserId() {
        return userId;
    }

    public int getStart() {
        return start;
    }

    public int getLimit() {
        return limit;
    }

    public Map<String, String> getSqlFilterMap() {
        return sqlFilterMap;
    }

    public ProcessDataEntityQueryParams setSqlFilterMap(Map<String, String> sqlFilterMap) {
        this.sqlFilterMap = sqlFilterMap;
        return this;
    }
}
