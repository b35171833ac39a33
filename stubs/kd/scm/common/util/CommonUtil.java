// Stand-in for the sibling module's common utilities: number reading and unit conversion from stored conversions.
package kd.scm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class CommonUtil {
    /** Null or blank gives zero. */
    public static BigDecimal getBigDecimalPro(Object value) {
        BigDecimal number = DynamicObject.toBigDecimal(value);
        return number == null ? BigDecimal.ZERO : number;
    }

    /** The quantity in the target unit; null when a unit is missing or no conversion is stored. */
    public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal qty, DynamicObject desUnit) {
        if (material == null || srcUnit == null || desUnit == null || qty == null) {
            return null;
        }
        if (srcUnit.getPkValue().equals(desUnit.getPkValue())) {
            return qty;
        }
        DynamicObject conv = BaseDataServiceHelper.getMUConv(material.getLong("id"), srcUnit.getLong("id"), desUnit.getLong("id"));
        if (conv == null || conv.getInt("denominator") == 0) {
            return null;
        }
        return qty.multiply(BigDecimal.valueOf(conv.getInt("numerator")))
                .divide(BigDecimal.valueOf(conv.getInt("denominator")), desUnit.getInt("precision"), RoundingMode.HALF_UP);
    }
}
