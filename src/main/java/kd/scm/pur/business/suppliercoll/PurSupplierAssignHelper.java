/*
 * Switches suppliers in and out of supplier collaboration while keeping two things in step: the
 * pur_suppliercollinfo collaboration record and the issuppcolla flag on the bd_supplier master.
 * updateSupplierColl updates existing records and master flags, and creates records only for
 * suppliers that have none and are being enabled. insertSupplierColl and insertSupplierCollByEvent
 * build new records from master data through assemblePurSupplierCollInfo and save them through
 * savePurSupplierCollInfo, which fills the result map. Each public entry point throws a
 * KDException when given no suppliers, and the user from getCurrentUserId is stamped as modifier
 * or creator.
 */
package kd.scm.pur.business.suppliercoll;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.store.SRMStoreDataTraceHelper;

/**
 * 批量修改供应商是否为供应商协同.
 */
final class PurSupplierAssignHelper {

    private static final Log log = LogFactory.getLog(PurSupplierAssignHelper.class);

    PurSupplierAssignHelper() {
    }

    /**
     * 修改供应商协同信息.
     *
     * @param supplierUpdateInfoMap
     *            供应商当前修改状态<供应商主键，修改后状态>
     * @param customParamMap
     *            自定义参数
     * @return 供应商修改结果 <supplierId,修改结果>
     */
    Map<Long, Boolean> updateSupplierColl(final Map<Long, Boolean> supplierUpdateInfoMap,
        Map<String, String> customParamMap) {
        PurSupplierAssignHelper purSupplierAssignHelper = new PurSupplierAssignHelper();
        // A null or empty map goes to the else branch and throws; customParamMap must not be null,
        // since it is read without a check.
        if (supplierUpdateInfoMap != null && !supplierUpdateInfoMap.isEmpty()) {
            if (log.isInfoEnabled()) {
                log.info("PurSupplierAssignHelper#query#supplierUpdateInfoMap:{},customParamMap:{}",
                    SerializationUtils.toJsonString(supplierUpdateInfoMap), SerializationUtils.toJsonString(customParamMap));
            }

            // 所有需要处理的供应商单据
            Set<Long> allSupplierIds = new HashSet<>(supplierUpdateInfoMap.keySet());

            Map<Long, Boolean> resultMap = new HashMap<>(64);
            // 根据供应商主键查询供应商协同档案
            QFilter qFilter = new QFilter("supplier.id", QCP.in, allSupplierIds);
            // 与当前管理组织匹配，暂时未单独提供管理组织指定
            String mainOrgId = customParamMap.get("mainOrgId");
            // mainOrgId only narrows the collaboration-record query to that use organization; the
            // supplier master query below is not narrowed. A non-numeric value makes
            // Long.parseLong throw NumberFormatException.
            if (mainOrgId != null) {
                qFilter.and(new QFilter("useorg.id", QCP.equals, Long.parseLong(mainOrgId)));
            }
            String property = "id,supplier,issuppliercoll,modifytime,modifier,enabletime,disabletime";
            DynamicObject[] supplierColls = BusinessDataServiceHelper.load("pur_suppliercollinfo", property, new QFilter[] {qFilter});

            // 也加载供应商数据，同步更新，供应商协同状态
            DynamicObject[] suppliers = BusinessDataServiceHelper.load("bd_supplier",
                "id,issuppcolla,modifier,modifytime", new QFilter[] {new QFilter("id", QCP.in, allSupplierIds) });

            Long currentUserId = getCurrentUserId();
            Collection<Long> insertSupplierIds = new HashSet<>(1024);
            // With no record found, every requested supplier becomes an insert candidate; the
            // difference step below reaches the same set.
            if (supplierColls.length == 0) {
                insertSupplierIds.addAll(allSupplierIds);
            }

            Collection<DynamicObject> updateDataColl = new ArrayList<>(1024);

            // Collects the suppliers that already have a record, so the rest can be found by
            // difference.
            Set<Long> updateSupplierIds = new HashSet<>(16);
            for (DynamicObject supplier : supplierColls) {
                Date now = TimeServiceHelper.now();
                // 供应商主键
                Long supplierId = supplier.getLong("supplier.id");
                updateSupplierIds.add(supplierId);
                // The query filtered on the map's keys, so each record's supplier is a key; a null
                // value for it would fail on unboxing.
                boolean isSupplierColl = supplierUpdateInfoMap.get(supplierId);
                // Enabling stamps enabletime and disabling stamps disabletime; the other timestamp
                // keeps its old value.
                if (isSupplierColl) {
                    supplier.set("enabletime", now);
                } else {
                    supplier.set("disabletime", now);
                }
                // 是否为供应商协同
                supplier.set("issuppliercoll", isSupplierColl);
                supplier.set("modifytime", now);
                supplier.set("modifier", currentUserId);
                updateDataColl.add(supplier);
            }

            // Result entries come only from suppliers whose master row was loaded, so an id
            // without a bd_supplier row gets no entry even if its record was updated.
            for (DynamicObject supplier : suppliers) {
                Date now = TimeServiceHelper.now();
                // 供应商主键
                Long supplierId = supplier.getLong("id");
                // 是否为供应商协同
                supplier.set("issuppcolla", supplierUpdateInfoMap.get(supplierId));
                supplier.set("modifytime", now);
                supplier.set("modifier", currentUserId);
                // Any failure below throws, so a returned map holds every supplier switched.
                resultMap.put(supplierId, Boolean.TRUE);
            }

            // 去除已存在的数据，未关联供应商协同档案，生成关联档案
            if (allSupplierIds.size() > updateSupplierIds.size()) {
                // Example: a request {1=true, 2=false, 3=true} with a record only for 1 leaves
                // candidates {2, 3}. The filter below drops 2, so only 3 gets a new record. This
                // changes allSupplierIds, which is not read afterwards.
                allSupplierIds.removeAll(updateSupplierIds);
                insertSupplierIds.addAll(allSupplierIds);
            }

            // 修改现有档案信息
            if (!updateDataColl.isEmpty()) {
                // Existing records are saved first, then new records are created, then master
                // flags are saved.
                SRMStoreDataTraceHelper.updateStoreData(updateDataColl.toArray(new DynamicObject[0]));
            }

            // 采购新增档案: only for suppliers to be enabled; one to be disabled needs no record.
            insertSupplierIds.removeIf(supplierId -> !Boolean.TRUE.equals(supplierUpdateInfoMap.get(supplierId)));
            if (!insertSupplierIds.isEmpty()) {
                // Its returned map is not merged, because those suppliers already hold TRUE in
                // resultMap when their master row was loaded. It also writes issuppcolla on their
                // masters, and the later master save writes the same true value from the objects
                // loaded above.
                purSupplierAssignHelper.insertSupplierColl(insertSupplierIds, customParamMap);
            }

            // 修改供应商状态
            if (suppliers.length > 0) {
                SRMStoreDataTraceHelper.updateStoreData(suppliers);
            }
            return resultMap;
        } else {
            throw new KDException(new ErrorCode("",
                ResManager.loadKDString("参数:supplierUpdateInfoMap不允许为空，请检查入参。",
                    "PurSupplierAssignHelper_0", "scm-pur-business")));
        }
    }

