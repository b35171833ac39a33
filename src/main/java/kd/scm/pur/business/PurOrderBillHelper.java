/*
 * Groups helper operations around supply orders (pur_order) and related bills. It adds scheduled
 * quantities to order entries and builds the SDK extension map for order conversion. It checks
 * whether source entries can be unclosed, scheduled for delivery or shipped out, and auto-confirms
 * unconfirmed orders. It also writes ordered quantities, status and order numbers back to
 * replenishment requisitions (pur_replenishreq) through PurReplenishReqHelper. Each writing method
 * loads bills, changes fields in memory, then saves them with
 * SRMStoreDataTraceHelper.saveStoreData.
 */
package kd.scm.pur.business;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.ConfirmStatusEnum;
import kd.scm.common.helper.transfer.SDKTransferHelper;
import kd.scm.common.helper.transfer.SRMTransferDataHelper;
import kd.scm.common.helper.transfer.entity.TransferInfo;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.pur.business.transfer.CreateOrderSupportDefault;
import kd.scm.pur.common.domain.WriteOffQtyRow;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * 供应订单服务封装类
 *
 */
public final class PurOrderBillHelper {

	private static final Log log = LogFactory.getLog(PurOrderBillHelper.class.getName());

    /**
     * paramMap is keyed by order entry id, and its inner scheduleqty and schedulebaseqty values
     * are deltas added to the stored values. For example, a stored 5 plus a delta of 3 gives 8.
     * Every non-empty inner map needs both keys, because BigDecimal.add(null) throws.
     */
    public static void updateScheduleQty(Map<Long, Map<String, BigDecimal>> paramMap) {
        // Loads whole orders that contain any listed entry. Entries that are not listed are
        // skipped in the loop below.
        DynamicObject[] orders = BusinessDataServiceHelper.load("pur_order",
            "id,billno,materialentry.scheduleqty,materialentry.schedulebaseqty,"
                ,
            new QFilter[] {
                new QFilter("materialentry.id","in", paramMap.keySet())
            }
        );

        for(DynamicObject bill : orders){
            DynamicObjectCollection billDynamicObjectCollection = bill.getDynamicObjectCollection("materialentry");
            // The properties come from the entry type once per bill and are reused for every row.
            DynamicProperty scheduleqty = billDynamicObjectCollection.getDynamicObjectType().getProperty("scheduleqty");
            DynamicProperty schedulebaseqty = billDynamicObjectCollection.getDynamicObjectType().getProperty("schedulebaseqty");
            for(DynamicObject row : billDynamicObjectCollection){
                Long entryId = row.getLong("id");
                Map<String, BigDecimal> dataMap = paramMap.get(entryId);
                if(dataMap == null || dataMap.isEmpty()){
                    continue;
                }
                scheduleqty.setValue(row, ((BigDecimal)scheduleqty.getValue(row)).add(dataMap.get("scheduleqty")));
                schedulebaseqty.setValue(row, ((BigDecimal)schedulebaseqty.getValue(row)).add(dataMap.get("schedulebaseqty")));
            }
        }
        // Saves every loaded order, including ones where no row changed.
        SRMStoreDataTraceHelper.saveStoreData(orders);
    }

    /**
     * 组装转单分录sdk扩展
     * @return sdk扩展处理map
     */
    public static Map<String, String> assembleCreateOrderExtEntryPro(){
        // LinkedHashMap keeps the order in which the SDK helper returns its entries.
        Map<String, String> sdkEntryMap = new LinkedHashMap<>(16);
        TransferInfo transferInfo = SRMTransferDataHelper.getTransferInfo("srmcreateorder");
        Map<String, Object> transferTypeMap = transferInfo.getTransferTypeMap();
        if(!transferTypeMap.isEmpty()){
            // The fallback number and interface are used only when the transfer info leaves those
            // keys out. An empty transfer type map returns an empty result.
            String number = (String) transferTypeMap.getOrDefault("number", "SCM_PUR_CREATEORDER_SUPPORT");
            String anInterface = (String) transferTypeMap.getOrDefault("interface",
                    "kd.sdk.scm.pur.extpoint.ICreateOrderSupport");
            try{
                Class<?> type = TypesContainer.getOrRegister(anInterface);
                sdkEntryMap.putAll(SDKTransferHelper.getSDKEntryMap(number,type, CreateOrderSupportDefault.class));
            }catch(Throwable throwable){
                log.error(throwable);
            }
        }
        return sdkEntryMap;
    }

