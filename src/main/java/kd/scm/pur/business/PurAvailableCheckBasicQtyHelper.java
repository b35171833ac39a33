/*
 * Computes how much quantity on check bill entries and accounting detail rows is still available
 * for matching. Rows are grouped by source bill type, with purchase in-stock rows of an Om
 * business type regrouped as "im_mdc_omcmplinbill". Each group goes through assembleFullMatchQty
 * to PurStockAvailableMatchBasicQtyHelper for its unverified quantities.
 * assembleMatchAvailableBasicQty subtracts invoiced amounts from these per check entry.
 * assembleDetailmatchQty and modifyDetailmatchQty write the unverified quantity back onto detail
 * rows and refresh their unmatched tax amount.
 */
package kd.scm.pur.business;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.checkmapping.PurCheckMappingUtils;
import kd.scm.common.util.BussinessTypeUtils;
import kd.scm.common.util.CheckUtils;
import kd.scm.common.util.CommonUtil;
import kd.scm.sccore.business.CheckAvailableBasicQtyHelper;

public final class PurAvailableCheckBasicQtyHelper {
    /**日志工具  */
    private static final Log log = LogFactory.getLog(PurAvailableCheckBasicQtyHelper.class);

    /**
     * <p> 封装勾对可用基本数量
     * @param checkEntryIds 勾对单分录id
     * @param customParamMap 自定义参数Key-Value
     * @return Map<Long, Map<String, BigDecimal>> 勾对单分录id->Map<key-value>--可勾对基本数量、可勾对数量，值可为负数
     */
    public static Map<Long, Map<String, BigDecimal>> assembleMatchAvailableBasicQty(Collection<Long> checkEntryIds, Map<String, String> customParamMap) {
        // 1.查询单据数据
        List<DynamicObject> queryStockData = PurStockAvailableMatchBasicQtyHelper.queryData("pur_check",
                new QFilter("materialentry.id", "in", checkEntryIds),
                "materialentry.id entryid,materialentry.businesstype_in.number businesstype,materialentry.material material,materialentry.unit unit,materialentry.basicunit basicunit,materialentry.qty qty,materialentry.basicqty basicqty,materialentry.linetype.controlcriterion controlcriterion,materialentry.inqty inqty,materialentry.unmatchqty unmatchqty,materialentry.srcentryid srcentryid,materialentry.suminvqty suminvqty,materialentry.srcbilltype srcbilltype", "");
        // 2.源单分录id
        Map<String, Collection<Long>> checkData = new HashMap<>(1024);
        // Material and unit ids are gathered during grouping so that each is loaded once from the
        // cache below.
        Collection<Long> materialIds = new HashSet<>(1024);
        Collection<Long> unitIds = new HashSet<>(1024);
        for (DynamicObject bill : queryStockData) {
            materialIds.add(bill.getLong("material"));
            unitIds.add(bill.getLong("unit"));
            unitIds.add(bill.getLong("basicunit"));
            String srcBillType = bill.getString("srcbilltype");
            String businesstype = bill.getString("businesstype");
            // A purchase in-stock source with an Om business type is grouped as
            // "im_mdc_omcmplinbill", so its quantities come from that entity instead.
            if (CheckUtils.isPurInstock(srcBillType) && BussinessTypeUtils.isOmBussinessType(businesstype)) {
                srcBillType = "im_mdc_omcmplinbill";
            }
            Collection<Long> stepSrcEntryIds = checkData.get(srcBillType);
            if (stepSrcEntryIds == null) {
                stepSrcEntryIds = new HashSet<>(1024);
            }
            String srcEntryId = bill.getString("srcentryid");
            // Long.parseLong throws NumberFormatException for a null or non-numeric srcentryid,
            // which aborts the whole call.
            stepSrcEntryIds.add(Long.parseLong(srcEntryId));
            checkData.put(srcBillType, stepSrcEntryIds);
        }

        // 2.获取每个分录可用数量--勾对关联数量
        Map<Long, Map<String, BigDecimal>> checkAvailableDataMap = new HashMap<>(1024);
        Map<String, Map<String, BigDecimal>> matchAvailableBasicQty = new HashMap<>(1024);
        // Passing customParamMap lets assembleFullMatchQty overwrite its "srcbilltype" key, so the
        // caller's map is changed.
        matchAvailableBasicQty.putAll(assembleFullMatchQty(checkData, customParamMap));
        // 3.整合结果
        Map<Object, DynamicObject> materialCaches = BusinessDataServiceHelper.loadFromCache(materialIds.toArray(), "bd_material");
        Map<Object, DynamicObject> measureunitsCache = BusinessDataServiceHelper.loadFromCache(unitIds.toArray(),
                "bd_measureunits");
        Map<String, BigDecimal> stepBasicQty = null;
        Map<String, BigDecimal> rowMap = null;
        // Reassigned in both branches on every pass, so no value carries over from one row to the
        // next.
        BigDecimal suminvBasicQty = BigDecimal.ZERO;
        for (DynamicObject bill : queryStockData) {
            String srcEntryId = bill.getString("srcentryid");
            Long entryId = bill.getLong("entryid");
            BigDecimal qty = bill.getBigDecimal("qty");     // 勾对单当前行数量
            BigDecimal suminvqty = bill.getBigDecimal("suminvqty");
            BigDecimal basicQty = bill.getBigDecimal("basicqty");   
            Object material = bill.get("material");
            Object unit = bill.get("unit");
            Object basicunit = bill.get("basicunit");

            stepBasicQty = matchAvailableBasicQty.get(srcEntryId); // 源单可勾对数量
            BigDecimal availableQty = BigDecimal.ZERO;
            BigDecimal availableBasicQty = BigDecimal.ZERO;
            // 单位与基本单位相同时无需换算
            if (unit.equals(basicunit)) {
                suminvBasicQty = suminvqty;
            } else {
                // Example: a suminvqty of 4 whose conversion gives 8 basic units yields
                // suminvBasicQty 8; a null or zero result falls back to 4.
                suminvBasicQty = CommonUtil.getDesQtyConv(materialCaches.get(material), measureunitsCache.get(unit),
                        suminvqty, measureunitsCache.get(basicunit));
                if (suminvBasicQty == null || suminvBasicQty.compareTo(BigDecimal.ZERO) == 0) { // 基本数量为0，默认基本数量与数量一致
                    suminvBasicQty = suminvqty;
                }
            }
            // With source data, available equals unverified minus invoiced: unverifyqty 10 and
            // suminvqty 4 give qty 6, and unverifybaseqty 20 minus 8 gives basicqty 12; results
            // may be negative.
            if (stepBasicQty != null) {
                BigDecimal unverifyqty = stepBasicQty.get("unverifyqty");
                BigDecimal unverifybaseqty = stepBasicQty.get("unverifybaseqty");
                // 勾对关联数量
                availableQty = unverifyqty.subtract(suminvqty);
                availableBasicQty = unverifybaseqty.subtract(suminvBasicQty);
            } else {   // 未找到源单数据,使用勾对数量
                // 勾对关联数量
                availableQty = qty.subtract(suminvqty);
                availableBasicQty = basicQty.subtract(suminvBasicQty);
            }
            // Each check entry id gets its own two-key map, so a duplicate entry id from the query
            // keeps only the last row.
            rowMap = new HashMap<>(2);
            rowMap.put("basicqty", availableBasicQty);
            rowMap.put("qty", availableQty);
            checkAvailableDataMap.put(entryId, rowMap);
        }

        // The debug check avoids serializing the result when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug("PurAvailableStockBasicQtyService#getOrderStockBasicQty#orderAvailableDataMap:{}", SerializationUtils.toJsonString(checkAvailableDataMap));
        }

