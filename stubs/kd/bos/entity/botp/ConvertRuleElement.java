// Stand-in for the platform's ConvertRuleElement: one BOTP convert rule, here only its field-map policy.
package kd.bos.entity.botp;

public class ConvertRuleElement {
    private final FieldMapPolicy fieldMapPolicy = new FieldMapPolicy();

    public FieldMapPolicy getFieldMapPolicy() {
        return fieldMapPolicy;
    }
}
