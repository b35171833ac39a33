// Stand-in for the change-model module's ChangeTypeEnum: the change type of a change-bill entry row.
package kd.mpscmm.msbd.changemodel.common.consts;

public enum ChangeTypeEnum {
    UPDATE("B");

    private final String value;

    ChangeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
