// Stand-in for the platform's base-data service: unit conversions stored per material (bd_multimeasureunit).
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BaseDataServiceHelper {
    /** The stored conversion from the source unit to the target unit; a conversion stored the other way is inverted. */
    public static DynamicObject getMUConv(Long materialId, Long srcUnitId, Long desUnitId) {
        DynamicObject conv = find(materialId, srcUnitId, desUnitId);
        if (conv == null) {
            conv = find(materialId, desUnitId, srcUnitId);
            if (conv != null) {
                int numerator = conv.getInt("numerator");
                conv.set("numerator", conv.getInt("denominator"));
                conv.set("denominator", numerator);
            }
        }
        return conv;
    }

    private static DynamicObject find(Long materialId, Long srcUnitId, Long desUnitId) {
        return BusinessDataServiceHelper.loadSingle("bd_multimeasureunit", new QFilter[] {new QFilter("material", "=", materialId),
            new QFilter("srcunit", "=", srcUnitId), new QFilter("desunit", "=", desUnitId)});
    }
}