    /**
     * 校验入参是否能够回写解关闭
     */
    public static Map<Long, Boolean> verifySrcQtyCanUnClose(Map<Long, BigDecimal> srcEntryVerifyQtyMap){
        Map<Long,Boolean> resultmap = new HashMap<>(srcEntryVerifyQtyMap.size());
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),  "pur_order",
            "materialentry.id entryid,"
            + "materialentry.qty qty,"
            + "materialentry.scheduleqty scheduleqty,"
            + "materialentry.sumrefundqty sumrefundqty,"
            + "materialentry.iscontrolqty,"
            + "materialentry.saloutqtydown,"
            + "materialentry.saloutqtyup"
            , new QFilter[] {
                new QFilter("materialentry.id","in", srcEntryVerifyQtyMap.keySet())
            },"id")){
                while(dataSet.hasNext()){
                    Row row = dataSet.next();
                    Long entryid = row.getLong("entryid");
                    BigDecimal verifyQty = srcEntryVerifyQtyMap.get(entryid);
                    if(verifyQty != null){
                        BigDecimal qty = row.getBigDecimal("qty");
                        BigDecimal scheduleqty = row.getBigDecimal("scheduleqty");
                        BigDecimal sumrefundqty = row.getBigDecimal("sumrefundqty");
                        if(qty.add(sumrefundqty).subtract(scheduleqty).subtract(verifyQty).compareTo(BigDecimal.ZERO) >= 0){
                            resultmap.put(entryid,Boolean.TRUE);
                        }else {
                            resultmap.put(entryid,Boolean.FALSE);
                        }
                    }
                }
            }
        return resultmap;
    }

    /**
     * 查询物流公司单号
     */
    public static void queryLogisticsNumber(Set<String> billNoSet){
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("",
            "pur_order", "id", new QFilter[] {new QFilter("billno", "in", billNoSet)}, "id")) {
            while(dataSet.hasNext()){
                dataSet.next();
            }
        }
    }

    /**
     * Starts from PurBillHelper.verifyRowTarget on scp_order entries. It then drops every entry
     * that a scp_saloutstock entry with a non-blank dsentryid names as its srcentryid. Surviving
     * keys keep the Boolean values that verifyRowTarget gave them.
     */
    public static Map<Long, Boolean> verifyRowCanDeliverySchedule(Map<Long, Collection<Long>> checkMap){
        if(log.isInfoEnabled()){
            log.info("verifyRowCanDeliverySchedule:checkMap"+checkMap);
        }
        Map<Long, Boolean> verifyRowTarget = PurBillHelper.verifyRowTarget("scp_order","materialentry",checkMap);
        if(log.isInfoEnabled()){
            log.info("verifyRowCanDeliverySchedule#verifyRowTarget:before"+SerializationUtils.toJsonString(verifyRowTarget));
        }
        // Entry ids become strings to match the srcentryid filter.
        List<String> listEntryIds = new ArrayList<>(1024);
        verifyRowTarget.keySet().forEach((row) -> {
            listEntryIds.add(row.toString());
        });
        try(DataSet dataSet = QueryServiceHelper.queryDataSet("","scp_saloutstock","materialentry.srcentryid srcentryid"
        ,new QFilter[] {new QFilter("materialentry.dsentryid","!="," ").and(new QFilter("materialentry.srcentryid","in", listEntryIds))}
            , "id")){
            while(dataSet.hasNext()){
                Row row = dataSet.next();
                String srcentryid = row.getString("srcentryid");
                // Removing an id that is absent or already removed does nothing, so several
                // outbound rows on one entry are harmless.
                verifyRowTarget.remove(Long.parseLong(srcentryid));
            }
        }
        if(log.isInfoEnabled()){
            log.info("verifyRowCanDeliverySchedule#verifyRowTarget:after"+SerializationUtils.toJsonString(verifyRowTarget));
        }
        return verifyRowTarget;
    }

    /**
     * 根据传入的checkMap参数进行校验的方法，用于在不同的实体类和实体字段之间进行校验
     */
    public static Map<Long, Boolean> verifyCanSalOutStock(Map<Long, Collection<Long>> checkMap){
        if(log.isInfoEnabled()){
            log.info("verifyCanSalOutStock#checkMap"+checkMap);
        }
        // Same check as above but on pur_order entries, with no outbound filtering.
        return PurBillHelper.verifyRowTarget("pur_order","materialentry",checkMap);
    }

    /**
     * 根据采购订单分录查询是否存在未确认的供应订单
     */
    public static DynamicObject[] getUnConfirmOrder(Set<String> poEntryIds){
        // Only orders with confirm status code "A" that have an entry pointing at one of the given
        // purchase order entry ids are loaded.
        QFilter qFilter = new QFilter("materialentry.poentryid","in", poEntryIds);
        qFilter.and("cfmstatus", "=", "A");
        String selectFields = "id,billno,cfmstatus,entryentity.id,materialentry.poentryid";
        return BusinessDataServiceHelper.load("pur_order", selectFields, qFilter.toArray());
    }

    /**
     * Moves only UNCONFIRM orders to AUTOCONFIRM and leaves other statuses as they are. Every
     * passed order is saved, changed or not; an empty array skips the save.
     */
    public static void changePurOrderStatus(DynamicObject[] orders){
        for(DynamicObject dyo : orders){
            String cfmStatus = dyo.getString("cfmstatus");
            if(ConfirmStatusEnum.UNCONFIRM.getVal().equals(cfmStatus)){
                dyo.set("cfmstatus", ConfirmStatusEnum.AUTOCONFIRM.getVal());
            }
        }
        if(orders.length > 0) {
            SRMStoreDataTraceHelper.saveStoreData(orders);
        }
    }

    /**
     * Sums qty and basicqty per srcentryid over every order row. For example, two rows with
     * srcentryid 100 and qty 2 and 3 give 5. The sums are written, as replacements, to requisition
     * entry 100, and the requisitions get orderstatus "C".
     */
    public static void assembleJointXKReqUpdate(DynamicObject[] orderBills){
        Map<Long, WriteOffQtyRow> writeOffQtyRowMap = new HashMap<>(64);
        DynamicObjectCollection rows;
        StringBuilder exceptionMessage = new StringBuilder();
        WriteOffQtyRow writeOffQtyRow = null;
        BigDecimal qty;
        BigDecimal basicQty ;
        for (DynamicObject bill:orderBills){
            rows = bill.getDynamicObjectCollection("materialentry");
            for(DynamicObject row : rows){
                String srcEntryIdString = row.getString("srcentryid");
                Long srcEntryId = null;
                // A null or non-numeric srcentryid throws inside parseLong. Its message is
                // collected and the row is skipped, so one bad row does not stop the others.
                try{
                    srcEntryId = Long.parseLong(srcEntryIdString);
                }catch (RuntimeException runtimeException){
                    exceptionMessage.append(runtimeException.getMessage());
                }
                if(srcEntryId == null){
                    continue;
                }
                qty = row.getBigDecimal("qty");
                basicQty = row.getBigDecimal("basicqty");
                writeOffQtyRow = writeOffQtyRowMap.get(srcEntryId);
                if(writeOffQtyRow == null){
                    writeOffQtyRow = new WriteOffQtyRow();
                }
                writeOffQtyRow.addQtyValue(qty);
                writeOffQtyRow.addBasicQtyValue(basicQty);
                // Putting the row back each time is needed only for a newly created row; existing
                // ones are already in the map and are updated in place.
                writeOffQtyRowMap.put(srcEntryId,writeOffQtyRow);
            }
        }
        // The collected messages are logged even when none occurred.
        if(log.isWarnEnabled()){
            log.warn("exceptionMessage:{}", exceptionMessage);
        }
        if(!writeOffQtyRowMap.isEmpty()){
            // 查询需要更新的请购单
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("pur_replenishreq",
                    "billno,orderstatus,material,unit,baseunit,orderedbaseqty,orderedqty,ordernum",
                    new QFilter[]{new QFilter("entryentity.id", "in", writeOffQtyRowMap.keySet())});
            for(DynamicObject bill : dynamicObjects){
                // 设置单据的采购状态为部分采购
                bill.set("orderstatus", "C");
            }
            // 更新请购单单据的数量字段值
            PurReplenishReqHelper.updateErpOrderQty(dynamicObjects, writeOffQtyRowMap);
        }
    }

    /**
     * Reads srcentryid values from each object's entryentity array and sets orderstatus "A" on the
     * matching requisitions. It writes the quantities of fresh, never-added WriteOffQtyRow objects
     * to them.
     */
    public static void assembleJointXKDeleteReq(Collection<Object> list){
        Map<Long, WriteOffQtyRow> writeOffQtyRowMap = getEmptyWriteData(list);
        if(!writeOffQtyRowMap.isEmpty()){
            // 查询需要更新的请购单
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("pur_replenishreq",
                "billno,orderstatus,material,unit,baseunit,orderedbaseqty,orderedqty,ordernum",
                    new QFilter[]{new QFilter("entryentity.id", "in", writeOffQtyRowMap.keySet())});
            for(DynamicObject bill : dynamicObjects){
                // 设置单据的采购状态为未采购
                bill.set("orderstatus", "A");
            }
            // 更新请购单单据的数量字段值
            PurReplenishReqHelper.updateErpOrderQty(dynamicObjects, writeOffQtyRowMap);
        }
    }

    /**
     * Does the same as the delete case, then also clears ordernum on the matching requisition
     * entries. The bills are saved twice, once by each helper call.
     */
    public static void assembleJointClearOrder(Collection<Object> list){
        Map<Long, WriteOffQtyRow> writeOffQtyRowMap = getEmptyWriteData(list);
        if(!writeOffQtyRowMap.isEmpty()){
            // 查询需要更新的请购单
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("pur_replenishreq",
                    "billno,orderstatus,material,unit,baseunit,orderedbaseqty,orderedqty,ordernum",
                    new QFilter[]{new QFilter("entryentity.id", "in", writeOffQtyRowMap.keySet())});
            for(DynamicObject bill : dynamicObjects){
                // 设置单据的采购状态为未采购
                bill.set("orderstatus", "A");
            }
            // 更新请购单单据的数量字段值
            PurReplenishReqHelper.updateErpOrderQty(dynamicObjects, writeOffQtyRowMap);
            // 将请购单分录的订单号置为空
            PurReplenishReqHelper.clearErpOrderNumber(dynamicObjects, writeOffQtyRowMap);
        }
    }

    /**
     * Maps each srcentryid in every object's "entryentity" array to a new WriteOffQtyRow with no
     * quantity added. Duplicate ids collapse to one key. Entries that are empty or have a blank srcentryid
     * are skipped.
     */
    private static Map<Long, WriteOffQtyRow> getEmptyWriteData(Collection<Object> list) {
        Map<Long, WriteOffQtyRow> writeOffQtyRowMap = new HashMap<>(64);
        Long srcEntryId = null;
        for (Object object : list){
            // Each element may be anything JSONObject.fromObject accepts, such as a map or a JSON
            // string.
            JSONObject entity = JSONObject.fromObject(object);
            List<Object> entryList = JSONArray.fromObject(entity.get("entryentity"));
            for(Object entry : entryList){
                Map<String, Object> entryMap = JSONObject.fromObject(entry);
                if(entryMap == null || entryMap.isEmpty()){
                    continue;
                }
                Object srcEntryIdString = entryMap.get("srcentryid");
                // A srcentryid that is present but not numeric throws NumberFormatException and
                // ends the whole call, unlike the skip-and-log handling in
                // assembleJointXKReqUpdate.
                if(srcEntryIdString != null && !"".equals(srcEntryIdString) && !" ".equals(srcEntryIdString)){
                    srcEntryId = Long.parseLong(srcEntryIdString.toString());
                    writeOffQtyRowMap.put(srcEntryId, new WriteOffQtyRow());
                }
            }
        }
        return writeOffQtyRowMap;
    }

}
