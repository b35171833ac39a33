/*
 * Tests that the change service's afterXBillSave and afterXBillSubmit hooks rewrite the entity
 * names on the msbd_changeresume whose xbillid is the change bill's id, from the pur_ names to the
 * scp_ names. A resume belonging to another change bill must keep its values. Each test starts
 * with an empty store and a new request context.
 */
package kd.scm.pur.business.changemodel.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.InMemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class XPurOrderBillChangeServiceTest {

    @BeforeEach
    void setUp() {
        InMemoryStore.clear();
        RequestContext.set(new RequestContext());
    }

    private static DynamicObject save(String entity, Object... values) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            bill.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return bill;
    }

    @Test
    void afterSaveAndSubmitWriteTheEntityNamesOnTheChangeResume() {
        DynamicObject xBill = save("pur_xorder", "billno", "PO-001");
        DynamicObject resume = save("msbd_changeresume", "xbillid", xBill.getPkValue(), "srcbillentity", "pur_order", "xbillentity", "pur_xorder");
        // Its xbillid 1 differs from the change bill's id, so this record acts as a control that
        // must stay unchanged.
        DynamicObject other = save("msbd_changeresume", "xbillid", 1L, "srcbillentity", "pur_order", "xbillentity", "pur_xorder");
        XPurOrderBillChangeService service = new XPurOrderBillChangeService();

        service.afterXBillSave(xBill);
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(resume.getPkValue(), "msbd_changeresume");
        assertEquals("scp_order", stored.getString("srcbillentity"));
        assertEquals("scp_xorder", stored.getString("xbillentity"));
        assertEquals("pur_xorder", BusinessDataServiceHelper.loadSingle(other.getPkValue(), "msbd_changeresume").getString("xbillentity"));

        // The resume object is saved again before the submit hook is called; the hook must still
        // leave scp_xorder as the change bill entity.
        SaveServiceHelper.save(new DynamicObject[] {resume});
        service.afterXBillSubmit(xBill);
        assertEquals("scp_xorder", BusinessDataServiceHelper.loadSingle(resume.getPkValue(), "msbd_changeresume").getString("xbillentity"));
    }
}
