/*
 * Tests PurPropertyConvertHelper.deletePropertyConvert. It takes a param map holding the source
 * bill number and a data map with the receipt's billno, unaudits the matching pur_instock bill and
 * deletes it, then answers with the source number as id and the type DELETE. A receipt that is not
 * audited makes it throw, leaves the bill in place and writes a warn-level srm_exceptiontrace row.
 */
package kd.scm.pur.business.isc;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.InMemoryStore;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class PurPropertyConvertHelperTest {
    @BeforeEach
    void setUp() {
        InMemoryStore.clear();
        RequestContext.set(new RequestContext());
    }

    private static Object instock(String billno, String status) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("pur_instock");
        bill.set("billno", billno);
        bill.set("billstatus", status);
        // Returns the primary key from the save result so the tests can look the bill up directly
        // in the store.
        return SaveServiceHelper.save(new DynamicObject[] {bill})[0];
    }

    /**
     * The outer billno is the source bill echoed back as the result id; data.billno selects which
     * receipt to delete.
     */
    private static Map<String, Object> param(String billno) {
        Map<String, Object> data = new HashMap<>();
        data.put("billno", billno);
        Map<String, Object> param = new HashMap<>();
        param.put("billno", "SRC-1");
        param.put("data", data);
        return param;
    }

    @Test
    void b10AuditedInstockUnauditedAndDeleted() {
        // A second audited receipt with another number must survive, which shows the delete is
        // limited to the named bill.
        Object kept = instock("IN-2", "C");
        Object pk = instock("IN-1", "C");
        Map<String, Object> result = (Map<String, Object>) PurPropertyConvertHelper.deletePropertyConvert(param("IN-1"));
        assertEquals("SRC-1", result.get("id"));
        assertEquals("DELETE", result.get("type"));
        assertNull(InMemoryStore.load("pur_instock", pk));
        assertNotNull(InMemoryStore.load("pur_instock", kept));
    }

    @Test
    void refusedUnauditThrowsIsTracedAndDeletesNothing() {
        // Status B is not audited, so the unaudit step is refused.
        Object pk = instock("IN-1", "B");
        KDBizException e = assertThrows(KDBizException.class, () -> PurPropertyConvertHelper.deletePropertyConvert(param("IN-1")));
        assertTrue(e.getMessage().contains("only audited bills can be unaudited"), e.getMessage());
        assertNotNull(InMemoryStore.load("pur_instock", pk));
        assertEquals("warn", InMemoryStore.loadAll("srm_exceptiontrace").get(0).getString("level"));
    }
}
