// Stand-in for the platform: one node of the message-centre navigation tree.
package kd.bos.workflow.engine.task.center.util;

public class NavigationTreeNode {
    private String id;
    private String number;
    private String name;
    private String parentid;
    private int count;
    private String imgSrc;
    private String hoverImgSrc;
    private String category;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getImgSrc() {
        return imgSrc;
    }

    public void setImgSrc(String imgSrc) {
        this.imgSrc = imgSrc;
    }

    public String getHoverImgSrc() {
        return hoverImgSrc;
    }

    public void setHoverImgSrc(String hoverImgSrc) {
        this.hoverImgSrc = hoverImgSrc;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public enum NavigationMenuCategory {
        MESSAGE("message");

        private final String number;

        NavigationMenuCategory(String number) {
            this.number = number;
        }

        public String getNumber() {
            return number;
        }
    }
}
