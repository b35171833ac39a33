// Stand-in for the sibling module's business type utilities: outsourcing business types are the stored bd_biztype marked outsourcing.
package kd.scm.common.util;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BussinessTypeUtils {
    public static boolean isOmBussinessType(String number) {
        return QueryServiceHelper.exists("bd_biztype", new QFilter("number", "=", number).and("outsourcing", "=", true).toArray());
    }

    public static List<Long> getOmBussnissTypeIds() {
        return QueryServiceHelper.query("bd_biztype", "id", new QFilter("outsourcing", "=", true).toArray())
                .stream().map(row -> row.getLong("id")).collect(Collectors.toList());
    }
}
