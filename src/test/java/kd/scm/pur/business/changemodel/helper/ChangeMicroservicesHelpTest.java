/*
 * Tests of ChangeMicroservicesHelp, run against the in-memory store. Applying OM order lines is
 * expected to produce a saved pur_xorder change bill plus a msbd_changeresume that links it to the
 * source order. The OM-to-purchase field map comes from the first stored conversion rule, the
 * latest change bill is found by numeric version, and order confirm and change statuses are
 * restored from the dates and log status stored on each order. Every test starts from
 * PurChangeModelHelperTest.reset, so the store, current user, mapping arrays and the save helpers
 * are shared with that class.
 */
package kd.scm.pur.business.changemodel.helper;

import static kd.scm.pur.business.changemodel.helper.PurChangeModelHelperTest.BILLNO;
import static kd.scm.pur.business.changemodel.helper.PurChangeModelHelperTest.POENTRY;
import static kd.scm.pur.business.changemodel.helper.PurChangeModelHelperTest.PRICE;
import static kd.scm.pur.business.changemodel.helper.PurChangeModelHelperTest.REMARK;
import static kd.scm.pur.business.changemodel.helper.PurChangeModelHelperTest.save;
import static kd.scm.pur.business.changemodel.helper.PurChangeModelHelperTest.saveOrder;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pur.business.changemodel.service.XPurOrderBillChangeService;

class ChangeMicroservicesHelpTest {

    @BeforeEach
    void setUp() {
        // reset must run first: saveOrder and the person record below both read the user id that
        // it stores.
        PurChangeModelHelperTest.reset();
    }

