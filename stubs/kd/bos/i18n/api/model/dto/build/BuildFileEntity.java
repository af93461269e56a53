// Stand-in for the platform: one built init-data file (a code asked for, or a file the processor made).
package kd.bos.i18n.api.model.dto.build;

public class BuildFileEntity {

    private String fileCode;
    private String fileName;
    private String name;
    private String content;
    private String packagePath;

    public String getFileCode() {
        return fileCode;
    }

    public void setFileCode(String fileCode) {
        this.fileCode = fileCode;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getPackagePath() {
        return packagePath;
    }

    public void setPackagePath(String packagePath) {
        this.packagePath = packagePath;
    }
}