    /**
     * 新增供应商协同信息.
     *
     * @param supplierIds
     *            供应商主键集合
     * @return 供应商修改结果 <supplierId,修改结果>
     */
    public Map<Long, Boolean> insertSupplierCollByEvent(final Collection<Long> supplierIds, Map<String, String> customParamMap) {
        // Unlike insertSupplierColl, only suppliers whose master already has issuppcolla set are
        // loaded, and the masters are not changed. Requested ids not so flagged get no result
        // entry.
        if (supplierIds != null && !supplierIds.isEmpty()) {
            if (log.isInfoEnabled()) {
                log.info("PurSupplierAssignHelper#query#supplierUpdateInfoMap:{},supplierIds:{}",
                    SerializationUtils.toJsonString(supplierIds), SerializationUtils.toJsonString(customParamMap));
            }
            QFilter qFilter1 = new QFilter("id", QCP.in, supplierIds);
            qFilter1.and("issuppcolla", QCP.equals, "1");
            DynamicObject[] supplierDataColl = BusinessDataServiceHelper.load("bd_supplier",
                    "id,number,name,createorg,useorg,issuppcolla", new QFilter[]{qFilter1});
            Map<Long, Boolean> resultMap = new HashMap<>(64);
            Long currentUserId = getCurrentUserId();
            // processSource is copied into each new record as given, null included.
            String processSource = customParamMap.get(PurSupplierCollInitiateHelper.PROCESSSOURCE);
            Collection<DynamicObject> saveDataColl = new ArrayList<>(1024);
            // 处理数据
            for (DynamicObject supplier : supplierDataColl) {
                assemblePurSupplierCollInfo(saveDataColl, currentUserId, processSource, supplier);
            }
            savePurSupplierCollInfo(resultMap, saveDataColl);
            return resultMap;
        } else {
            throw new KDException(new ErrorCode("",
                    ResManager.loadKDString("参数:supplierUpdateInfoMap不允许为空，请检查入参。",
                            "PurSupplierAssignHelper_0", "scm-pur-business")));
        }
    }

