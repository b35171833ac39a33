// Stand-in for the platform's "bizchange" operation: builds each bill's change bill from its change model and saves it with a change resume.
package kd.mpscmm.msbd.changemodel.business.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.StandInOperation;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pur.business.changemodel.helper.PurChangeModelHelper;

public class BizChangeOperation implements StandInOperation {

    @Override
    public OperationResult execute(String entity, DynamicObject[] bills, OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject bill : bills) {
            DynamicObject xBill = PurChangeModelHelper.generateXBill(entity, (Long) bill.getPkValue());
            if (xBill == null) {
                result.addErrorInfo(new OperateErrorInfo(bill.getPkValue(), "No change bill can be generated for " + entity + " " + bill.getPkValue()));
                continue;
            }
            SaveServiceHelper.save(new DynamicObject[] { xBill });
            // Only a change resume row linking the change bill to its source bill is written, and
            // no operation validators run as they would in the platform.
            DynamicObject resume = BusinessDataServiceHelper.newDynamicObject("msbd_changeresume");
            resume.set("xbillid", xBill.getPkValue());
            resume.set("xbillentity", xBill.getDataEntityType().getName());
            resume.set("srcbillid", bill.getPkValue());
            resume.set("srcbillentity", entity);
            SaveServiceHelper.save(new DynamicObject[] { resume });
            result.addSuccessPkId(bill.getPkValue());
        }
        return result;
    }
}
