/*
 * Tests PurSupplierCollInitiateHelper. The helper keeps pur_suppliercollinfo records in step with
 * the issuppcolla flag on bd_supplier, finds for each supplier an open document that blocks
 * closing collaboration, and supplies the filter for bills that must be made inactive. Every
 * supplier is created under the org saved in setUp, and user 7 from the request context is
 * expected as creator and modifier.
 */
package kd.scm.pur.business.suppliercoll;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.InMemoryStore;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class PurSupplierCollInitiateHelperTest {

    private long orgId;

    @BeforeEach
    void setUp() {
        InMemoryStore.clear();
        RequestContext ctx = new RequestContext();
        ctx.setCurrUserId(7L);
        ctx.setTraceId("trace-e");
        RequestContext.set(ctx);
        // The org id is kept so each supplier's createorg can be set to it and compared with the
        // org fields copied onto collaboration records.
        orgId = save(BusinessDataServiceHelper.newDynamicObject("bos_org"));
    }

    private static long save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return (Long) obj.getPkValue();
    }

    /**
     * The number doubles as the name, and the saved supplier's id is returned.
     */
    private long supplier(String number, boolean coll) {
        DynamicObject s = BusinessDataServiceHelper.newDynamicObject("bd_supplier");
        s.set("number", number);
        s.set("name", number);
        s.set("createorg", orgId);
        s.set("issuppcolla", coll);
        return save(s);
    }

    /**
     * Returns null when the supplier has no collaboration record, which the tests use to show that
     * none was created.
     */
    private static DynamicObject collInfo(long supplierId) {
        return BusinessDataServiceHelper.loadSingle("pur_suppliercollinfo",
            new QFilter[] {new QFilter("supplier.id", QCP.equals, supplierId)});
    }

    private static boolean supplierFlag(long supplierId) {
        return BusinessDataServiceHelper.loadSingle(supplierId, "bd_supplier").getBoolean("issuppcolla");
    }

    /** Saves a bill with one row per poentryid; entry/poentry field names as the entity has them. */
    private static void bill(String entity, long supplierId, String entry, String poField, Map<String, Object> head,
        String... poEntryIds) {
        // head values are set through bill::set, and each poEntryId adds one row. Passing no ids
        // gives a bill with no rows.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        bill.set("supplier", supplierId);
        head.forEach(bill::set);
        for (String po : poEntryIds) {
            bill.getDynamicObjectCollection(entry).addNew().set(poField, po);
        }
        save(bill);
    }

    @Test
    void updateSupplierCollDisablesExistingAndCreatesMissing() {
        // s1 already has an enabled record and is switched off. s2 has no record and is switched
        // on. s3 has no record and is switched off.
        long s1 = supplier("S1", true);
        long s2 = supplier("S2", false);
        DynamicObject existing = BusinessDataServiceHelper.newDynamicObject("pur_suppliercollinfo");
        existing.set("supplier", s1);
        existing.set("issuppliercoll", true);
        save(existing);
        long s3 = supplier("S3", true);
        Map<Long, Boolean> update = new HashMap<>();
        update.put(s1, false);
        update.put(s2, true);
        update.put(s3, false);
        PurSupplierCollInitiateHelper.updateSupplierColl(update, Map.of(PurSupplierCollInitiateHelper.PROCESSSOURCE, "manual"));

        DynamicObject c1 = collInfo(s1);
        assertFalse(c1.getBoolean("issuppliercoll"));
        assertNotNull(c1.getDate("disabletime"));
        assertEquals(7L, c1.getLong("modifier.id"));
        DynamicObject c2 = collInfo(s2);
        assertTrue(c2.getBoolean("issuppliercoll"));
        assertEquals("manual", c2.getString("processsource"));
        assertEquals(orgId, c2.getLong("useorg.id"));
        assertFalse(supplierFlag(s1));
        assertTrue(supplierFlag(s2));
        // disabling a supplier without a record creates none
        assertNull(collInfo(s3));
        assertFalse(supplierFlag(s3));
    }

    @Test
    void insertSupplierCollCreatesRecordAndFlagsSupplier() {
        // S1 starts as non-collaborative, so the flag turning true proves the insert also updates
        // the supplier.
        long s1 = supplier("S1", false);
        Map<Long, Boolean> result = PurSupplierCollInitiateHelper.insertSupplierColl(List.of(s1),
            Map.of(PurSupplierCollInitiateHelper.PROCESSSOURCE, "init"));
        DynamicObject c1 = collInfo(s1);
        assertEquals(Map.of(s1, true), result);
        assertEquals("S1", c1.getString("number"));
        assertEquals(orgId, c1.getLong("createorg.id"));
        assertEquals(7L, c1.getLong("creator.id"));
        assertTrue(supplierFlag(s1));
    }

    @Test
    void insertSupplierCollByEventOnlyForCollaborativeSuppliers() {
        long s1 = supplier("S1", true);
        long s2 = supplier("S2", false);
        // S2's issuppcolla is false, so the event variant skips it and the result holds S1 only.
        Map<Long, Boolean> result = PurSupplierCollInitiateHelper.insertSupplierCollByEvent(List.of(s1, s2),
            Map.of(PurSupplierCollInitiateHelper.PROCESSSOURCE, "event"));
        assertEquals(1, result.size());
        assertEquals("event", collInfo(s1).getString("processsource"));
        assertNull(collInfo(s2));
        assertFalse(supplierFlag(s2));
    }

    @Test
    void emptySupplierInputIsRefused() {
        // An empty map, an empty list and null are each refused, and none of them may leave a
        // record behind.
        assertThrows(KDException.class, () -> PurSupplierCollInitiateHelper.updateSupplierColl(Map.of(), Map.of()));
        assertThrows(KDException.class, () -> PurSupplierCollInitiateHelper.insertSupplierColl(List.of(), Map.of()));
        assertThrows(KDException.class, () -> PurSupplierCollInitiateHelper.insertSupplierCollByEvent(null, Map.of()));
        assertFalse(QueryServiceHelper.exists("pur_suppliercollinfo", new QFilter[0]));
    }

    @Test
    void querySupplierTryCloseInfoBelowFiftyFollowsOpenDocumentRules() {
        // Expected outcome per supplier: A has an open invoice and an order row for PO1, so it
        // gives PO1. B's invoice row PO9 has no order row, and D's order row has an empty
        // poentryid, so neither counts. C has an open check and an order row for PO2, so it gives
        // PO2.
        long sInvoice = supplier("A", true);
        long sOrphan = supplier("B", true);
        long sCheck = supplier("C", true);
        long sNone = supplier("D", true);
        bill("pur_invoice", sInvoice, "entryentity1", "poentryid1", Map.of("cfmstatus", "A"), "PO1");
        bill("pur_order", sInvoice, "materialentry", "poentryid", Map.of(), "PO1");
        // an open invoice whose order row is missing does not count
        bill("pur_invoice", sOrphan, "entryentity1", "poentryid1", Map.of("cfmstatus", "A"), "PO9");
        bill("pur_check", sCheck, "materialentry", "poentryid", Map.of("invstatus", "A", "cfmstatus", "A"), "PO2");
        bill("pur_order", sCheck, "materialentry", "poentryid", Map.of(), "PO2");
        // an order row without poentryid does not count
        bill("pur_order", sNone, "materialentry", "poentryid", Map.of(), "");
        // an open delivery schedule line not yet fully delivered is found before the supplier's first order row
        long sSchedule = supplier("E", true);
        bill("pur_order", sSchedule, "materialentry", "poentryid", Map.of(), "PO4");
        bill("pur_order", sSchedule, "materialentry", "poentryid", Map.of(), "PO3");
        // The schedule line for PO3 is open, with basic quantity 10 against 1 delivered.
        // verifyTryCloseInfo is expected to return PO3 even though the order row for PO4 was saved
        // first.
        DynamicObject schedule = BusinessDataServiceHelper.newDynamicObject("pur_deliveryschedule");
        schedule.set("supplier", sSchedule);
        DynamicObject line = schedule.getDynamicObjectCollection("materialentry").addNew();
        line.set("poentryid", "PO3");
        line.set("entrystatus", "A");
        line.set("basicqty", java.math.BigDecimal.TEN);
        line.set("sumoutstockbaseqty", java.math.BigDecimal.ONE);
        save(schedule);

        Map<Long, String> result = PurSupplierCollInitiateHelper.querySupplierTryCloseInfo(
            List.of(sInvoice, sOrphan, sCheck, sNone));
        assertEquals(Map.of(sInvoice, "PO1", sCheck, "PO2"), result);
        assertEquals(Map.of(sInvoice, "PO1"), PurSupplierCollInitiateHelper.verifyTryCloseInfo(sInvoice));
        assertEquals(Map.of(sSchedule, "PO3"), PurSupplierCollInitiateHelper.verifyTryCloseInfo(sSchedule));
    }

    @Test
    void querySupplierTryCloseInfoAboveFiftyRunsInPool() {
        List<Long> ids = new ArrayList<>();
        // 55 suppliers take the input past fifty. Only even indexes 0, 2, ..., 54 get an order,
        // which makes 28 results; index 54 maps to PO54 and odd index 1 has none.
        for (int i = 0; i < 55; i++) {
            long s = supplier("S" + i, true);
            ids.add(s);
            if (i % 2 == 0) {
                bill("pur_order", s, "materialentry", "poentryid", Map.of(), "PO" + i);
            }
        }
        Map<Long, String> result = PurSupplierCollInitiateHelper.querySupplierTryCloseInfo(ids);
        assertEquals(28, result.size());
        assertEquals("PO54", result.get(ids.get(54)));
        assertNull(result.get(ids.get(1)));
    }

    @Test
    void mustInactiveFilterSelectsAuditedAndClosedBills() {
        long s = supplier("S", true);
        // One rowless order per bill status, with the status doubling as the billno. Only C and D
        // are expected to match the filter.
        for (String status : new String[] {"A", "B", "C", "D"}) {
            bill("pur_order", s, "materialentry", "poentryid", Map.of("billstatus", status, "billno", status));
        }
        Set<String> billnos = new HashSet<>();
        QueryServiceHelper.query("pur_order", "billno",
            new QFilter[] {PurSupplierCollInitiateHelper.getMustInactiveQFilter()}).forEach(r -> billnos.add(r.getString("billno")));
        assertEquals(Set.of("C", "D"), billnos);
    }
}
