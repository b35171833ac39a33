// Stand-in for the sibling module's DiscountTypeEnum: SRM discount types and the payable's discount modes they become.
package kd.scm.common.enums;

public enum DiscountTypeEnum {
    NULL("NULL", "NULL"), RATE("A", "PERCENT"), UNIT("B", "UNIT");

    private final String val;
    private final String apBillVal;

    DiscountTypeEnum(String val, String apBillVal) {
        this.val = val;
        this.apBillVal = apBillVal;
    }

    /** The payable's discount mode for an SRM discount type, null for an unknown type. */
    public static String fromApBillVal(String val) {
        for (DiscountTypeEnum type : values()) {
            if (type.val.equals(val)) {
                return type.apBillVal;
            }
        }
        return null;
    }
}
