// Stand-in for the sibling module's ConfirmStatusEnum: status values with their stored codes.
package kd.scm.common.enums;

public enum ConfirmStatusEnum {
    UNCONFIRM("A"), CONFIRM("B"), AUTOCONFIRM("F");

    private final String val;

    ConfirmStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
