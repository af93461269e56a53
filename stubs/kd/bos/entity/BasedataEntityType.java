// Stand-in for the platform: metadata of a base-data entity.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType(String name, String bizAppNumber) {
        super(name, bizAppNumber);
    }
}
