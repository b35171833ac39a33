/*
 * Tests the integration order utilities against an in-memory store. PurOrderDeleteUtil and
 * PurOrderDeleteClearUtil are checked with a delete request for an order linked to a requisition.
 * PurOrderSaveUtil is checked through its before-execute and after-execute steps. Each test starts
 * from an emptied store and a fresh request context. Small builders create and save objects from
 * field/value pairs, and stored reloads a bill by billno, so assertions read persisted state
 * rather than the objects the test built.
 */
package kd.scm.common.isc.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.InMemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class PurOrderIscUtilTest {

    @BeforeEach
    void setUp() {
        // Emptying the shared store stops rows saved by one test from showing up in another.
        InMemoryStore.clear();
        RequestContext.set(new RequestContext());
    }

    static DynamicObject newObject(String entity, Object... fieldValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        // Arguments alternate between name and value; an odd count fails with an index error at
        // the last name.
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return obj;
    }

    static DynamicObject save(String entity, Object... fieldValues) {
        DynamicObject obj = newObject(entity, fieldValues);
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /**
     * Loads the saved bill by number, so assertions see what the code under test persisted.
     */
    static DynamicObject stored(String entity, String billno) {
        return BusinessDataServiceHelper.loadSingle(entity, new QFilter("billno", "=", billno).toArray());
    }

    /** Requisition REQ1 ordered by PO1 (one row, qty 5 / base 10), order PO1 saved in billstatus A linked to it. */
    private Map<String, Object> requisitionAndOrder() {
        // Status C is what both delete utilities must turn back to A.
        DynamicObject req = newObject("pur_replenishreq", "billno", "REQ1", "orderstatus", "C");
        DynamicObject reqRow = req.getDynamicObjectCollection("entryentity").addNew();
        reqRow.set("orderedqty", new BigDecimal("5"));
        reqRow.set("orderedbaseqty", new BigDecimal("10"));
        reqRow.set("ordernum", "PO1");
        SaveServiceHelper.save(new DynamicObject[] {req});
        // Read after the save, so the order row can point at the stored requisition row.
        String srcEntryId = String.valueOf(reqRow.getLong("id"));
        DynamicObject order = newObject("pur_order", "billno", "PO1", "billstatus", "A");
        DynamicObject row = order.getDynamicObjectCollection("materialentry").addNew();
        row.set("srcentryid", srcEntryId);
        row.set("srcbillid", String.valueOf(req.getPkValue()));
        row.set("srcbilltype", "pur_replenishreq");
        SaveServiceHelper.save(new DynamicObject[] {order});
        // the integration runtime's request: the order with its rows, one of them with a blank srcentryid
        List<Map<String, Object>> rows = new ArrayList<>();
        rows.add(new HashMap<>(Map.of("srcentryid", srcEntryId)));
        // A second row with a blank srcentryid sits beside the real one, and the tests still
        // expect the reset, so such a row must not block the delete.
        rows.add(new HashMap<>(Map.of("srcentryid", " ")));
        Map<String, Object> bill = new HashMap<>(Map.of("billno", "PO1", "materialentry", rows));
        return new HashMap<>(Map.of("data", bill));
    }

    private static void assertRequisitionReset() {
        DynamicObject req = stored("pur_replenishreq", "REQ1");
        DynamicObject row = req.getDynamicObjectCollection("entryentity").get(0);
        // Reset means status A and both ordered quantities zero. signum is used, so both 0 and
        // 0.00 pass.
        assertEquals("A", req.getString("orderstatus"));
        assertEquals(0, row.getBigDecimal("orderedqty").signum());
        assertEquals(0, row.getBigDecimal("orderedbaseqty").signum());
    }

    @Test
    void deleteUtilResetsRequisitionAndDeletesOrder() throws Exception {
        // The plain delete returns PO1 with type DELETE and resets the requisition quantities.
        Map<String, Object> result = new PurOrderDeleteUtil().exec(requisitionAndOrder());
        assertEquals(Map.of("id", "PO1", "type", "DELETE"), result);
        assertRequisitionReset();
        // This utility keeps the requisition's order number, which is the difference from the
        // clear variant.
        assertEquals("PO1", stored("pur_replenishreq", "REQ1").getDynamicObjectCollection("entryentity").get(0).getString("ordernum"));
        // The order record itself must be gone from the store.
        assertFalse(QueryServiceHelper.exists("pur_order", new QFilter("billno", "=", "PO1").toArray()));
    }

    @Test
    void deleteClearUtilResetsRequisitionClearsOrderNumberAndUnlinksOrder() throws Exception {
        // The clear variant also blanks the requisition's order number and keeps the order, but
        // strips its source links.
        Map<String, Object> result = new PurOrderDeleteClearUtil().exec(requisitionAndOrder());
        assertEquals(Map.of("id", "PO1", "type", "DELETE"), result);
        assertRequisitionReset();
        assertTrue(StringUtils.isBlank(stored("pur_replenishreq", "REQ1").getDynamicObjectCollection("entryentity").get(0).getString("ordernum")));
        DynamicObject orderRow = stored("pur_order", "PO1").getDynamicObjectCollection("materialentry").get(0);
        // The concatenation is empty only if all three source fields read as empty strings.
        assertEquals("", orderRow.getString("srcentryid") + orderRow.getString("srcbillid") + orderRow.getString("srcbilltype"));
    }

    @Test
    void beforeExecuteWithClosedOrderSetsLogisticsAndConfirmStatus() {
        // PO1 is closed (billstatus D, logstatus B) and PO2 is open; both are passed with the flag
        // set to true.
        DynamicObject closed = newObject("pur_order", "billno", "PO1", "billstatus", "D", "logstatus", "B");
        DynamicObject open = newObject("pur_order", "billno", "PO2", "billstatus", "A");
        new PurOrderSaveUtil().handleBeforeExecute(new DynamicObject[] {closed, open}, true);
        // The expected outcome is that the closed order gets logstatus H and cfmstatus B.
        assertEquals("H", stored("pur_order", "PO1").getString("logstatus"));
        assertEquals("B", stored("pur_order", "PO1").getString("cfmstatus"));
        // The open order gets logstatus B and no cfmstatus, and the empty string shows an unset
        // field reads as "".
        assertEquals("B", stored("pur_order", "PO2").getString("logstatus"));
        assertEquals("", stored("pur_order", "PO2").getString("cfmstatus"));
    }

    @Test
    void beforeExecuteWithoutClosedOrderRunsHooksAndWithoutErpFlagDoesNothing() {
        DynamicObject order = newObject("pur_order", "billno", "PO1", "billstatus", "A");
        order.getDynamicObjectCollection("materialentry").addNew();
        // With the flag false nothing is saved, so the order built here is never found in the
        // store.
        new PurOrderSaveUtil().handleBeforeExecute(new DynamicObject[] {order}, false);
        assertFalse(QueryServiceHelper.exists("pur_order", new QFilter("billno", "=", "PO1").toArray()));
        // With the flag true and no closed order, the order is saved with cfmstatus A and an empty
        // logstatus.
        new PurOrderSaveUtil().handleBeforeExecute(new DynamicObject[] {order}, true);
        assertEquals("A", stored("pur_order", "PO1").getString("cfmstatus"));
        assertEquals("", stored("pur_order", "PO1").getString("logstatus"));
    }

    /** Users creator/current, a box (=12 pcs) unit conversion, an EAS channel, biz-flow parameter "3"; order PO1 saved. */
    private DynamicObject[] erpOrder(String srcType) {
        // The creator and the current user are different users, so tests can tell whose id lands
        // in modifier and auditor.
        DynamicObject creator = save("bos_user", "name", "creator");
        RequestContext.get().setCurrUserId(save("bos_user", "name", "current").getLong("id"));
        DynamicObject material = save("bd_material", "number", "M1");
        DynamicObject box = save("bd_measureunits", "number", "box");
        DynamicObject pcs = save("bd_measureunits", "number", "pcs");
        // Numerator 12 over denominator 1 makes box to pcs a factor of 12, so qty 2 should become
        // base 24.
        save("bd_multimeasureunit", "material", material, "srcunit", box, "desunit", pcs, "numerator", 12, "denominator", 1);
        DynamicObject channel = save("sccore_jointchannel", "number", "C1", "systemtype", "EAS");
        save("mal_orderparam", "bizflow", "3", "newversion", false);
        DynamicObject order = newObject("pur_order", "billno", "PO1", "billstatus", "A", "srctype", srcType, "creator", creator,
            "supplier", save("bd_supplier", "number", "S1"));
        DynamicObject row = order.getDynamicObjectCollection("materialentry").addNew();
        row.set("material", material);
        row.set("unit", box);
        row.set("basicunit", pcs);
        row.set("qty", new BigDecimal("2"));
        // The row carries the EAS channel id, which is the field PurJointChannelHelper reads to
        // find the channel.
        row.set("jointdatachannelid", channel.getLong("id"));
        SaveServiceHelper.save(new DynamicObject[] {order});
        // Returns freshly loaded orders, not the object built above.
        return BusinessDataServiceHelper.load("pur_order", "id", new QFilter("billno", "=", "PO1").toArray());
    }

    @Test
    void afterExecuteConvertsStoresSendsAndAuditsEasSelfOrder() {
        // With srctype 1 and the EAS channel, the order is expected to convert 2 box to 24 pcs,
        // take the creator as modifier and auditor, be audited to C, and leave a pur_supmessage
        // record.
        DynamicObject[] orders = erpOrder("1");
        long creatorId = orders[0].getLong("creator_id");
        new PurOrderSaveUtil().handleAfterExecute(orders, true, true, false);
        DynamicObject order = stored("pur_order", "PO1");
        assertEquals(creatorId, order.getLong("modifier_id"));
        assertEquals(0, new BigDecimal("24").compareTo(order.getDynamicObjectCollection("materialentry").get(0).getBigDecimal("basicqty")));
        assertEquals("C", order.getString("billstatus"));
        assertEquals(creatorId, order.getLong("auditor_id"));
        assertTrue(QueryServiceHelper.exists("pur_supmessage", new QFilter("billno", "=", "PO1").toArray()));
    }

    @Test
    void afterExecuteAuditsOnlyJdOrSelfOrdersWithEasConfig() {
        // srctype 3 leaves the order unaudited in status A.
        DynamicObject[] orders = erpOrder("3");
        new PurOrderSaveUtil().handleAfterExecute(orders, true, true, false);
        assertEquals("A", stored("pur_order", "PO1").getString("billstatus"));
        // On the second call srctype 2 with the second flag false is not audited either, while the
        // stored srctype 2 shows the order was still saved.
        orders[0].set("srctype", "2");
        new PurOrderSaveUtil().handleAfterExecute(orders, true, false, false);
        assertEquals("A", stored("pur_order", "PO1").getString("billstatus"));
        assertEquals("2", stored("pur_order", "PO1").getString("srctype"));
    }
}
