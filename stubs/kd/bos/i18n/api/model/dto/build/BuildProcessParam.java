// Stand-in for the platform: what the host hands to buildProcess: the language and the files asked for.
package kd.bos.i18n.api.model.dto.build;

import java.util.List;

public class BuildProcessParam {

    private String lang;
    private List<BuildFileEntity> buildFileEntities;

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public List<BuildFileEntity> getBuildFileEntities() {
        return buildFileEntities;
    }

    public void setBuildFileEntities(List<BuildFileEntity> buildFileEntities) {
        this.buildFileEntities = buildFileEntities;
    }
}
