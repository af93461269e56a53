// Stand-in for the platform: the outcome of building one file (read by the host).
package kd.bos.i18n.api.model.dto.build;

public class BuildFileResult {

    private String status;
    private String failMsg;
    private String fileCode;
    private BuildFileEntity buildFileEntity;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getFailMsg() {
        return failMsg;
    }

    public void setFailMsg(String failMsg) {
        this.failMsg = failMsg;
    }

    public String getFileCode() {
        return fileCode;
    }

    public void setFileCode(String fileCode) {
        this.fileCode = fileCode;
    }

    public BuildFileEntity getBuildFileEntity() {
        return buildFileEntity;
    }

    public void setBuildFileEntity(BuildFileEntity buildFileEntity) {
        this.buildFileEntity = buildFileEntity;
    }
}
