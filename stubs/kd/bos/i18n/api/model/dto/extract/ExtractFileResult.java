// Stand-in for the platform: the outcome of extracting one file (read by the host).
package kd.bos.i18n.api.model.dto.extract;

public class ExtractFileResult {

    private String status;
    private String failMsg;
    private String fileCode;
    private ExtractFileEntity extractFileEntity;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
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

    public ExtractFileEntity getExtractFileEntity() {
        return extractFileEntity;
    }

    public void setExtractFileEntity(ExtractFileEntity extractFileEntity) {
        this.extractFileEntity = extractFileEntity;
    }
}
