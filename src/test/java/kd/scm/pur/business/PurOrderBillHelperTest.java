/*
 * Exercises PurOrderBillHelper against the in-memory store. Each test saves purchase orders or
 * related bills, calls one static helper method, then checks either the reloaded rows or the
 * returned map. setUp wipes the store and installs a fresh RequestContext before every test, so
 * bills and row ids from one test never reach the next. Helper calls are keyed by entry-row ids,
 * which rowId reads from the saved objects. Quantities are compared with compareTo, so a scale
 * difference such as 4 against 4.00 does not fail an assertion.
 */
package kd.scm.pur.business;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.InMemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class PurOrderBillHelperTest {

    @BeforeEach
    void setUp() {
        InMemoryStore.clear();
        RequestContext.set(new RequestContext());
    }

    /** A saved bill with head fields {name, value, ...} and one entry row per further array. */
    private static DynamicObject bill(String entity, String entryKey, Object[] head, Object[]... rows) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        // Head and row arrays are flat name/value pairs read two at a time, so an odd-length array
        // throws ArrayIndexOutOfBoundsException on its last name.
        for (int i = 0; i < head.length; i += 2) {
            bill.set((String) head[i], head[i + 1]);
        }
        for (Object[] values : rows) {
            // Each further array appends one row to entryKey in argument order, so row index 0 is
            // the first array, which rowId relies on.
            DynamicObject row = bill.getDynamicObjectCollection(entryKey).addNew();
            for (int i = 0; i < values.length; i += 2) {
                row.set((String) values[i], values[i + 1]);
            }
        }
        // The bill is saved before it is returned so that the helper under test can find it when
        // it queries the store.
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return bill;
    }

    private static BigDecimal d(String value) {
        return new BigDecimal(value);
    }

    private static DynamicObject order(String billno, String cfmstatus, Object[]... rows) {
        // Every order starts with billstatus A and only cfmstatus varies; the varargs become
        // materialentry rows, never head fields.
        return bill("pur_order", "materialentry", new Object[] {"billno", billno, "billstatus", "A", "cfmstatus", cfmstatus}, rows);
    }

    private static long rowId(DynamicObject bill, String entryKey, int index) {
        return bill.getDynamicObjectCollection(entryKey).get(index).getLong("id");
    }

    private static DynamicObjectCollection storedRows(String entity, String entryKey, Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, entity).getDynamicObjectCollection(entryKey);
    }

    private static void assertQty(String expected, BigDecimal actual) {
        // compareTo ignores scale where equals would not, so 4 and 4.00 count as equal.
        assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " != " + actual);
    }

    @Test
    void updateScheduleQtyAddsToNamedRowsAndSkipsEmptyMaps() {
        // Row 0 starts at scheduleqty 1 and schedulebaseqty 2; adding 3 and 6 gives the 4 and 8
        // asserted below, which shows the helper adds rather than overwrites.
        DynamicObject order = order("PO1", "A", new Object[] {"scheduleqty", d("1"), "schedulebaseqty", d("2")},
            new Object[] {"scheduleqty", d("1")});
        Map<Long, Map<String, BigDecimal>> param = new HashMap<>();
        param.put(rowId(order, "materialentry", 0), Map.of("scheduleqty", new BigDecimal("3"), "schedulebaseqty", new BigDecimal("6")));
        // An empty map for row 1 must leave its scheduleqty at 1.
        param.put(rowId(order, "materialentry", 1), Map.of());
        PurOrderBillHelper.updateScheduleQty(param);
        DynamicObjectCollection rows = storedRows("pur_order", "materialentry", order.getPkValue());
        assertQty("4", rows.get(0).getBigDecimal("scheduleqty"));
        assertQty("8", rows.get(0).getBigDecimal("schedulebaseqty"));
        assertQty("1", rows.get(1).getBigDecimal("scheduleqty"));
    }

    @Test
    void createOrderExtEntryProComesFromTheDefaultExtensionOnlyWithATransferType() {
        // With no srmcreateorder transfer type stored, the result is empty. Once one is saved, the
        // map pairs field names with themselves, includes material and leaves out scheduleqty and
        // id.
        assertTrue(PurOrderBillHelper.assembleCreateOrderExtEntryPro().isEmpty());
        // An empty entry key with no row arrays saves a head-only bill, since the row loop never
        // runs.
        bill("srm_transfertype", "", new Object[] {"transfertype", "srmcreateorder"});
        Map<String, String> entryMap = PurOrderBillHelper.assembleCreateOrderExtEntryPro();
        assertEquals("material", entryMap.get("material"));
        assertFalse(entryMap.containsKey("scheduleqty") || entryMap.containsKey("id"));
    }

    @Test
    void verifySrcQtyCanUnCloseNeedsQtyPlusRefundMinusScheduleToCoverTheVerifyQty() {
        // Both arrays are rows. Row 0 gives 10 + 2 refunded - 5 scheduled = 7, which covers a
        // verify qty of 7. Row 1 has no sumrefundqty, so its 10 - 5 = 5 falls short of 6.
        DynamicObject order = order("PO1", "A", new Object[] {"qty", d("10"), "sumrefundqty", d("2"), "scheduleqty", d("5")},
            new Object[] {"qty", d("10"), "scheduleqty", d("5")});
        long covered = rowId(order, "materialentry", 0);
        long short1 = rowId(order, "materialentry", 1);
        Map<Long, Boolean> result = PurOrderBillHelper.verifySrcQtyCanUnClose(Map.of(covered, new BigDecimal("7"), short1, new BigDecimal("6")));
        assertEquals(Map.of(covered, true, short1, false), result);
    }

    @Test
    void queryLogisticsNumberRuns() {
        order("PO1", "A", new Object[] {"qty", d("1")});
        // Only checks that the call completes for an existing billno; its return value is not
        // asserted.
        assertDoesNotThrow(() -> PurOrderBillHelper.queryLogisticsNumber(Set.of("PO1")));
    }

    @Test
    void verifyRowCanDeliveryScheduleDropsRowsAlreadyDelivered() {
        // Three rows of one scp_order: the first gets delivered, the second is only referenced,
        // and the third is never referenced.
        DynamicObject scpOrder = bill("scp_order", "materialentry", new Object[] {"billno", "SO1"},
            new Object[] {"qty", d("1")}, new Object[] {"qty", d("1")}, new Object[] {"qty", d("1")});
        long delivered = rowId(scpOrder, "materialentry", 0);
        long unscheduled = rowId(scpOrder, "materialentry", 1);
        long free = rowId(scpOrder, "materialentry", 2);
        // The sal-out-stock rows point back through srcentryid as text. Only the first also
        // carries a dsentryid, which marks its order row as delivered.
        bill("scp_saloutstock", "materialentry", new Object[] {"billno", "SAL1"},
            new Object[] {"srcentryid", String.valueOf(delivered), "dsentryid", "D1"},
            new Object[] {"srcentryid", String.valueOf(unscheduled)});
        Map<Long, Boolean> result = PurOrderBillHelper.verifyRowCanDeliverySchedule(
            Map.of((Long) scpOrder.getPkValue(), List.of(delivered, unscheduled, free)));
        // Map equality also asserts that the delivered row is absent, not mapped to false.
        assertEquals(Map.of(unscheduled, true, free, true), result);
    }

    @Test
    void verifyCanSalOutStockChecksTheRowsBelongToTheOrder() {
        // Both orders are confirmed (B). The foreign row belongs to PO2 but is listed under PO1's
        // key, so it must come back false.
        DynamicObject po1 = order("PO1", "B", new Object[] {"qty", d("1")});
        DynamicObject po2 = order("PO2", "B", new Object[] {"qty", d("1")});
        long own = rowId(po1, "materialentry", 0);
        long foreign = rowId(po2, "materialentry", 0);
        Map<Long, Boolean> result = PurOrderBillHelper.verifyCanSalOutStock(Map.of((Long) po1.getPkValue(), List.of(own, foreign)));
        assertEquals(Map.of(own, true, foreign, false), result);
    }

    @Test
    void getUnConfirmOrderFindsUnconfirmedOrdersOfThePoEntries() {
        // PO2 shares poentryid 100 but is confirmed, and PO3 is unconfirmed with a different
        // poentryid, so only PO1 matches. The id is passed as the string "100" while the stored
        // value is a long.
        DynamicObject unconfirmed = order("PO1", "A", new Object[] {"poentryid", 100L});
        order("PO2", "B", new Object[] {"poentryid", 100L});
        order("PO3", "A", new Object[] {"poentryid", 200L});
        DynamicObject[] found = PurOrderBillHelper.getUnConfirmOrder(Set.of("100"));
        assertEquals(1, found.length);
        assertEquals(unconfirmed.getPkValue(), found[0].getPkValue());
    }

    @Test
    void changePurOrderStatusAutoConfirmsOnlyUnconfirmedOrders() {
        DynamicObject po1 = order("PO1", "A");
        DynamicObject po2 = order("PO2", "B");
        // The orders are loaded with only id and cfmstatus, so the helper must work from that
        // partial field set. PO1 goes from A to F, and PO2, already B, is left alone.
        PurOrderBillHelper.changePurOrderStatus(BusinessDataServiceHelper.load("pur_order", "id,cfmstatus",
            new QFilter("billno", "in", List.of("PO1", "PO2")).toArray()));
        assertEquals("F", BusinessDataServiceHelper.loadSingle(po1.getPkValue(), "pur_order").getString("cfmstatus"));
        assertEquals("B", BusinessDataServiceHelper.loadSingle(po2.getPkValue(), "pur_order").getString("cfmstatus"));
    }

    @Test
    void assembleJointXKReqUpdateWritesSummedOrderQtyToTheRequisition() {
        // Both requisition rows start at orderedqty 9, so the assertions show that the value is
        // replaced rather than added to.
        DynamicObject req = bill("pur_replenishreq", "entryentity", new Object[] {"billno", "REQ1", "orderstatus", "A"},
            new Object[] {"orderedqty", d("9")}, new Object[] {"orderedqty", d("9")});
        String first = String.valueOf(rowId(req, "entryentity", 0));
        String second = String.valueOf(rowId(req, "entryentity", 1));
        // PO1 feeds the first requisition row twice, giving 2 + 3 = 5 and base 4 + 6 = 10. Its
        // third row's srcentryid is not numeric, and its 50s must reach no row. PO2 feeds the
        // second row with 1 and 1.
        DynamicObject po1 = order("PO1", "A", new Object[] {"srcentryid", first, "qty", d("2"), "basicqty", d("4")},
            new Object[] {"srcentryid", first, "qty", d("3"), "basicqty", d("6")},
            new Object[] {"srcentryid", "not-an-id", "qty", d("50"), "basicqty", d("50")});
        DynamicObject po2 = order("PO2", "A", new Object[] {"srcentryid", second, "qty", d("1"), "basicqty", d("1")});
        PurOrderBillHelper.assembleJointXKReqUpdate(new DynamicObject[] {po1, po2});
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(req.getPkValue(), "pur_replenishreq");
        DynamicObjectCollection rows = stored.getDynamicObjectCollection("entryentity");
        // The requisition head's orderstatus moves from A to C once its rows are written.
        assertEquals("C", stored.getString("orderstatus"));
        assertQty("5", rows.get(0).getBigDecimal("orderedqty"));
        assertQty("10", rows.get(0).getBigDecimal("orderedbaseqty"));
        assertQty("1", rows.get(1).getBigDecimal("orderedqty"));
        assertQty("1", rows.get(1).getBigDecimal("orderedbaseqty"));
    }
}
