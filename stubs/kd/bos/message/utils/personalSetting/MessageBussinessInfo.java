// Stand-in for the platform: a business message (type and data) handed to the business publisher.
package kd.bos.message.utils.personalSetting;

public class MessageBussinessInfo {

    private String type;
    private Object data;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public enum Type {
        ASYNCSAVEMESSAGE("asyncsavemessage");

        private final String number;

        Type(String number) {
            this.number = number;
        }

        public String getNumber() {
            return number;
        }
    }
}