        return checkAvailableDataMap;
    }

    /**
     * 根据明细回写可勾对数量
     * @param purDetailList 会计核算明细list
     */
    public static void assembleDetailmatchQty(Collection<DynamicObject> purDetailList) {
        // Here each row's own "entryid" serves as the source entry id, keyed under its source bill
        // type.
        Map<String, Collection<Long>> checkData = new HashMap<>(1024);
        // 查询委外业务类型id
        List<Long> pmOmBussnissTypeIds = BussinessTypeUtils.getOmBussnissTypeIds();
        for (DynamicObject row : purDetailList) {
            String srcBillType = row.getString("srcbilltype");
            String srcEntryId = row.getString("entryid");
            Long businesstypeId = row.getLong("businesstype_in");
            // The Om test matches the row's businesstype_in id against the id list from
            // BussinessTypeUtils, not a number test as in the check-entry path.
            if (CheckUtils.isPurInstock(srcBillType) && pmOmBussnissTypeIds.contains(businesstypeId)) {
                srcBillType = "im_mdc_omcmplinbill";
            }
            Collection<Long> stepSrcEntryIds = checkData.get(srcBillType);
            if (stepSrcEntryIds == null) {
                stepSrcEntryIds = new HashSet<>(1024);
            }
            stepSrcEntryIds.add(Long.parseLong(srcEntryId));
            checkData.put(srcBillType, stepSrcEntryIds);
        }
        Map<String, BigDecimal> matchAvailableBasicQty = new HashMap<>(1024);
        Map<String, String> customParamMap = new HashMap<>(8);
        // Only an empty detail list leaves checkData empty, and then the query is skipped.
        if (!checkData.isEmpty()) {
            matchAvailableBasicQty.putAll(assembleAvailableMatchQty(checkData, customParamMap));
        }

        BigDecimal availableMatchQty = null;
        for (DynamicObject row : purDetailList) {
            BigDecimal unmatchqty = row.getBigDecimal("unmatchqty");
            String srcEntryId = row.getString("entryid");
            // A missing key falls back to the row's current unmatchqty; a key mapped to null
            // returns null, and the null check then leaves the field unchanged.
            availableMatchQty = matchAvailableBasicQty.getOrDefault(srcEntryId, unmatchqty);
            if (availableMatchQty != null) {
                row.set("unmatchqty", availableMatchQty);
            }
            // The unmatched tax amount field is refreshed for every row, changed or not, with an
            // empty field suffix.
            PurCheckMappingUtils.assembleDetailUnmatchtaxamount(row, "unmatchtaxamount", "");
        }
    }

    /**
     * 委托 CheckAvailableBasicQtyHelper 处理明细的业务方向
     * @param purDetailList 会计核算明细list
     */
    public static void assembleDetailBusinessDirect(Collection<DynamicObject> purDetailList) {
        CheckAvailableBasicQtyHelper.assembleDetailBusinessDirect(purDetailList);

    }

    /**
     * 根据明细回写后缀为3的字段上的可勾对数量
     * @param purDetailList 会计核算明细list
     */
    public static void modifyDetailmatchQty(Collection<DynamicObject> purDetailList) {
        Map<String, Collection<Long>> checkData = new HashMap<>(1024);
        List<Long> pmOmBussnissTypeIds = BussinessTypeUtils.getOmBussnissTypeIds();
        for (DynamicObject row : purDetailList) {
            String srcBillType = row.getString("srcbilltype3");
            String srcEntryId = row.getString("entryid3");
            // businesstype_in3 holds a DynamicObject; null or an Integer 0 leaves the id at 0
            // before the Om test.
            Object businesstypeObj = row.get("businesstype_in3");
            long businesstypeId = 0;
            if (businesstypeObj != null && !businesstypeObj.equals(0)) {
                businesstypeId = ((DynamicObject)businesstypeObj).getLong("id");
            }
            if (CheckUtils.isPurInstock(srcBillType) && pmOmBussnissTypeIds.contains(businesstypeId)) {
                srcBillType = "im_mdc_omcmplinbill";
            }
            Collection<Long> stepSrcEntryIds = checkData.get(srcBillType);
            if (stepSrcEntryIds == null) {
                stepSrcEntryIds = new HashSet<>(1024);
            }
            stepSrcEntryIds.add(Long.parseLong(srcEntryId));
            checkData.put(srcBillType, stepSrcEntryIds);
        }
        Map<String, BigDecimal> matchAvailableBasicQty = new HashMap<>(1024);
        Map<String, String> customParamMap = new HashMap<>(8);
        if (!checkData.isEmpty()) {
            matchAvailableBasicQty.putAll(assembleAvailableMatchQty(checkData, customParamMap));
        }

        BigDecimal availableMatchQty = null;
        for (DynamicObject row : purDetailList) {
            String srcEntryId = row.getString("entryid3");
            BigDecimal unmatchqty = row.getBigDecimal("unmatchqty3");
            // Same fallback as the unsuffixed path: absent keys keep unmatchqty3, null values
            // leave it unchanged, and the tax amount is refreshed with suffix "3".
            availableMatchQty = matchAvailableBasicQty.getOrDefault(srcEntryId, unmatchqty);
            if (availableMatchQty != null) {
                row.set("unmatchqty3", availableMatchQty);
            }
            PurCheckMappingUtils.assembleDetailUnmatchtaxamount(row, "unmatchtaxamount3", "3");
        }
    }

    /**
     * <p> 封装勾对可用数量
     * @param checkData 勾对源单类型关联key--->id
     * @param customParamMap 自定义参数
     * @return    Map<String, BigDecimal> 
     *            单据行 id-->可以勾对数量
     */
    public static Map<String, BigDecimal> assembleAvailableMatchQty(Map<String, Collection<Long>> checkData, Map<String, String> customParamMap) {
        // Keeps only "unverifyqty" from each source entry's pair; entries whose inner map is null
        // are dropped, and unverifybaseqty is discarded.
        Map<String, BigDecimal> checkAvailableDataMap = new HashMap<>(1024);
        // 1.获取单据源单行上已填的勾对基本数量，封装可勾对基本数量结果
        Map<String, Map<String, BigDecimal>> fullMatchQtyMap = assembleFullMatchQty(checkData, customParamMap);
        // 2.遍历封装数量结果 Map<源单行Id, Map<可勾对基本数量,可勾对数量>>
        Map<String, BigDecimal> stepBasicQty = null;
        for (Map.Entry<String, Map<String, BigDecimal>> entry : fullMatchQtyMap.entrySet()) {
            String entryKey = entry.getKey();
            stepBasicQty = entry.getValue();
            if (stepBasicQty != null) {
                checkAvailableDataMap.put(entryKey, stepBasicQty.get("unverifyqty"));
            }
        }
        return checkAvailableDataMap;
    }

    /**
     *<p>封装勾对可用数量
     * @param checkData 勾对源单类型关联key--->id
     * @param customParamMap 自定义参数
     * @return Map<String, Map<String, BigDecimal>>
     *         单据分录id -> Map<key-value>--可勾对单据的可勾对基本数量、可勾对数量
     */
    private static Map<String, Map<String, BigDecimal>> assembleFullMatchQty(Map<String, Collection<Long>> checkData, Map<String, String> customParamMap) {
        // Results from every group are merged with putAll, so an entry id returned by two groups
        // keeps the value of whichever group HashMap iteration reaches last.
        Map<String, Map<String, BigDecimal>> checkAvailableDataMap = new HashMap<>(1024);
        // 1.按源单类型分组获取可勾对数量
        String srcBillType = null;
        String entity = null;
        for (Map.Entry<String, Collection<Long>> entry : checkData.entrySet()) {
            String entryNumber = entry.getKey();
            srcBillType = entry.getKey();
            // entity is declared outside the loop, so a group of an unrecognised type would leave
            // the previous group's entity, or null, in customParamMap, though it is not queried.
            if (CheckUtils.isPurInstock(srcBillType)) {
                entity = "im_purinbill";
            } else if (CheckUtils.isPurReciept(srcBillType)) {
                entity = "im_purreceivebill";
            }
            // The Om group, checked last, overrides entity and queries im_mdc_omcmplinbill with
            // entry number "pur_instock"; in-stock rows of an Om business type regrouped by the
            // callers land here.
            if ("im_mdc_omcmplinbill".equals(srcBillType)) {
                entity = "im_mdc_omcmplinbill";
                entryNumber = "pur_instock";
            }
            customParamMap.put("srcbilltype", entity);
            // Only in-stock, receipt and Om groups are queried; other source types contribute
            // nothing, so their rows fall back to their own quantities in the callers.
            if (CheckUtils.isPurInstock(srcBillType) || CheckUtils.isPurReciept(srcBillType) || "im_mdc_omcmplinbill".equals(srcBillType)) {
                checkAvailableDataMap.putAll(PurStockAvailableMatchBasicQtyHelper.assembleMatchAvailableBasicQty(entryNumber, entry.getValue(), customParamMap));
            }
        }
        return checkAvailableDataMap;
    }
}
