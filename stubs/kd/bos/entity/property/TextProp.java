// Stand-in for the platform's text field.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    public TextProp(String name) {
        super(name, "");
    }

    @Override
    public Object convert(Object value) {
        return value == null ? null : String.valueOf(value);
    }
}
