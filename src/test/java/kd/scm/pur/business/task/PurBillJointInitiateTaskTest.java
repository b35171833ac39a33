/*
 * Tests PurBillJointInitiateTask.execute. The task reads a batch size, a channel id and a JSON map
 * of bill-id lists from its params, stamps the channel id on the material rows of the listed
 * orders and receipts, and stores one pur_initiatesynclog holding the trace id, config and bill
 * ids. A batch size that cannot be parsed falls back to 100, and a missing channel falls back to
 * the default channel. Failures are recorded in srm_exceptiontrace and rethrown.
 */
package kd.scm.pur.business.task;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.InMemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pur.business.suppliercoll.PurSupplierCollInitiateHelper;

class PurBillJointInitiateTaskTest {

    /**
     * The same context is set as current and passed to execute, so its trace id "trace-task" is
     * expected in the sync log.
     */
    private RequestContext ctx;

    @BeforeEach
    void setUp() {
        InMemoryStore.clear();
        ctx = new RequestContext();
        ctx.setCurrUserId(7L);
        ctx.setTraceId("trace-task");
        RequestContext.set(ctx);
    }

    /**
     * Rows are added with no values, and the id is returned as a String, the form the bill lists
     * and channel param use here.
     */
    private static String save(String entity, Map<String, Object> head, int rows) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        head.forEach(bill::set);
        for (int i = 0; i < rows; i++) {
            bill.getDynamicObjectCollection("materialentry").addNew();
        }
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return String.valueOf(bill.getPkValue());
    }

    /**
     * Collects the distinct channel ids across all rows of the entity. Rows the task never touched
     * read as "0".
     */
    private static Set<String> channels(String entity) {
        Set<String> result = new HashSet<>();
        QueryServiceHelper.query(entity, "materialentry.jointdatachannelid channel", new QFilter[0])
            .forEach(r -> result.add(r.getString("channel")));
        return result;
    }

    /**
     * Fails unless exactly one sync log exists, so a test that calls this also checks that a
     * single run wrote a single log.
     */
    private static DynamicObject syncLog() {
        List<DynamicObject> logs = QueryServiceHelper.query("pur_initiatesynclog", "traceid,config,billids", new QFilter[0]);
        assertEquals(1, logs.size());
        return logs.get(0);
    }

    private static Object logValue(DynamicObject log, String field, String key) {
        // The config and billids fields hold JSON text, so they are parsed back into a Map before
        // a key is read.
        return SerializationUtils.fromJsonString(log.getString(field), Map.class).get(key);
    }

    private void run(Map<String, Object> params) {
        new PurBillJointInitiateTask().execute(ctx, params);
    }

    @Test
    void executeInitialisesBillsInBatchesAndStoresSyncLog() {
        String channel = save("sccore_jointchannel", Map.of("number", "EAS", "systemtype", "EAS"), 0);
        // Three orders with 2, 1 and 1 rows and a batch size of 2, so the ids fall into more than
        // one batch; every listed row must still carry the channel.
        List<String> orders = List.of(save("pur_order", Map.of(), 2), save("pur_order", Map.of(), 1), save("pur_order", Map.of(), 1));
        String inStock = save("pur_instock", Map.of(), 1);
        // This order is not in any list, so its row must keep "0".
        String untouched = save("pur_order", Map.of(), 1);
        Map<String, Object> bills = Map.of(PurSupplierCollInitiateHelper.ORDERBILLIDS, orders,
            PurSupplierCollInitiateHelper.ORDERCHANGEBILLIDS, List.of(),
            PurSupplierCollInitiateHelper.INBILLBILLIDS, List.of(inStock));
        run(Map.of(PurSupplierCollInitiateHelper.BATCHSIZE, "2", PurSupplierCollInitiateHelper.EXECUTECHANNEL, channel,
            PurSupplierCollInitiateHelper.EXECUTEBILLSTRING, SerializationUtils.toJsonString(bills)));

        assertEquals(Set.of(channel), channels("pur_instock"));
        assertEquals(Set.of(channel, "0"), channels("pur_order"));
        assertEquals("0", BusinessDataServiceHelper.loadSingle(Long.valueOf(untouched), "pur_order")
            .getDynamicObjectCollection("materialentry").get(0).getString("jointdatachannelid"));
        DynamicObject log = syncLog();
        assertEquals("trace-task", log.getString("traceid"));
        assertEquals("2", logValue(log, "config", PurSupplierCollInitiateHelper.BATCHSIZE));
        assertEquals(orders, logValue(log, "billids", PurSupplierCollInitiateHelper.ORDERBILLIDS));
    }

    @Test
    void unparsableBatchSizeAndMissingChannelFallBackToDefaults() {
        // A non-default channel is saved first, so the fallback must pick the channel flagged
        // isdefault rather than simply the first one stored.
        save("sccore_jointchannel", Map.of("number", "XK"), 0);
        String defaultChannel = save("sccore_jointchannel", Map.of("number", "EAS", "isdefault", true), 0);
        String order = save("pur_order", Map.of(), 1);
        Map<String, Object> bills = Map.of(PurSupplierCollInitiateHelper.ORDERBILLIDS, List.of(order),
            PurSupplierCollInitiateHelper.ORDERCHANGEBILLIDS, List.of());
        // "ten" cannot be parsed as a number, so the log's config is expected to record the
        // fallback of 100.
        run(Map.of(PurSupplierCollInitiateHelper.BATCHSIZE, "ten",
            PurSupplierCollInitiateHelper.EXECUTEBILLSTRING, SerializationUtils.toJsonString(bills)));

        assertEquals(Set.of(defaultChannel), channels("pur_order"));
        assertEquals("100", logValue(syncLog(), "config", PurSupplierCollInitiateHelper.BATCHSIZE));
    }

    @Test
    void failuresAreStoredAndRethrown() {
        String order = save("pur_order", Map.of(), 1);
        // missing order-change ids: the service fails inside, still stores its sync log, and the task fails
        assertThrows(NullPointerException.class, () -> run(Map.of(PurSupplierCollInitiateHelper.EXECUTECHANNEL, "1",
            PurSupplierCollInitiateHelper.EXECUTEBILLSTRING,
            SerializationUtils.toJsonString(Map.of(PurSupplierCollInitiateHelper.ORDERBILLIDS, List.of(order))))));
        // The failure happens before any row is stamped.
        assertEquals(Set.of("0"), channels("pur_order"));
        syncLog();
        // Exactly one exception trace is stored for the failed run.
        assertEquals(1, QueryServiceHelper.query("srm_exceptiontrace", "id", new QFilter[0]).size());
        // a bill string that is not JSON: stored as a warning and rethrown to the scheduler
        assertThrows(RuntimeException.class, () -> run(Map.of(PurSupplierCollInitiateHelper.EXECUTEBILLSTRING, "{oops")));
        assertTrue(QueryServiceHelper.exists("srm_exceptiontrace", new QFilter[0]));
    }
}
