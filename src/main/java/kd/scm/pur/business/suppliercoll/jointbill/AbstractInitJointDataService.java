/*
 * Base class for services that set up supplier-collaboration bills from lists of bill IDs. A
 * caller first passes an ID map keyed by bill type, plus a batch size, to initExecuteParam.
 * processInitData then reads each type's IDs from that shared map and hands them to the
 * five-argument executeInitData hook, which subclasses override. It records a sync log whether the
 * hook succeeds or throws. getCurrIds lets subclasses cut an ID list into batch-sized pages.
 */
package kd.scm.pur.business.suppliercoll.jointbill;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.pur.business.suppliercoll.PurSupplierCollInitiateHelper;

/**
 * @Description 协同单据初始化服务抽象类
 */
abstract class AbstractInitJointDataService implements InitJointDataService {

    /**
     * 操作日志
     */
    protected final static Log log = LogFactory.getLog(AbstractInitJointDataService.class);

    /**
     * 数据切割批次大小
     */
    protected int batchSize;

    /**
     * 执行初始化数据参数
     */
    protected final Map<String, Collection<String>> executeBillMap = new HashMap<>(16 * 64);


    /**
     * 查询底表数据并处理
     */
    @Override
    public Map<String, Map<String, String>> processQueryData() {
        return null;
    }

    /**
     * 执行数据初始化
     */
    @Override
    public final void processInitData() {
        // The trace ID is read before the try, so the log for a success and the log for a failure
        // carry the same ID.
        String traceId = RequestContext.get().getTraceId();
        try {
            // The ArrayList copy throws NullPointerException if the order or order-change key is
            // missing, and the catch below handles it. The other three collections are passed on
            // as stored and are null when their key is missing.
            List<String> orderBillIds = new ArrayList<>(executeBillMap.get(PurSupplierCollInitiateHelper.ORDERBILLIDS));
            List<String> orderChangeBillIds = new ArrayList<>(executeBillMap.get(PurSupplierCollInitiateHelper.ORDERCHANGEBILLIDS));
            Collection<String> acceptBillIds = executeBillMap.get(PurSupplierCollInitiateHelper.ACCEPTBILLIDS);
            Collection<String> receiptBillIds = executeBillMap.get(PurSupplierCollInitiateHelper.RECEIPTBILLIDS);
            Collection<String> imStockBillIds = executeBillMap.get(PurSupplierCollInitiateHelper.INBILLBILLIDS);

            this.executeInitData(orderBillIds,orderChangeBillIds,acceptBillIds,receiptBillIds,imStockBillIds);
            // 记录同步信息
            this.storeInitiateSyncLog(traceId, "");
        } catch (RuntimeException e) {
            // The sync log is stored even after a failure, with the error as its error message,
            // and the exception is logged at warn level and rethrown.
            this.storeInitiateSyncLog(traceId, e.toString());
            if (log.isWarnEnabled()) {
                log.warn(e);
            }
            throw e;
        }
    }

    /**
     * 初始化执行参数
     * @param executeBillMap
     * @param batchSize
     */
    public final void initExecuteParam(Map<String,Collection<String>> executeBillMap, Integer batchSize){
        // putAll merges into the one final map, so keys from an earlier call stay unless a new key
        // overwrites them.
        this.executeBillMap.putAll(executeBillMap);
        // Unboxing makes a null batchSize throw NullPointerException.
        this.batchSize = batchSize;
    }

    /**
     * 执行数据初始化
     *
     * @param receiptBillIdsParam 发票单据IDS
     * @param inBillBillIdsParam 入库单单据IDS
     */
    protected void executeInitData(Collection<String> orderBillIdsParam,Collection<String> orderChangeBillIdsParam,Collection<String> receiptBillIdsParam,Collection<String> inBillBillIdsParam) {
                // Passes an empty acceptance list, so bill sets without acceptance bills reuse the
                // five-argument hook.
                this.executeInitData(orderBillIdsParam,orderChangeBillIdsParam,new ArrayList<>(),receiptBillIdsParam,inBillBillIdsParam);
    }


    /**
     * 执行数据初始化
     *
     * @param acceptBillIdsParam 验收单单据IDS
     * @param receiptBillIdsParam 发票单据IDS
     * @param inBillBillIdsParam 入库单单据IDS
     */
    protected void executeInitData(Collection<String> orderBillIdsParam,Collection<String> orderChangeBillIdsParam,Collection<String> acceptBillIdsParam,Collection<String> receiptBillIdsParam,Collection<String> inBillBillIdsParam) {
    }



    /**
     * 记录数据同步日志
     */
    protected void storeInitiateSyncLog(String traceId, String errorMessage) {
        // The success and valid messages are stored as empty strings here; the error message is
        // empty after a successful run.
        Map<String, String> configMap = new HashMap<>(16);
        // The batch size goes into the config JSON as a string, and the whole executeBillMap is
        // serialized as the bill-data argument.
        configMap.put(PurSupplierCollInitiateHelper.BATCHSIZE, String.valueOf(this.batchSize));
        Map<String, String> resultMap = new HashMap<>(16);
        resultMap.put("successMessage", "");
        resultMap.put("validMessage", "");
        resultMap.put("errorMessage", errorMessage);
        PurSupplierCollInitiateHelper.storeInitiateSyncLog(traceId,
                SerializationUtils.toJsonString(configMap),
                SerializationUtils.toJsonString(executeBillMap),
                SerializationUtils.toJsonString(resultMap));
    }

    /**
     * 根据批次大小截取当前处理ids
     */
    protected final  List<String> getCurrIds(List<String> pkIds, int batchSize, int seq) {
        List<String> ids = new ArrayList<>();
        // For example, with batchSize 100 and seq 2, begin is 200 and end is 300. With 250 IDs
        // this returns indexes 200–249, which is 50 items. A seq past the end, or a batchSize of
        // 0, gives an empty list.
        int begin = seq * batchSize;
        int end = begin + batchSize;
        for (int i = begin; i < end && i < pkIds.size(); i++) {
            ids.add(pkIds.get(i));
        }
        return ids;
    }
}
