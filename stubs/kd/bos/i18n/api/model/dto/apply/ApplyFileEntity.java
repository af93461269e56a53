// Stand-in for the platform: one file of translations handed in to apply (filled by the host).
package kd.bos.i18n.api.model.dto.apply;

import java.util.List;

public class ApplyFileEntity {

    private String fileCode;
    private List<ApplyWordEntity> applyWordEntities;

    public String getFileCode() {
        return fileCode;
    }

    public void setFileCode(String fileCode) {
        this.fileCode = fileCode;
    }

    public List<ApplyWordEntity> getApplyWordEntities() {
        return applyWordEntities;
    }

    public void setApplyWordEntities(List<ApplyWordEntity> applyWordEntities) {
        this.applyWordEntities = applyWordEntities;
    }
}
