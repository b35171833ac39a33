/*
 * Serves as the shared entry point for supplier collaboration setup. It holds the key names for
 * init parameters and a fixed pool of eight worker threads named pur-suppliercoll-init. It also
 * writes the init sync log. The remaining static methods are pass-throughs: each call builds a
 * fresh PurSupplierAssignHelper or PurSupplierCollInactiveHelper and returns that helper's result
 * unchanged, so no helper state carries between calls.
 */
package kd.scm.pur.business.suppliercoll;

import java.util.Collection;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * 供应商协同初始化辅助类.
 */
public final class PurSupplierCollInitiateHelper {

    /**
     * These are key names for init parameters; changing a value changes the key that gets looked
     * up, not only the constant.
     */
    public static final String PROCESSSOURCE = "processSource";
    public static final String BATCHSIZE = "batchSize";
    public static final String EXECUTECHANNEL = "executeChannel";
    public static final String EXECUTEBILLSTRING = "executeBillString";
    public static final String ORDERBILLIDS = "orderBillIds";
    public static final String ORDERCHANGEBILLIDS = "orderChangeBillIds";
    public static final String ACCEPTBILLIDS = "acceptBillIds";
    public static final String RECEIPTBILLIDS = "receiptBillIds";
    public static final String INBILLBILLIDS = "inBillBillIds";

    /**
     * 供应商协同初始化工作线程池
     */
    public static final ThreadPool INIT_WORKER_THREAD_POOL = ThreadPools.newFixedThreadPool("pur-suppliercoll-init", 8);

    /**
     * Private, so the class is used only through its static members.
     */
    private PurSupplierCollInitiateHelper() {
    }

    /**
     * 记录初始化同步日志
     */
    public static void storeInitiateSyncLog(String traceId, String config, String billIds, String result) {
        // Each call saves one pur_initiatesynclog record at once. The creator is read from
        // RequestContext.get(), so the calling thread needs a context with a current user; the
        // time comes from TimeServiceHelper.now().
        DynamicObject syncLog = BusinessDataServiceHelper.newDynamicObject("pur_initiatesynclog");
        syncLog.set("traceid", traceId);
        syncLog.set("config", config);
        syncLog.set("billids", billIds);
        syncLog.set("result", result);
        syncLog.set("creator", RequestContext.get().getCurrUserId());
        syncLog.set("createtime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[] {syncLog});
    }

    /**
     * Builds a new assign helper for this call only and hands back its map untouched.
     */
    public static Map<Long, Boolean> updateSupplierColl(Map<Long, Boolean> supplierUpdateInfoMap, Map<String, String> customParamMap) {
        return new PurSupplierAssignHelper().updateSupplierColl(supplierUpdateInfoMap, customParamMap);
    }

    /**
     * Same pattern as above: a new assign helper per call, and the result is returned as is.
     */
    public static Map<Long, Boolean> insertSupplierColl(Collection<Long> supplierIds, Map<String, String> customParamMap) {
        return new PurSupplierAssignHelper().insertSupplierColl(supplierIds, customParamMap);
    }

    public static Map<Long, Boolean> insertSupplierCollByEvent(Collection<Long> supplierIds, Map<String, String> customParamMap) {
        return new PurSupplierAssignHelper().insertSupplierCollByEvent(supplierIds, customParamMap);
    }

    /**
     * A new inactive helper is built per call, so results never depend on an earlier query.
     */
    public static Map<Long, String> querySupplierTryCloseInfo(Collection<Long> supplierIds) {
        return new PurSupplierCollInactiveHelper().querySupplierTryCloseInfo(supplierIds);
    }

    public static Map<Long, String> verifyTryCloseInfo(Long supplierId) {
        return new PurSupplierCollInactiveHelper().verifyTryCloseInfo(supplierId);
    }

    /**
     * The filter is built fresh by a new inactive helper each time it is asked for.
     */
    public static QFilter getMustInactiveQFilter() {
        return new PurSupplierCollInactiveHelper().getMustInactiveQFilter();
    }
}
