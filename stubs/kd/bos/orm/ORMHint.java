// Stand-in for the platform: options of one ORM query (load every language of multi-language properties or not).
package kd.bos.orm;

public class ORMHint {
    boolean loadMultiLang;

    public void setLoadMultiLang(boolean load) {
        this.loadMultiLang = load;
    }
}
