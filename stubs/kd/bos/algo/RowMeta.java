// Stand-in for the platform's data-set row layout: the columns in order.
package kd.bos.algo;

public class RowMeta {
    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields;
    }

    public Field[] getFields() {
        return fields;
    }

    public int getFieldIndex(String name) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException("Field " + name + " is not in the data set.");
    }
}
