// Stand-in for the platform: workflow settings, each read from the Java system property of its own name.
package kd.bos.workflow.engine;

public class WfConfigurationUtil {

    // Default true: the new message SQL is off.
    public static boolean isNotQueryByNewSql() {
        return Boolean.parseBoolean(System.getProperty("wf.isNotQueryByNewSql", "true"));
    }

    public static boolean isRepaireMsgReceiverComplete() {
        return Boolean.getBoolean("wf.isRepaireMsgReceiverComplete");
    }

    public static boolean diableUseQuantitySummary() {
        return Boolean.getBoolean("wf.diableUseQuantitySummary");
    }

    public static boolean canCorrectLoginUserQSInfos() {
        return Boolean.getBoolean("wf.canCorrectLoginUserQSInfos");
    }

    // "hours[,..,..,..,immediately]"; null when unset.
    public static String getLoginUserCorrectConfig() {
        return System.getProperty("wf.loginUserCorrectConfig");
    }

    public static boolean canRunWorkflow() {
        return Boolean.parseBoolean(System.getProperty("wf.canRunWorkflow", "true"));
    }

    public static String getTransferName() {
        return System.getProperty("wf.transferName", "转交");
    }

    // A config-centre value by its key; null when unset.
    public static Object getConfigCenterVal(String key) {
        return System.getProperty(key);
    }

    public static boolean isYunzhijiaEnable() {
        return Boolean.getBoolean("wf.isYunzhijiaEnable");
    }

    public static boolean isDDEnable() {
        return Boolean.getBoolean("wf.isDDEnable");
    }
}
