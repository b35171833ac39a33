// Stand-in for the platform's price field: a decimal field with a scale.
package kd.bos.entity.property;

public class PriceProp extends DecimalProp {
    private int scale = 10;

    public PriceProp(String name) {
        super(name);
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }
}
