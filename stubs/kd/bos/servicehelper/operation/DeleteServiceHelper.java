// Stand-in for the platform: deletes entity rows and their language rows.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.OrmStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static void delete(MainEntityType type, Object[] pks) {
        delete(type.getName(), new QFilter[] {new QFilter("id", "in", Arrays.asList(pks))});
    }

    public static void delete(String entity, QFilter[] filters) {
        OrmStore.delete(entity, filters);
    }
}
