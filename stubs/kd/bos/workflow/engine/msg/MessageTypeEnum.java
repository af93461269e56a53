// Stand-in for the platform: which entity a template scene belongs to, read from the templates in t_msg_template.
package kd.bos.workflow.engine.msg;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public enum MessageTypeEnum {
    TASK("wf_task"),
    EXECUTION("wf_hiprocinst"),
    HISTASK("wf_hitaskinst");

    private final String entityNumber;

    MessageTypeEnum(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public static boolean isTaskMessageType(String scene) {
        return TASK.hasScene(scene);
    }

    public static boolean isExecutionMessageType(String scene) {
        return EXECUTION.hasScene(scene);
    }

    public static boolean isHisTaskMessageType(String scene) {
        return HISTASK.hasScene(scene);
    }

    // Whether a template of this entity is kept for the scene.
    private boolean hasScene(String scene) {
        if (scene == null) {
            return false;
        }
        try (DataSet ds = DB.queryDataSet("wf.MessageTypeEnum.hasScene", DBRoute.workflow,
                "select fid from t_msg_template where fmsgentity = ? and fmsgscene = ?", new Object[] {entityNumber, scene})) {
            return ds.iterator().hasNext();
        }
    }
}