    /**
     * Builds one unsaved collaboration record from a supplier master and adds it to saveDataColl,
     * stamping enabletime, createtime and modifytime with one shared now.
     */
    private void assemblePurSupplierCollInfo(final Collection<DynamicObject> saveDataColl,
            final Long currentUserId, final String processSource,
            final DynamicObject supplier) {
        // 组装数据
        Long supplierId = supplier.getLong("id");
        Date now = TimeServiceHelper.now();
        DynamicObject supplierCollData = BusinessDataServiceHelper.newDynamicObject("pur_suppliercollinfo");
        supplierCollData.set("number", supplier.getString("number"));
        supplierCollData.set("name", supplier.getString("name"));
        supplierCollData.set("supplier", supplierId);
        DynamicObject createorg = supplier.getDynamicObject("createorg");
        // Organizations are set only when createorg is present, and useorg falls back to
        // createorg. A supplier with createorg 100 and no useorg gets 100 for both.
        if (createorg != null) {
            supplierCollData.set("createorg", createorg.getLong("id"));
            DynamicObject useorg = supplier.getDynamicObject("useorg");
            if (useorg != null) {
                supplierCollData.set("useorg", useorg.getLong("id"));
            } else {
                supplierCollData.set("useorg", createorg.getLong("id"));
            }
        }
        supplierCollData.set("issuppliercoll", Boolean.TRUE);
        supplierCollData.set("processsource", processSource);
        supplierCollData.set("enabletime", now);

        supplierCollData.set("creator", currentUserId);
        supplierCollData.set("createtime", now);
        supplierCollData.set("modifytime", now);
        supplierCollData.set("modifier", currentUserId);

        saveDataColl.add(supplierCollData);
    }

    /**
     * Throws if the save fails or reports no saved key. Otherwise the supplier of each saved record
     * is mapped to TRUE.
     */
    private void savePurSupplierCollInfo(Map<Long, Boolean> resultMap, Collection<DynamicObject> saveDataColl) {
        // An empty collection saves nothing and leaves resultMap unchanged.
        if (!saveDataColl.isEmpty()) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
            OperationResult operationResult = SaveServiceHelper.saveOperate("save", "pur_suppliercollinfo",
                    saveDataColl.toArray(new DynamicObject[0]), operateOption);
            // A result reporting success but no saved key is treated as a failure; the error
            // messages are joined without separators.
            if (!operationResult.isSuccess() || operationResult.getSuccessPkIds().size() <= 0) {
                StringBuilder message = new StringBuilder();
                operationResult.getAllErrorOrValidateInfo().forEach(row -> message.append(row.getMessage()));
                throw new KDBizException(new ErrorCode("",message.toString()));
            }

            // The keys are the supplier ids of the new pur_suppliercollinfo objects that the save
            // reports as saved.
            for (DynamicObject supplierCollData : saveDataColl) {
                if (operationResult.getSuccessPkIds().contains(supplierCollData.getPkValue())) {
                    resultMap.put(supplierCollData.getLong("supplier.id"), Boolean.TRUE);
                }
            }
        }
    }

    /**
     * 新增供应商协同信息.
     *
     * @param supplierIds
     *            供应商主键集合
     * @return 供应商修改结果 <supplierId,修改结果>
     */
    public Map<Long, Boolean> insertSupplierColl(final Collection<Long> supplierIds,
        Map<String, String> customParamMap) {
        if (supplierIds != null && !supplierIds.isEmpty()) {
            if (log.isInfoEnabled()) {
                log.info("PurSupplierAssignHelper#query#supplierUpdateInfoMap:{},supplierIds:{}",
                    SerializationUtils.toJsonString(supplierIds), SerializationUtils.toJsonString(customParamMap));
            }
            // All requested suppliers are loaded whatever their current flag.
            DynamicObject[] supplierDataColl = BusinessDataServiceHelper.load("bd_supplier",
                    "id,number,name,createorg,useorg,issuppcolla",
                new QFilter[] {new QFilter("id", QCP.in, supplierIds)});
            Map<Long, Boolean> resultMap = new HashMap<>(64);
            Long currentUserId = getCurrentUserId();
            String processSource = customParamMap.get(PurSupplierCollInitiateHelper.PROCESSSOURCE);
            Collection<DynamicObject> saveDataColl = new ArrayList<>(1024);
            // 处理数据
            for (DynamicObject supplier : supplierDataColl) {
                assemblePurSupplierCollInfo(saveDataColl, currentUserId, processSource, supplier);
                // Master flags are set to true and saved before the records are saved.
                supplier.set("issuppcolla", Boolean.TRUE);
            }
            // 修改供应商状态
            SRMStoreDataTraceHelper.updateStoreData(supplierDataColl);
            savePurSupplierCollInfo(resultMap, saveDataColl);
            return resultMap;
        } else {
            throw new KDException(new ErrorCode("",
                    ResManager.loadKDString("参数:supplierUpdateInfoMap不允许为空，请检查入参。",
                            "PurSupplierAssignHelper_0", "scm-pur-business")));
        }
    }

    private Long getCurrentUserId() {
        // Falls back to user id 1 when reading the request context throws; the warning is only
        // logged when info logging is enabled.
        Long currentUserId = 1L;
        try {
            currentUserId = RequestContext.get().getCurrUserId();
        } catch (RuntimeException runtimeException) {
            if (log.isInfoEnabled()) {
                log.warn(runtimeException);
            }
        }
        return currentUserId;
    }
}
