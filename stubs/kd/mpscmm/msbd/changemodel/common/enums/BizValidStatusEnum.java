// Stand-in for the change-model module's BizValidStatusEnum: the validity status of a change bill.
package kd.mpscmm.msbd.changemodel.common.enums;

public enum BizValidStatusEnum {
    UNVALID("A");

    private final String value;

    BizValidStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
