// Stand-in for the purchase order's "sendmsgtosup" operation: stores a pur_supmessage for each order's supplier.
package kd.scm.common.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.StandInOperation;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SendMsgToSupOperation implements StandInOperation {

    /** An order without a supplier is skipped. */
    @Override
    public OperationResult execute(String entity, DynamicObject[] bills, OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject bill : bills) {
            if (bill.getDynamicObject("supplier") == null) {
                continue;
            }
            DynamicObject msg = BusinessDataServiceHelper.newDynamicObject("pur_supmessage");
            msg.set("billentity", entity);
            msg.set("billid", bill.getPkValue());
            msg.set("billno", bill.getString("billno"));
            msg.set("supplier", bill.getDynamicObject("supplier"));
            SaveServiceHelper.save(new DynamicObject[] {msg});
            result.addSuccessPkId(bill.getPkValue());
        }
        return result;
    }
}
