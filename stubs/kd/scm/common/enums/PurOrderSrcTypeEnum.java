// Stand-in for the sibling module's PurOrderSrcTypeEnum: status values with their stored codes.
package kd.scm.common.enums;

public enum PurOrderSrcTypeEnum {
    PUR_ORDER_SRC_TYPE_SELF("1"), PUR_ORDER_SRC_TYPE_JD("2");

    private final String val;

    PurOrderSrcTypeEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
