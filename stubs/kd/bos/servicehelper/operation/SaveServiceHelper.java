// Stand-in for the platform: saves entity objects (insert or update by id, language rows per language).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.OrmStore;

public class SaveServiceHelper {
    public static void save(DynamicObject[] objs) {
        OrmStore.save(objs);
    }
}
