// Stand-in for the platform: a saved filter scheme of a list.
package kd.bos.entity.filter;

public class FilterScheme {
    private final Long id;
    private final String schemeName;

    public FilterScheme(Long id, String schemeName) {
        this.id = id;
        this.schemeName = schemeName;
    }

    public Long getId() {
        return id;
    }

    public String getSchemeName() {
        return schemeName;
    }
}