    /** A stored BOTP rule with field maps {source key, target key}. */
    private static void saveRule(String source, String target, String[]... maps) {
        // Each pair becomes one fieldmap row, with index 0 as the source key and index 1 as the
        // target key. A pair shorter than two elements throws before anything is saved.
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("botp_convertrule");
        rule.set("source", source);
        rule.set("target", target);
        for (String[] map : maps) {
            DynamicObject row = rule.getDynamicObjectCollection("fieldmap").addNew();
            row.set("sourcefieldkey", map[0]);
            row.set("targetfieldkey", map[1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {rule});
    }

    private static DynamicObject stored(String entity, Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }

    @Test
    void executeChangeOperateFillsTheChangeBillBizchangeSaved() {
        // The last mapping has no source field, so the change bill's person is not copied from the
        // order. The test expects it to be the business person linked to the operator.
        PurChangeModelHelperTest.saveModel("pur_xorder", XPurOrderBillChangeService.class, false, BILLNO, REMARK, PRICE, POENTRY,
                new String[] {"", "", "单据头.采购员", "person", "enable"});
        // The rule maps the OM keys omprice and omremark onto the order's price and remark. The
        // change line below uses these OM keys, with the billentry prefix for row fields.
        saveRule("pm_om_purorderbill", "pur_order", new String[] {"omprice", "price"}, new String[] {"omremark", "remark"});
        // This pur_bizperson points at the current user, who is also the line's operator, so it is
        // the record the change bill is expected to reference.
        DynamicObject person = save("pur_bizperson", "person", PurChangeModelHelperTest.userId);
        long orderId = saveOrder().getLong("id");
        // sourceentryid 502 picks the second order row, whose poentryid is 502. Only that row
        // should take the new price 9.50, and the line's confirm status D is expected to become
        // cfmstatus B on the change bill.
        Map<String, Object> line = Map.of("reason", "price cut", "confirmstatus", "D", "operator", PurChangeModelHelperTest.userId,
                "omremark", "agreed", "billentry.sourceentryid", 502L, "billentry.omprice", new BigDecimal("9.50"));

        // The first map pairs the purchase order with OM order 900, and the second map holds the
        // changed lines of OM order 900.
        ChangeMicroservicesHelp.executeChangeOperate(Map.of(orderId, 900L), Map.of(900L, List.of(line)));

        DynamicObject[] xOrders = BusinessDataServiceHelper.load("pur_xorder", "id", new QFilter("sourcebillid", "=", orderId).toArray());
        assertEquals(1, xOrders.length);
        DynamicObject xOrder = xOrders[0];
        assertEquals("PO-001", xOrder.getString("billno"));
        assertEquals("price cut", xOrder.getString("changereason"));
        assertEquals("B", xOrder.getString("cfmstatus"));
        assertEquals(person.getPkValue(), xOrder.getDynamicObject("person").getPkValue());
        assertEquals("agreed", xOrder.getString("remark"));
        // Row 0 (poentryid 501) is not named by the line, so it keeps the original price 10.
        assertEquals(0, new BigDecimal("10").compareTo(xOrder.getDynamicObjectCollection("materialentry").get(0).getBigDecimal("price")));
        assertEquals(0, new BigDecimal("9.50").compareTo(xOrder.getDynamicObjectCollection("materialentry").get(1).getBigDecimal("price")));
        DynamicObject resume = BusinessDataServiceHelper.loadSingle("msbd_changeresume", new QFilter("xbillid", "=", xOrder.getPkValue()).toArray());
        assertEquals(orderId, resume.getLong("srcbillid"));
    }

    @Test
    void executeChangeOperateIgnoresEmptyInputAndFailsWithoutChangeModel() {
        long orderId = saveOrder().getLong("id");
        // An empty order map returns without error even though no change model is stored yet.
        ChangeMicroservicesHelp.executeChangeOperate(Collections.emptyMap(), Map.of(900L, List.of(Map.of("reason", "x"))));
        // With an order but no msbd_changemodel, the call must throw, and no change bill may be
        // saved.
        assertThrows(KDBizException.class,
                () -> ChangeMicroservicesHelp.executeChangeOperate(Map.of(orderId, 900L), Map.of(900L, List.of(Map.of("reason", "x")))));
        assertTrue(QueryServiceHelper.query("pur_xorder", "id", null).isEmpty());
    }

    @Test
    void buildOmToPurFiledMapReadsTheFirstStoredRule() {
        assertTrue(ChangeMicroservicesHelp.buildOmToPurFiledMap().isEmpty());
        // The first rule's row with a blank source key is skipped, and the map is keyed by the
        // purchase field and points to the OM field.
        saveRule("pm_om_purorderbill", "pur_order", new String[] {"omprice", "price"}, new String[] {"", "remark"});
        // A second rule for the same source and target is ignored, which is why omqty never
        // appears in the result.
        saveRule("pm_om_purorderbill", "pur_order", new String[] {"omqty", "qty"});
        assertEquals(Map.of("price", "omprice"), ChangeMicroservicesHelp.buildOmToPurFiledMap());
    }

    @Test
    void queryMaxVersionPurXOrderPicksHighestNumericVersion() {
        long orderId = saveOrder().getLong("id");
        // Versions are strings. Compared as text, "9" would beat "10", so picking v10 proves the
        // comparison is numeric. Version 11 has change status D and is expected to be passed over,
        // and version 12 belongs to another source bill.
        save("pur_xorder", "sourcebillid", orderId, "version", "9", "changestatus", "A");
        DynamicObject v10 = save("pur_xorder", "sourcebillid", orderId, "version", "10", "changestatus", "C");
        save("pur_xorder", "sourcebillid", orderId, "version", "11", "changestatus", "D");
        save("pur_xorder", "sourcebillid", 1L, "version", "12", "changestatus", "A");
        // "900" is the OM order id carried as pobillid on every saveOrder row; the lookup goes
        // from it to the order and then to the order's change bills.
        assertArrayEquals(new Object[] {v10.getPkValue()}, ChangeMicroservicesHelp.queryMaxVersionPurXOrder(List.of("900")));
    }

    @Test
    void restorePurOrderConFirmStatusRestoresStoredStatuses() {
        // Each case is {field to set, its value, expected cfmstatus, expected changestatus}. A
        // confirm date gives B/C, a reject date gives C/A, log status F gives E/A, and log status
        // B gives A/A. Only the first case also has a changer, and only it expects change status
        // C.
        Object[][] cases = {{"cfmdate", PurChangeModelHelperTest.DAY, "B", "C"}, {"rejectdate", PurChangeModelHelperTest.DAY, "C", "A"},
                {"logstatus", "F", "E", "A"}, {"logstatus", "B", "A", "A"}};
        Object[] ids = new Object[cases.length];
        for (int i = 0; i < cases.length; i++) {
            DynamicObject order = saveOrder();
            order.set((String) cases[i][0], cases[i][1]);
            order.set("changer", i == 0 ? PurChangeModelHelperTest.userId : null);
            // The dummy status X makes sure each expected value was written by the restore and not
            // left over from the fixture.
            order.set("cfmstatus", "X");
            SaveServiceHelper.save(new DynamicObject[] {order});
            ids[i] = order.getPkValue();
        }
        ChangeMicroservicesHelp.restorePurOrderConFirmStatus(List.of("900"));
        for (int i = 0; i < cases.length; i++) {
            assertEquals(cases[i][2], stored("pur_order", ids[i]).getString("cfmstatus"));
            assertEquals(cases[i][3], stored("pur_order", ids[i]).getString("changestatus"));
        }
        // No order row has pobillid 999, so the restore must throw.
        assertThrows(KDBizException.class, () -> ChangeMicroservicesHelp.restorePurOrderConFirmStatus(List.of("999")));
    }
}
