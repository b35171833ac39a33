// Stand-in for the sibling module's LogisticsStatusEnum: status values with their stored codes.
package kd.scm.common.enums;

public enum LogisticsStatusEnum {
    CONFIRM("B"), ALLINSTOCK("H");

    private final String val;

    LogisticsStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
