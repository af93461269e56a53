// Stand-in for the platform: the hook the platform's upgrade runs around its SQL scripts.
package kd.bos.service.upgrade;

import java.util.Map;

public interface IUpgradeService {

    Map<String, Object> beforeExecuteSql(String a, String b, String c, String d);

    Map<String, Object> afterExecuteSql(String a, String b, String c, String d);
}
