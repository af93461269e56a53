// Stand-in for the platform: helpers of the quantity-summary correction.
package kd.bos.workflow.engine.msg.quantitysum;

public class MessageQuantitySummaryCorrectUtils {

    // Digits only, at least one.
    public static boolean isNumeric(String value) {
        return value != null && !value.isEmpty() && value.chars().allMatch(Character::isDigit);
    }
}
