// Stand-in for the platform: one count of a user's summary (data type such as "msg" or "tohandle", bill type, count).
package kd.bos.workflow.engine.msg.quantitysum;

public class QuantitySummaryInfo {
    private String dataType;
    private String billType;
    private int quantitysum;

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public int getQuantitysum() {
        return quantitysum;
    }

    public void setQuantitysum(int quantitysum) {
        this.quantitysum = quantitysum;
    }
}
