// Stand-in for the change-model module's BizChangeStatusEnum: the change status of a change bill.
package kd.mpscmm.msbd.changemodel.common.enums;

public enum BizChangeStatusEnum {
    UNCHANGE("A");

    private final String value;

    BizChangeStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
