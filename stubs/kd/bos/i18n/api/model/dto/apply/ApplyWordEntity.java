// Stand-in for the platform: one translated word of a file to apply (filled by the host).
package kd.bos.i18n.api.model.dto.apply;

public class ApplyWordEntity {

    private String wordKey;
    private String langText;

    public String getWordKey() {
        return wordKey;
    }

    public void setWordKey(String wordKey) {
        this.wordKey = wordKey;
    }

    public String getLangText() {
        return langText;
    }

    public void setLangText(String langText) {
        this.langText = langText;
    }
}
