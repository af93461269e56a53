/*
 * An immutable, serializable value that pairs the number of SMS sent in the current licence period
 * with the date that period ends.
 */
package kd.bos.workflow.message.api;

import java.io.Serializable;
import java.util.Date;

/**
 * SMS usage of the current licence period: the number of SMS sent successfully and the date the
 * period ends.
 */
public class SmsUsingQuantities implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long usedQuantity;

    /**
     * Null when no licence period is recorded yet.
     */
    private final Date permitEndDate;

    /**
     * Both values are stored as given; permitEndDate may be null.
     */
    public SmsUsingQuantities(long usedQuantity, Date permitEndDate) {
        this.usedQuantity = usedQuantity;
        this.permitEndDate = permitEndDate;
    }

    public long getUsedQuantity() {
        return usedQuantity;
    }

    public Date getPermitEndDate() {
        return permitEndDate;
    }
}
