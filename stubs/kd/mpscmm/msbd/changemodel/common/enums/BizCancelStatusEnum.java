// Stand-in for the change-model module's BizCancelStatusEnum: the cancel status of a change bill.
package kd.mpscmm.msbd.changemodel.common.enums;

public enum BizCancelStatusEnum {
    UNCANCEL("A");

    private final String value;

    BizCancelStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
