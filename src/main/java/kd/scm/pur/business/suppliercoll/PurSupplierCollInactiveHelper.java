/*
 * Checks, per supplier, whether open business documents still link it to purchase-order entries.
 * verifyTryCloseInfo queries a chain of document types, stopping at the first with a hit, and then
 * confirms that hit against purchase orders. querySupplierTryCloseInfo runs the check for a set of
 * suppliers, on the shared worker pool when there are more than 50. Results map a supplier id to
 * one purchase-order entry id, and a supplier absent from the map had no hit.
 */
package kd.scm.pur.business.suppliercoll;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 供应商协同状态切换辅助类.
 */
final class PurSupplierCollInactiveHelper {

    /**
     * Up to 50 suppliers are checked one by one on the calling thread; 51 or more go to the pool.
     */
    private static final int MINASYNSIZE = 50;
    private static final Log log = LogFactory.getLog(PurSupplierCollInactiveHelper.class);

    public Map<Long, String> querySupplierTryCloseInfo(Collection<Long> supplierIds) {
        Map<Long, String> verifySupplierCollMap = new HashMap<>(supplierIds.size());

        // 供应商数量较多时并发校验
        if (supplierIds.size() > MINASYNSIZE) {
            // 先并发查询数据
            Map<Long, Future<Map<Long, String>>> resultMap = new HashMap<>(supplierIds.size());
            // One task per supplier, submitted with the caller's RequestContext.
            for (Long supplier : supplierIds) {
                Future<Map<Long, String>> future =
                        PurSupplierCollInitiateHelper.INIT_WORKER_THREAD_POOL.submit(new Callable<Map<Long, String>>() {
                            @Override
                            public Map<Long, String> call() throws Exception {
                                return verifyTryCloseInfo(supplier);
                            }
                        }, RequestContext.get());
                resultMap.put(supplier, future);
            }
            StringBuilder exceptionMessage = new StringBuilder();
            // Every future is awaited. A failure is collected instead of ending the loop, and an
            // interrupt restores the thread's interrupt flag.
            for (Map.Entry<Long, Future<Map<Long, String>>> entry : resultMap.entrySet()) {
                try {
                    verifySupplierCollMap.putAll(entry.getValue().get());
                } catch (InterruptedException | ExecutionException e) {
                    if (e instanceof InterruptedException) {
                        Thread.currentThread().interrupt();
                    }
                    exceptionMessage.append(e.getMessage());
                }
            }
            if (log.isWarnEnabled()) {
                log.warn("exceptionMessage:{}", exceptionMessage);
            }
            // A failed check fails the call, as it does when the checks run one by one.
            if (exceptionMessage.length() > 0) {
                throw new KDBizException(exceptionMessage.toString());
            }
        } else {
            for (Long supplier : supplierIds) {
                verifySupplierCollMap.putAll(verifyTryCloseInfo(supplier));
            }
        }
        return verifySupplierCollMap;
    }

    public Map<Long, String> verifyTryCloseInfo(Long supplierId) {
        Map<Long, String> verifySupplierCollMap = new HashMap<>(16);
        // Each query uses a copy of this filter, so its added conditions stay local; the base
        // filter itself only gains the poentryid conditions below.
        QFilter commonQFilter = new QFilter("supplier.id", QCP.equals, supplierId);
        verifySupplierCollMap.putAll(innerQuery("pur_invoice", "id,supplier,entryentity1.poentryid1 poentryid",
                commonQFilter.copy().and(
                        new QFilter("cfmstatus", QCP.equals, "A"))));
        // Each later query runs only while nothing has been found, so the first document type with
        // a hit wins.
        if (verifySupplierCollMap.isEmpty()) {
            verifySupplierCollMap.putAll(innerQuery("pur_check", "id,supplier,materialentry.poentryid poentryid",
                    commonQFilter.copy().and(new QFilter("invstatus", QCP.equals, "A"))
                            .and(new QFilter("cfmstatus", QCP.equals, "A"))));
        }

        // Added after the invoice and check queries, so only the later queries require a non-empty
        // materialentry.poentryid.
        commonQFilter.and(new QFilter("materialentry.poentryid", QCP.not_equals, ""));
        // 排货
        if (verifySupplierCollMap.isEmpty()) {
            verifySupplierCollMap.putAll(innerQuery("pur_deliveryschedule",
                    "id,supplier,materialentry.poentryid poentryid",
                    commonQFilter.copy().and(new QFilter("materialentry.entrystatus", QCP.equals, "A"))
                            .and(QFilter.of("materialentry.basicqty > materialentry.sumoutstockbaseqty "))));
        }

        // 验收申请单
        if (verifySupplierCollMap.isEmpty()) {
            verifySupplierCollMap.putAll(innerQuery("pur_accept_apply",
                    "id,supplier,materialentry.poentryid poentryid",
                    commonQFilter.copy().and(new QFilter("cfmstatus", QCP.equals, "A"))));
        }

        // 校验采购订单
        if (verifySupplierCollMap.isEmpty()) {
            // With no hit so far, any purchase-order row of the supplier with an entry id counts,
            // with no status condition.
            verifySupplierCollMap.putAll(innerQuery("pur_order", "id,supplier,materialentry.poentryid poentryid",
                    commonQFilter));
        } else {
            // A hit is kept only if a purchase order has an entry whose id is among the found
            // values. For example, a hit {7="123"} is cleared when supplier 7 has no order entry
            // 123.
            commonQFilter.and(new QFilter("materialentry.poentryid", QCP.in, verifySupplierCollMap.values()));
            Map<Long, String> orderCheckMap = innerQuery("pur_order",
                    "id,supplier,materialentry.poentryid poentryid",
                    commonQFilter);
            if (orderCheckMap.isEmpty()) {
                verifySupplierCollMap.clear();
            }
        }

        return verifySupplierCollMap;
    }

    /**
     * The query is ordered by id and limited to one row, so the map holds at most one entry: the
     * supplier id and that row's poentryid.
     */
    private Map<Long, String> innerQuery(String entityNumber, String selectFieldString, QFilter qFilter) {
        // 校验是否存在
        Map<Long, String> verifySupplierCollMap = new HashMap<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("", entityNumber, selectFieldString,
                new QFilter[] {qFilter}, "id", 1)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                verifySupplierCollMap.put(row.getLong("supplier"), row.getString("poentryid"));
            }
        }
        return verifySupplierCollMap;
    }

    /**
     * Filter on billstatus C or D, built fresh on each call.
     */
    public QFilter getMustInactiveQFilter() {
        return new QFilter("billstatus", QCP.in, new String[] {"C", "D"});
    }
}
