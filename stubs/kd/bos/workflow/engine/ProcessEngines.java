// Stand-in for the platform: holds the default process engine once init() has run.
package kd.bos.workflow.engine;

public class ProcessEngines {
    private static volatile ProcessEngine defaultEngine;

    public static boolean isInitialized() {
        return defaultEngine != null;
    }

    public static synchronized void init() {
        if (defaultEngine == null) {
            defaultEngine = new ProcessEngine();
        }
    }

    // Null until init() has run.
    public static ProcessEngine getDefaultProcessEngine() {
        return defaultEngine;
    }
}
