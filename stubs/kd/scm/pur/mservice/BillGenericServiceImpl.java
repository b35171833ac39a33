// Stand-in for the pur micro-service's generic bill service (scm/pur/IBillGenericService): unaudit and delete on the platform.
package kd.scm.pur.mservice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.ExceptionUtil;

public class BillGenericServiceImpl {
    /** Audited bills are unaudited, then the bills are deleted; returns success, the errors as message and the deleted ids. */
    public Map<String, Object> unAuditAndDeleteBill(Map<String, Object> param) {
        String entity = (String) param.get("entityName");
        List<Object> ids = new ArrayList<>((Collection<?>) param.get("ids"));
        OperateOption option = OperateOption.create();
        List<Object> audited = new ArrayList<>();
        QueryServiceHelper.query(entity, "id", new QFilter("id", "in", ids).and("billstatus", "=", "C").toArray()).forEach(row -> audited.add(row.get("id")));
        OperationResult unaudit = OperationServiceHelper.executeOperate("unaudit", entity, audited.toArray(), option);
        audited.removeAll(unaudit.getSuccessPkIds());
        ids.removeAll(audited);
        OperationResult delete = OperationServiceHelper.executeOperate("delete", entity, ids.toArray(), option);
        List<Long> deleted = new ArrayList<>();
        delete.getSuccessPkIds().forEach(pk -> deleted.add(Long.valueOf(String.valueOf(pk))));
        String message = ExceptionUtil.getErrorInfoDetails(unaudit.getAllErrorOrValidateInfo())
                + ExceptionUtil.getErrorInfoDetails(delete.getAllErrorOrValidateInfo());
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", unaudit.isSuccess() && delete.isSuccess());
        result.put("message", message);
        result.put("ids", deleted);
        return result;
    }
}
