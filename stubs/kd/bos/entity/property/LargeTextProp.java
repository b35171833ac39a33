// Stand-in for the platform's large-text field (its full text sits in the companion "_tag" field).
package kd.bos.entity.property;

public class LargeTextProp extends TextProp {
    public LargeTextProp(String name) {
        super(name);
    }
}
