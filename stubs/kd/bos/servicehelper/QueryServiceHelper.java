// Stand-in for the platform's query service: select lists with aliases over the store, as plain rows or data sets.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.InMemoryStore;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return ORM.create().toPlainDynamicObjectCollection(queryDataSet(QueryServiceHelper.class.getName(), entity, selectFields, filters, null));
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBys) {
        return queryDataSet(algoKey, entity, selectFields, filters, orderBys, -1);
    }

    /** Items are "path [alias]", separated by commas; a column is named by its alias, else by its path. */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBys, int top) {
        List<String> paths = new ArrayList<>();
        List<Field> fields = new ArrayList<>();
        for (String item : selectFields.split(",")) {
            String[] words = item.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            paths.add(words[0]);
            fields.add(new Field(words[words.length - 1], DataType.AnyType));
        }
        List<Object[]> rows = InMemoryStore.query(entity, paths, filters, orderBys, top);
        return new DataSet(new RowMeta(fields.toArray(new Field[0])), rows.iterator());
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !InMemoryStore.loadMatching(entity, filters).isEmpty();
    }
}
