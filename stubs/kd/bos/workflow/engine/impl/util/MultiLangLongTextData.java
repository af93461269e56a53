// Stand-in for the platform: one long multi-language text to be shipped as an init-data XML file.
package kd.bos.workflow.engine.impl.util;

import java.util.Map;

public class MultiLangLongTextData {
    private String strTableName;
    private String content;
    private String colName;
    private String xmlFileName;
    private String pk;
    private Map<String, Object> longTextDataFile;
    private Long id;
    private String updatedLang;

    public String getStrTableName() {
        return strTableName;
    }

    public void setStrTableName(String strTableName) {
        this.strTableName = strTableName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getColName() {
        return colName;
    }

    public void setColName(String colName) {
        this.colName = colName;
    }

    public String getXmlFileName() {
        return xmlFileName;
    }

    public void setXmlFileName(String xmlFileName) {
        this.xmlFileName = xmlFileName;
    }

    public String getPk() {
        return pk;
    }

    public void setPk(String pk) {
        this.pk = pk;
    }

    public Map<String, Object> getLongTextDataFile() {
        return longTextDataFile;
    }

    public void setLongTextDataFile(Map<String, Object> longTextDataFile) {
        this.longTextDataFile = longTextDataFile;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUpdatedLang() {
        return updatedLang;
    }

    public void setUpdatedLang(String updatedLang) {
        this.updatedLang = updatedLang;
    }
}
