// Stand-in for the sibling module's BillStatusEnum: status values with their stored codes.
package kd.scm.common.enums;

public enum BillStatusEnum {
    SAVE("A"), SUBMIT("B"), AUDIT("C"), CLOSED("D");

    private final String val;

    BillStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
