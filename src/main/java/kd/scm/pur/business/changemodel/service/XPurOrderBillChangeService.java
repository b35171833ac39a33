/*
 * Hooks purchase-order change bills into the change-model framework. getXBillEntryAndOp tells the
 * framework which entry of the change bill is tracked, and which toolbar, add and delete buttons,
 * and fields serve it. After every save or submit, the bill's change-resume record gets its source
 * and change-bill entity names written.
 */
package kd.scm.pur.business.changemodel.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.changemodel.business.service.IXBillChangeService;

/**
 * 采购变更业务处理
 */
public class XPurOrderBillChangeService implements IXBillChangeService {

    @Override
    public Map<String, Map<String, String>> getXBillEntryAndOp() {
        Map<String, Map<String, String>> result = new HashMap<String, Map<String, String>>();
        Map<String, String> billEntry = new HashMap<>();
        billEntry.put("entity", "materialentry");
        billEntry.put("entry_toolbar", "advcontoolbarap");
        billEntry.put("btn_add", "addrow");
        billEntry.put("btn_delete", "deleterow");
        billEntry.put("changetype", "changetype");
        billEntry.put("srcid", "srcentryid");
        // The outer map is keyed by the entry name, so it holds exactly one entry, materialentry,
        // mapped to its own settings.
        result.put(billEntry.get("entity"), billEntry);
        return result;
    }

    @Override
    public void afterXBillSubmit(DynamicObject xBill) {
        setEntityName(xBill);
    }

    @Override
    public void afterXBillSave(DynamicObject xBill) {
        setEntityName(xBill);
    }

    /**
     * Finds the resume record by the change bill's primary key and writes the two entity names
     * back. Save and submit both call it, so repeated calls rewrite the same values.
     */
    private static void setEntityName(DynamicObject xBill) {
        DynamicObject changeResume = BusinessDataServiceHelper
                .loadSingle("msbd_changeresume", new QFilter[] { new QFilter("xbillid", "=", xBill.getPkValue()) });
        changeResume.set("srcbillentity", "scp_order");
        changeResume.set("xbillentity", "scp_xorder");
        SaveServiceHelper.update(changeResume);
    }

}
