// Stand-in for the SRM common module's integration delete operation: deletes the purchase orders named in "data".
package kd.scm.common.eip.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.ExceptionUtil;

public class PurOrderDeleteOperation {

    /** "data" holds the order maps; each order found by its billno is deleted. Returns the deleted ids as JSON. */
    public String doOperation(Map<String, Object> param) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("pur_order", "id", orderFilter(param).toArray())) {
            ids.add(row.getLong("id"));
        }
        OperationResult result = OperationServiceHelper.executeOperate("delete", "pur_order", ids.toArray(), OperateOption.create());
        if (!result.isSuccess()) {
            throw new KDBizException(ExceptionUtil.getErrorInfoDetails(result.getAllErrorOrValidateInfo()));
        }
        return SerializationUtils.toJsonString(result.getSuccessPkIds());
    }

    /** The orders whose billno is among the "data" maps' billno values. */
    @SuppressWarnings("unchecked")
    static QFilter orderFilter(Map<String, Object> param) {
        List<Object> billnos = new ArrayList<>();
        for (Object bill : (Collection<Object>) param.get("data")) {
            billnos.add(((Map<String, Object>) bill).get("billno"));
        }
        return new QFilter("billno", "in", billnos);
    }
}
