// Stand-in for the platform's data-set factory.
package kd.bos.algo;

import java.util.Iterator;

public class Algo {
    private Algo() {
    }

    public static Algo create(String name) {
        return new Algo();
    }

    public DataSet createDataSet(Iterator<Object[]> rows, RowMeta rowMeta) {
        return new DataSet(rowMeta, rows);
    }
}
