// Stand-in for the platform: common workflow checks.
package kd.bos.workflow.util;

import kd.bos.workflow.engine.WfUtils;

public class WfCommonUtil {

    // Same rule as WfUtils.isEmpty.
    public static boolean isEmpty(Object value) {
        return WfUtils.isEmpty(value);
    }
}
