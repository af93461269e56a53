// Stand-in for the platform: plain entity queries (multi-language properties as request-language text).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.OrmStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return query(entity, fields, filters, null, 0);
    }

    // top <= 0 means no cap.
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        // A field or filter path through a referenced entity, such as org.number, fails in this
        // stub, which reads each name as a column of the entity's own table; the platform joins
        // the referenced entity.
        return OrmStore.query(entity, fields, filters, orderBy, top, false, OrmStore.PLAIN);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !query(entity, "id", filters, null, 1).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return pk != null && exists(entity, new QFilter[] {new QFilter("id", "=", pk)});
    }

    // Columns are named after the selected properties.
    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        List<Row> rows = new ArrayList<>();
        for (DynamicObject obj : query(entity, fields, filters, orderBy, 0)) {
            Map<String, Object> values = new LinkedHashMap<>(obj.getProperties());
            rows.add(new Row(values));
        }
        return new DataSet(rows);
    }
}
