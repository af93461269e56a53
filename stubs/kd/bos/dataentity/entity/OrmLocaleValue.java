// Stand-in for the platform: the multi-language value the ORM stand-in loads from a <table>_l table.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
    private static final long serialVersionUID = 1L;
}
