// Stand-in for the platform: metadata of an entity (its number and the application it belongs to).
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class MainEntityType {
    private final String name;
    private final String bizAppNumber;
    private LocaleString displayName;

    public MainEntityType(String name, String bizAppNumber) {
        this.name = name;
        this.bizAppNumber = bizAppNumber;
    }

    public String getName() {
        return name;
    }

    public String getBizAppNumber() {
        return bizAppNumber;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }
}
