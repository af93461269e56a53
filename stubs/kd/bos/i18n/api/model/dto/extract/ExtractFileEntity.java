// Stand-in for the platform: the words extracted from one file, with the file's version.
package kd.bos.i18n.api.model.dto.extract;

import java.util.List;

public class ExtractFileEntity {

    private String fileCode;
    private String fileVersion;
    private List<ExtractWordEntity> extractWordEntities;

    public void setFileCode(String fileCode) {
        this.fileCode = fileCode;
    }

    public String getFileVersion() {
        return fileVersion;
    }

    public void setFileVersion(String fileVersion) {
        this.fileVersion = fileVersion;
    }

    public List<ExtractWordEntity> getExtractWordEntities() {
        return extractWordEntities;
    }

    public void setExtractWordEntities(List<ExtractWordEntity> extractWordEntities) {
        this.extractWordEntities = extractWordEntities;
    }
}
