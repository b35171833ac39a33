// Stand-in for the platform's FieldMapItem: one source field -> target field map of a BOTP convert rule.
package kd.bos.entity.botp;

public class FieldMapItem {
    private final String sourceFieldKey;
    private final String targetFieldKey;

    public FieldMapItem(String sourceFieldKey, String targetFieldKey) {
        this.sourceFieldKey = sourceFieldKey;
        this.targetFieldKey = targetFieldKey;
    }

    public String getSourceFieldKey() {
        return sourceFieldKey;
    }

    public String getTargetFieldKey() {
        return targetFieldKey;
    }
}
