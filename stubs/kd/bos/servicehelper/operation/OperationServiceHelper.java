// Stand-in for the platform's operation service: save, submit, audit, unaudit and delete, plus registered stand-in operations.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.InMemoryStore;
import kd.bos.entity.operate.StandInOperation;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {
    /** Operations other than the built-in ones, by operation key. */
    public static final Map<String, StandInOperation> OPERATIONS = new HashMap<>();

    static {
        OPERATIONS.put("sendmsgtosup", new kd.scm.common.operate.SendMsgToSupOperation());
        OPERATIONS.put("bizchange", new kd.mpscmm.msbd.changemodel.business.operate.BizChangeOperation());
    }

    public static OperationResult executeOperate(String operationKey, String entity, Object[] pks, OperateOption option) {
        List<DynamicObject> bills = new ArrayList<>();
        OperationResult result = new OperationResult();
        for (Object pk : pks) {
            DynamicObject bill = pk instanceof DynamicObject ? (DynamicObject) pk : InMemoryStore.load(entity, pk);
            if (bill == null) {
                result.addErrorInfo(new OperateErrorInfo(pk, "The bill " + pk + " of " + entity + " does not exist."));
            } else {
                bills.add(bill);
            }
        }
        OperationResult done = executeOperate(operationKey, entity, bills.toArray(new DynamicObject[0]), option);
        // Errors for pks with no stored bill are placed ahead of the errors from the operation
        // itself.
        done.getAllErrorOrValidateInfo().addAll(0, result.getAllErrorOrValidateInfo());
        return done;
    }

    public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] bills, OperateOption option) {
        StandInOperation operation = OPERATIONS.get(operationKey);
        if (operation != null) {
            return operation.execute(entity, bills, option);
        }
        OperationResult result = new OperationResult();
        for (DynamicObject bill : bills) {
            String status = bill.containsProperty("billstatus") ? bill.getString("billstatus") : null;
            String refused = null;
            // Only billstatus moves are checked (A saved, B submitted, C audited), with no
            // validators or plugins as the platform runs; a bill without billstatus passes every
            // check.
            switch (operationKey) {
                case "save":
                    break;
                case "submit":
                    refused = status == null || "A".equals(status) || status.isEmpty() ? null : "only saved bills can be submitted";
                    status = "B";
                    break;
                case "audit":
                    refused = status == null || "B".equals(status) ? null : "only submitted bills can be audited";
                    status = "C";
                    break;
                case "unaudit":
                    refused = status == null || "C".equals(status) ? null : "only audited bills can be unaudited";
                    status = "A";
                    break;
                case "delete":
                    refused = status == null || "A".equals(status) || status.isEmpty() ? null : "only saved bills can be deleted";
                    break;
                default:
                    refused = "operation " + operationKey + " is not available";
            }
            if (refused != null) {
                result.addErrorInfo(new OperateErrorInfo(bill.getPkValue(), bill.getDataEntityType().getName() + " " + bill.getPkValue() + ": " + refused + "."));
                continue;
            }
            if ("delete".equals(operationKey)) {
                InMemoryStore.delete(entity, bill.getPkValue());
            } else {
                // Save keeps the status as it was, and every other operation that reaches this
                // point writes its new status.
                if (status != null && !"save".equals(operationKey)) {
                    bill.set("billstatus", status);
                }
                // Audit stamps the current user and, where present, the current time; unaudit
                // clears both.
                if (bill.containsProperty("auditor") && ("audit".equals(operationKey) || "unaudit".equals(operationKey))) {
                    boolean audit = "audit".equals(operationKey);
                    bill.set("auditor", audit ? RequestContext.get().getCurrUserId() : null);
                    if (bill.containsProperty("auditdate")) {
                        bill.set("auditdate", audit ? new Date() : null);
                    }
                }
                InMemoryStore.save(bill);
            }
            result.addSuccessPkId(bill.getPkValue());
        }
        return result;
    }
}
