// Stand-in for the platform: loads entity objects (always with id; multi-language properties in every language) and makes new ones.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.OrmStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject loadSingle(Object pk, String entity) {
        return loadSingle(pk, entity, null);
    }

    // A null or blank field list loads every property.
    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        if (pk == null) {
            return null;
        }
        return loadSingle(entity, fields, new QFilter[] {new QFilter("id", "=", pk)});
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        DynamicObject[] objs = load(entity, fields, filters, null, 1);
        return objs.length == 0 ? null : objs[0];
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return load(entity, fields, filters, null, 0);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        return load(entity, fields, filters, orderBy, 0);
    }

    // top <= 0 means no cap.
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectCollection objs = OrmStore.query(entity, fields, filters, orderBy, top, true, OrmStore.ALL_LANGS);
        return objs.toArray(new DynamicObject[0]);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(entity);
    }
}
