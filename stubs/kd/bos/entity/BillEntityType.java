// Stand-in for the platform: metadata of a bill entity.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    public BillEntityType(String name, String bizAppNumber) {
        super(name, bizAppNumber);
    }
}
