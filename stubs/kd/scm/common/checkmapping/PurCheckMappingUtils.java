// Stand-in for the sibling module's check mapping utilities: unmatched tax amounts and the deduction bill types (stored pur_checkmapping).
package kd.scm.common.checkmapping;

import java.math.RoundingMode;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PurCheckMappingUtils {
    /** field = unmatchqty{suffix} x taxprice{suffix}, to the cent. */
    public static void assembleDetailUnmatchtaxamount(DynamicObject row, String field, String suffix) {
        row.set(field, row.getBigDecimal("unmatchqty" + suffix).multiply(row.getBigDecimal("taxprice" + suffix)).setScale(2, RoundingMode.HALF_UP));
    }

    public static Set<String> getDeductBill() {
        return QueryServiceHelper.query("pur_checkmapping", "billtype", new QFilter("isdeduct", "=", true).toArray())
                .stream().map(row -> row.getString("billtype")).collect(Collectors.toSet());
    }
}
