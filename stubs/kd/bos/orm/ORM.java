// Stand-in for the platform: entity queries on the stand-in tables, and rows of a DataSet as plain objects.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class ORM {
    private final ORMHint hint = new ORMHint();

    public static ORM create() {
        return new ORM();
    }

    public ORMHint hint() {
        return hint;
    }

    public DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return query(entity, fields, filters, null);
    }

    // Multi-language properties hold every language with the hint set, else the request language (and zh_CN).
    public DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        return OrmStore.query(entity, fields, filters, orderBy, 0, false,
                hint.loadMultiLang ? OrmStore.ALL_LANGS : OrmStore.REQUEST_LANG);
    }

    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds) {
        return toPlainDynamicObjectCollection(ds, 0, Integer.MAX_VALUE);
    }

    // Rows start .. start + limit - 1; each becomes an object keyed by column label.
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds, int start, int limit) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        int index = 0;
        for (Row row : ds) {
            if (index++ >= start && result.size() < limit) {
                DynamicObject obj = new DynamicObject(null);
                row.getValues().forEach(obj::set);
                result.add(obj);
            }
        }
        return result;
    }
}
