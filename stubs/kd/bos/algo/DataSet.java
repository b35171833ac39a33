// Stand-in for the platform's data set: rows read once, in order.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row>, AutoCloseable {
    private final RowMeta rowMeta;
    private final Iterator<Object[]> rows;

    public DataSet(RowMeta rowMeta, Iterator<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public boolean hasNext() {
        return rows.hasNext();
    }

    public Row next() {
        return new Row(rowMeta, rows.next());
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    /** The rows not yet read, as value arrays. */
    public List<Object[]> drain() {
        List<Object[]> list = new ArrayList<>();
        rows.forEachRemaining(list::add);
        return list;
    }

    /**
     * Closing does nothing in this stub; the platform's DataSet releases its resources on close.
     */
    @Override
    public void close() {
    }
}
