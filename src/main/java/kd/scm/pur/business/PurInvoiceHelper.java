/*
 * Turns signed invoice bills into payable bills through the finance push service and writes the
 * outcome back onto the invoice lines. batchPushApBill first sorts each invoice's open lines by
 * source type (stock-in and return, plain receipt, acceptance receipt), then queries the matching
 * purchase lines to build push data keyed by invoice id. For each invoice and each kind that has
 * data, it sets the bill key, entry key and rule. It then builds line and invoice-source
 * parameters and calls purInvoicePushApEntry. When ids come back, it reads the payable lines to
 * flag the invoice lines as pushed and stores the invoice. Each push yields one response, success
 * or failure, and checkPurInvoiceData is a separate precheck on status and business type.
 */
package kd.scm.pur.business;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.DiscountTypeEnum;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.store.SRMStoreExceptionTraceHelper;
import kd.scm.common.util.BussinessTypeUtils;
import kd.scm.common.util.ParamUtil;
import kd.scm.pur.business.bean.InvoiceBillDecomposeData;
import kd.scm.pur.business.bean.InvoiceBillPushData;
import kd.scm.pur.business.bean.PushApBillResp;
import kd.scm.pur.common.PurInvoiceUtil;

/**
 * 发票签收单辅助类
 */
public final  class PurInvoiceHelper {
    private static Log log = LogFactory.getLog(PurInvoiceHelper.class);
    /**
     * Bill keys sent as the push target. Stock-in and return lines use IM_PURINBILL, or
     * IM_MDC_OMCMPLINBILL for outsourcing business types. Plain receipts use IM_PURRECEIVEBILL and
     * acceptance receipts PM_PURACCEPTBILL.
     */
    private static final String IM_PURINBILL = "im_purinbill";
    private static final String IM_PURRECEIVEBILL = "im_purreceivebill";
    private static final String PM_PURACCEPTBILL = "pm_puracceptbill";
    private static final String IM_MDC_OMCMPLINBILL = "im_mdc_omcmplinbill";
    private static final String PM_PURORDER_ENTRY = "billentry";
    /**
     * Entry key sent with every push, whichever bill key is chosen.
     */
    private static final String IM_PURINBILL_ENTRY = "billentry";
    //应付单标识
    private static final String AP_FINAPBILL = "ap_finapbill";

    /**
     * @param bills      发票单据信息
     * @description :发票签收单批量生成应付生成流程及规则
     * @return
     */
    public static List<PushApBillResp> batchPushApBill(DynamicObject[] bills) {
        //返回信息
        List<PushApBillResp> result = new ArrayList<>(8);

        //将更多来源区分出来，组装对应的map,key表示发票签收单id，value表示来源单据的entryid
        InvoiceBillDecomposeData decomposeData = decomposeBySrcType(bills);
        // Stock-in and return lines share one map. The second call merges return data into any
        // push data the first call made for the same invoice, so both kinds go out in one push to
        // the stock-in entity.
        Map<Long, InvoiceBillPushData> instockInvoiceEntryData = new HashMap<>(8);
        instockInvoiceEntryData.putAll(assembleInvoiceEntryData("pur_instock", decomposeData.getSrmInvoiceBillEntryMap(), decomposeData.getPurinbillEntryIdListMap(), instockInvoiceEntryData));
        instockInvoiceEntryData.putAll(assembleInvoiceEntryData("pur_return", decomposeData.getSrmInvoiceBillEntryMap(), decomposeData.getPurinReturnbillEntryIdListMap(), instockInvoiceEntryData));

        Map<Long, InvoiceBillPushData> receiptInvoiceEntryData = new HashMap<>(8);
        // Plain receipt lines and acceptance lines are both looked up in pur_receipt, each kind
        // into push data objects of its own, so that each is pushed only to its own service.
        receiptInvoiceEntryData.putAll(assembleInvoiceEntryData("pur_receipt", decomposeData.getSrmInvoiceBillEntryMap(), decomposeData.getReciveEntryIdListMap(), receiptInvoiceEntryData));
        Map<Long, InvoiceBillPushData> acceptInvoiceEntryData = new HashMap<>(8);
        acceptInvoiceEntryData.putAll(assembleInvoiceEntryData("pur_receipt", decomposeData.getSrmInvoiceBillEntryMap(), decomposeData.getReceiveacceptbillEntryIdListMap(), acceptInvoiceEntryData));
        // Thrown only when no invoice in the batch has a matching purchase line. An invoice
        // without one, among others that have one, is passed over and gets no response.
        if (instockInvoiceEntryData.isEmpty() && receiptInvoiceEntryData.isEmpty() && acceptInvoiceEntryData.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("所选数据不符合生成应付的条件:未找到入库或收货源单。", "PurInvoiceHelper_7", "scm-pur-business"));
        }
        //下推规则ID
        String ruleId = getRuleId();
        Set<String> billnoSet;
        for (DynamicObject bill : bills) {
            // A fresh set per invoice is shared by that invoice's up to three pushes. The set
            // passed with a later response also holds the bill numbers added by earlier pushes of
            // the same invoice.
            billnoSet = new HashSet<>(8);
            Long pkId = bill.getLong("id");
            // decomposeBySrcType sets this for every input bill: true when any open acceptance
            // line's line type has controlcriterion "1". It is passed to every push of the invoice
            // as the flag that leaves quantity out of the push lines.
            Boolean linetypecontrolcriterion = decomposeData.getSrmInvoiceLinetypecontrolcriterionMap().get(pkId);

            InvoiceBillPushData invoiceInBillPushData = instockInvoiceEntryData.get(pkId);
            if (invoiceInBillPushData != null) {
                String sourceEntity = IM_PURINBILL;
                String invoiceBussinessNum = invoiceInBillPushData.getBussinessTypeNumber();
                // Outsourcing business types push from IM_MDC_OMCMPLINBILL without a rule id, so
                // the service is called without a rule argument; the other invoices keep the rule.
                if (BussinessTypeUtils.isOmBussinessType(invoiceBussinessNum)) {
                    sourceEntity = IM_MDC_OMCMPLINBILL;
                }
                invoiceInBillPushData.setLinetypecontrolcriterion(linetypecontrolcriterion);
                // Example: a standard stock-in invoice with rule "R1" configured is pushed with
                // "R1". An outsourcing one is pushed with null and so takes the call form without
                // a rule argument.
                invoiceInBillPushData.setRuleId(IM_MDC_OMCMPLINBILL.equals(sourceEntity) ? null : ruleId);
                invoiceInBillPushData.setBillKey(sourceEntity);
                invoiceInBillPushData.setEntryKey(IM_PURINBILL_ENTRY);
                buildResult(result, billnoSet, bill, pkId, invoiceInBillPushData);
            }
            InvoiceBillPushData invoiceRecBillPushData = receiptInvoiceEntryData.get(pkId);
            // Plain receipt lines go to the receipt entity, acceptance lines to the acceptance
            // entity, each with its own push data object.
            if (invoiceRecBillPushData != null) {
                invoiceRecBillPushData.setLinetypecontrolcriterion(linetypecontrolcriterion);
                // Receipt and acceptance pushes always go without a rule id.
                invoiceRecBillPushData.setRuleId(null);
                Map<Long, List<String>> reciveEntryIdListMap = decomposeData.getReciveEntryIdListMap();
                if (!CollectionUtils.isEmpty(reciveEntryIdListMap)) {
                    List<String> reciveEntryIdList = reciveEntryIdListMap.get(pkId);
                    if (!CollectionUtils.isEmpty(reciveEntryIdList)) {
                        invoiceRecBillPushData.setBillKey(IM_PURRECEIVEBILL);
                        invoiceRecBillPushData.setEntryKey(IM_PURINBILL_ENTRY);
                        buildResult(result, billnoSet, bill, pkId, invoiceRecBillPushData);
                    }
                }
            }
            InvoiceBillPushData invoiceAcceptBillPushData = acceptInvoiceEntryData.get(pkId);
            if (invoiceAcceptBillPushData != null) {
                invoiceAcceptBillPushData.setLinetypecontrolcriterion(linetypecontrolcriterion);
                invoiceAcceptBillPushData.setRuleId(null);
                Map<Long, List<String>> receiveacceptbillEntryIdListMap = decomposeData.getReceiveacceptbillEntryIdListMap();

                if (!CollectionUtils.isEmpty(receiveacceptbillEntryIdListMap)) {
                    List<String> receiveacceptbillEntryIdList = receiveacceptbillEntryIdListMap.get(pkId);
                    if (!CollectionUtils.isEmpty(receiveacceptbillEntryIdList)) {
                        invoiceAcceptBillPushData.setBillKey(PM_PURACCEPTBILL);
                        invoiceAcceptBillPushData.setEntryKey(IM_PURINBILL_ENTRY);
                        buildResult(result, billnoSet, bill, pkId, invoiceAcceptBillPushData);
                    }
                }
            }
        }

        // One response per push made, in bill order; a bill without push data adds none.
        return result;
    }

    /**
     * Runs one push and records its response. Any Throwable, not only a business exception,
     * becomes a failed response, so one failing push does not stop the others. Its message is the
     * invoice number followed directly by the exception message, with no separator.
     */
    private static void buildResult(List<PushApBillResp> result, Set<String> billnoSet, DynamicObject bill, Long pkId, InvoiceBillPushData invoiceInBillPushData) {
        String billno = bill.getString("billno");

        try {
            billnoSet.addAll(doPushApBill(bill, invoiceInBillPushData));
            result.add(new PushApBillResp(pkId, billnoSet, true, ""));
        } catch (Throwable e) {
            result.add(new PushApBillResp(pkId, billnoSet, false, billno + e.getMessage()));
        }
    }

    /**
     * Builds per-invoice lookups from the invoice lines (entryentity1): source entry ids split
     * into stock-in, return, plain receipt and acceptance lists, the lines keyed by source entry
     * id, and the acceptance control flag. Example: open lines from pur_instock entry 11 and an
     * acceptance pur_receipt entry 22 give ["11"] in the stock-in map and ["22"] in the acceptance
     * map. Each list is stored only when non-empty.
     */
    private static InvoiceBillDecomposeData decomposeBySrcType(DynamicObject[] bills) {
        InvoiceBillDecomposeData result = new InvoiceBillDecomposeData();
        List<String> purinbillEntryIdList;
        List<String> purinReturnbillEntryIdList;
        List<String> reciveEntryIdList;
        List<String> receiveacceptbillEntryIdList;
        Map<String, DynamicObject> srmInvoiceEntryMap;
        for (DynamicObject bill : bills) {
            DynamicObjectCollection cols = bill.getDynamicObjectCollection("entryentity1");

            //行类型。
            DynamicProperty linetype1 = cols.getDynamicObjectType().getProperty("linetype1");
            //用于存储不同的来源类型，分类过程
            purinbillEntryIdList = new ArrayList<>(8);
            // The lists are created anew for each bill, so no invoice's ids leak into the next
            // one's entries.
            purinReturnbillEntryIdList = new ArrayList<>(8);
            reciveEntryIdList = new ArrayList<>(8);
            receiveacceptbillEntryIdList = new ArrayList<>(8);
            srmInvoiceEntryMap = new HashMap<>(8);
            // 发票单行类型参验
            boolean linetypecontrolcriterion = false;
            Long pkId = bill.getLong("id");
            for (DynamicObject row : cols) {
                //剔除已经全部下推的过滤
                if ("1".equals(row.get("isentrypay"))) {
                    continue;
                }
                String srcBillType = row.getString("srcbilltype1");
                String srcEntryid = row.getString("srcentryid1");
                // Every open line is kept here, even one whose source type matches no case. When a
                // source entry id repeats, the later line wins.
                srmInvoiceEntryMap.put(srcEntryid, row);
                switch (srcBillType) {
                    case "pur_instock":
                    case "scp_instock":
                        purinbillEntryIdList.add(srcEntryid);
                        break;
                    case "pur_return":
                    case "scp_return":
                        purinReturnbillEntryIdList.add(srcEntryid);
                        break;
                    case "pur_receipt":
                    case "scp_receipt":
                        if (linetype1 != null) {
                            DynamicObject value = (DynamicObject) linetype1.getValue(row);
                            // A receipt line counts as an acceptance line only when it has a line
                            // type with acceptance set. A missing line type, or a type without the
                            // linetype1 property, counts as a plain receipt.
                            if (value != null && value.getBoolean("acceptance")) {
                                receiveacceptbillEntryIdList.add(srcEntryid);
                                if (!linetypecontrolcriterion && "1".equals(value.getString("controlcriterion"))) {
                                    linetypecontrolcriterion = true;
                                }
                            } else {
                                reciveEntryIdList.add(srcEntryid);
                            }
                        } else {
                            reciveEntryIdList.add(srcEntryid);
                        }
                        break;
                    default:
                        break;
                }
            }
            // Stored for every bill, even one with no open lines, so the lookup in batchPushApBill
            // finds a value for each input.
            result.getSrmInvoiceLinetypecontrolcriterionMap().put(pkId, linetypecontrolcriterion);
            if (!CollectionUtils.isEmpty(purinbillEntryIdList)) {
                result.getPurinbillEntryIdListMap().put(pkId, purinbillEntryIdList);
            }
            if (!CollectionUtils.isEmpty(purinReturnbillEntryIdList)) {
                result.getPurinReturnbillEntryIdListMap().put(pkId, purinReturnbillEntryIdList);
            }
            if (!CollectionUtils.isEmpty(reciveEntryIdList)) {
                result.getReciveEntryIdListMap().put(pkId, reciveEntryIdList);
            }
            if (!CollectionUtils.isEmpty(srmInvoiceEntryMap)) {
                result.getSrmInvoiceBillEntryMap().put(pkId, srmInvoiceEntryMap);
            }
            if (!CollectionUtils.isEmpty(receiveacceptbillEntryIdList)) {
                result.getReceiveacceptbillEntryIdListMap().put(pkId, receiveacceptbillEntryIdList);
            }
        }
        return result;
    }

    /**
     * 实际的下推方法。
     *
     * @param bill              下推的发票签收单
     * @param invoiceBillPushData 生成应付的调用参数
     */
    private static Set<String> doPushApBill(DynamicObject bill, InvoiceBillPushData invoiceBillPushData) {
        // Stays empty when there is no source bill to push or the service returns no ids.
        // Otherwise it is replaced by the payable bill numbers read back during write-back.
        Set<String> billnoSet = new HashSet<>(8);
        Map<String, DynamicObject> erpRecInvoiceEntryMap = invoiceBillPushData.getErpInvoiceEntryMap();
        Map<Long, Collection<Long>> imRecBillPushData = invoiceBillPushData.getErpStockBillMap();

        // 关联源单id
        Map<String, String> srcBillidMap = invoiceBillPushData.getSrcBillidMap();
        String ruleId = invoiceBillPushData.getRuleId();
        String billKey = invoiceBillPushData.getBillKey();
        String entryKey = invoiceBillPushData.getEntryKey();

        //发票单行类型参验
        Boolean linetypecontrolcriterion = invoiceBillPushData.getLinetypecontrolcriterion();

        // Empty when every matched purchase line had a blank source entry id, since
        // assembleBillPushData skips those rows. In that case nothing is sent and the push counts
        // as a success with no bill numbers.
        if (!imRecBillPushData.isEmpty()) {
            List<Map<String, Object>> params = assemblePushParams(imRecBillPushData, erpRecInvoiceEntryMap, linetypecontrolcriterion);
            // Invoice-source parameters come from the bill's entryentity collection, not from the
            // lines being pushed, so every push of one invoice sends the same list.
            List<Map<String, Object>> paramsInv = assembleInvoiceParams(bill);
            //调用财务云的下推服务,返回目标单据ID。
            List<Object> targetBillIds = doPushApBill(billKey, entryKey, params, paramsInv, ruleId);
            if (!targetBillIds.isEmpty()) {
                //调用存储服务，对发票签收单进行回写处理。
                billnoSet = doWriteBackInvoice(targetBillIds, AP_FINAPBILL, srcBillidMap, bill);
            }
        }
        return billnoSet;
    }

    /**
     * 获取应付单下推规则ID。
     *
     * @return 规则ID。
     */
    private static String getRuleId() {
        String ruleId = null;
        // Read from the pur_invoice bill parameter apbillbotprule. A null or blank value gives
        // null, and a null rule makes stock-in pushes use the service call without a rule
        // argument.
        Object billParam = ParamUtil.getBillParam("pur_invoice", "apbillbotprule");
        if (billParam != null) {
            String apbillbotprule = (String) billParam;
            if (StringUtils.isNotBlank(apbillbotprule)) {
                ruleId = apbillbotprule;
            }
        }
        return ruleId;
    }

    private static Map<Long, InvoiceBillPushData> assembleInvoiceEntryData(String purBillKey, Map<Long, Map<String, DynamicObject>> srmInvoiceBillEntryMap, Map<Long, List<String>> purbillEntryIdListMap, Map<Long, InvoiceBillPushData> result) {
        // 分录标识
        String entryKey = "materialentry";
        // Fields are aliased so later steps can read entryId (the purchase line), srcbillid and
        // srcEntryId (its linked source bill and line). For pur_receipt, the line type's
        // acceptance flag is selected as well.
        String purBillProperyties = "id,businesstype.number businesstype,materialentry.id entryId,materialentry.srcbillid srcbillid, materialentry.srcentryid srcEntryId";
        if ("pur_receipt".equals(purBillKey)) {
            purBillProperyties = "id,businesstype.number businesstype,materialentry.id entryId,materialentry.srcbillid srcbillid, materialentry.srcentryid srcEntryId,materialentry.linetype.acceptance acceptance";
        }

        // A null or empty list map returns the given map unchanged, as does a map whose lists are
        // all empty.
        if (purbillEntryIdListMap != null && !purbillEntryIdListMap.isEmpty()) {
            List<String> purinbillEntryIdList = new ArrayList<>(8);
            for (Map.Entry<Long, List<String>> entrySet : purbillEntryIdListMap.entrySet()) {
                purinbillEntryIdList.addAll(entrySet.getValue());
            }
            if (purinbillEntryIdList.isEmpty()) {
                return result;
            }
            // One query covers every invoice in the batch. The rows are then grouped by purchase
            // line id so each invoice picks out its own.
            DynamicObjectCollection purInbills = QueryServiceHelper.query(purBillKey, purBillProperyties, new QFilter[]{
                    new QFilter(entryKey + ".id", "in", getLongList(purinbillEntryIdList))});
            //入库/收货单分录关联
            Map<String, List<DynamicObject>> purEntryInbills = purInbills.stream().collect(Collectors.groupingBy(bill -> bill.getString("entryId")));
            for (Map.Entry<Long, List<String>> entrySet : purbillEntryIdListMap.entrySet()) {
                Long billid = entrySet.getKey();
                List<DynamicObject> purInvoiceInbills = new ArrayList<>(8);
                List<String> value = entrySet.getValue();
                List<Long> entryIdList = getLongList(value);
                for (Long entryId : entryIdList) {
                    String entryIdStr = String.valueOf(entryId);
                    List<DynamicObject> list = purEntryInbills.get(entryIdStr);
                    if (list != null) {
                        purInvoiceInbills.addAll(list);
                    }
                }

                // The business type is taken from the first matched row. An invoice none of whose
                // lines' source entries exist any more gets no push data.
                if (purInvoiceInbills.isEmpty()) {
                    continue;
                }
                DynamicObject purBill = purInvoiceInbills.get(0);
                //入库单/收货单的业务类型
                String businesstype = purBill.getString("businesstype");
                //入库单和收货单 list转化为map，源单分录ID为键，分录ID为值
                Map<String, String> srcEntryidMap = assembleErpStockBillMap(purInvoiceInbills);

                //入库单和收货单 list转化为map，源头单据的ID为键，分录集合为值
                Map<Long, Collection<Long>> assembleErpStockBillMap = assembleBillPushData(purInvoiceInbills);
                
                //存储来源分录ID和发票清单分录的对应数据。
                Map<String, DynamicObject> erpInvoiceEntryMap = replaceErpInvoiceEntryMap(purInvoiceInbills, srmInvoiceBillEntryMap.get(billid));
                InvoiceBillPushData invoiceBillPushData = result.get(billid);
                if (invoiceBillPushData == null) {
                    invoiceBillPushData = new InvoiceBillPushData();
                }
                Map<String, String> srcBillidMap = invoiceBillPushData.getSrcBillidMap();
                // Maps already on the object are put over the new ones, so on a shared key the
                // value from the earlier call is kept. For erpStockBillMap, a source bill id
                // present in both keeps the earlier entry collection.
                if (!CollectionUtils.isEmpty(srcBillidMap)) {
                    srcEntryidMap.putAll(srcBillidMap);
                }
                Map<Long, Collection<Long>> erpStockBillMapOrigin = invoiceBillPushData.getErpStockBillMap();
                if (!CollectionUtils.isEmpty(erpStockBillMapOrigin)) {
                    assembleErpStockBillMap.putAll(erpStockBillMapOrigin);
                }
                Map<String, DynamicObject> erpInvoiceEntryMapOrigin = invoiceBillPushData.getErpInvoiceEntryMap();
                if (!CollectionUtils.isEmpty(erpInvoiceEntryMapOrigin)) {
                    erpInvoiceEntryMap.putAll(erpInvoiceEntryMapOrigin);
                }
                // Unlike the maps, the business type is replaced by the latest call. When the
                // return call matches lines for an invoice, the return bill's type overwrites the
                // stock-in bill's.
                invoiceBillPushData.setBussinessTypeNumber(businesstype);
                invoiceBillPushData.setSrcBillidMap(srcEntryidMap);
                invoiceBillPushData.setErpStockBillMap(assembleErpStockBillMap);
                invoiceBillPushData.setErpInvoiceEntryMap(erpInvoiceEntryMap);

                result.put(billid, invoiceBillPushData);
            }
        }
        return result;
    }

    /**
     * 获取源单分录Id和目标单分录的Id的对应关系
     *
     * @param objects 源单数据集合
     * @return 对应关系
     */
    private static Map<String, String> assembleErpStockBillMap(List<DynamicObject> objects) {
        // Rows with a blank source entry id are skipped, and if two rows share one, the later
        // row's line id wins. After the push, this map turns a payable line's source entry id back
        // into a purchase line id.
        Map<String, String> stockPushData = new LinkedHashMap<>(16);
        for (DynamicObject temp : objects) {
            String srcEntryId = temp.getString("srcEntryId");
            String entryId = temp.getString("entryId");
            if (!StringUtils.isNotBlank(srcEntryId)) {
                continue;
            }
            stockPushData.put(srcEntryId, entryId);
        }
        return stockPushData;
    }

    /**
     * 将入库和收货单的分录id对应到发票签收单的分录id
     *
     * @param purInvoiceInbills  原始入库和收货单
     * @param srmInvoiceEntryMap 发票签收单数据包
     * @return 入库和收货单的分录id对应到发票签收单的分录id
     */
    private static Map<String, DynamicObject> replaceErpInvoiceEntryMap(List<DynamicObject> purInvoiceInbills, Map<String, DynamicObject> srmInvoiceEntryMap) {
        Map<String, DynamicObject> stockPushData = new LinkedHashMap<>(16);
        for (DynamicObject temp : purInvoiceInbills) {
            // Unlike the other two builders, this one does not skip blank source entry ids. The
            // invoice line is found by purchase line id, because decomposeBySrcType keyed invoice
            // lines by their srcentryid1.
            stockPushData.put(temp.getString("srcEntryId"), srmInvoiceEntryMap.get(temp.getString("entryId")));
        }
        return stockPushData;
    }


    /**
     * 组装下推数据
     */
    private static Map<Long, Collection<Long>> assembleBillPushData(List<DynamicObject> objects) {
        // Groups source entry ids under their source bill id in query order. Each pair becomes the
        // sourBillId and sourBillEntryId of one push line. Example: rows (500, 501) and (500, 502)
        // give {500: [501, 502]}.
        Map<Long, Collection<Long>> stockPushData = new LinkedHashMap<>(16);
        for (DynamicObject temp : objects) {
            // 剔除没有源单来源的发票分录
            if (StringUtils.isBlank(temp.getString("srcEntryId"))) {
                continue;
            }
            Long srcbillid = temp.getLong("srcbillid");
            Long srcEntryId = temp.getLong("srcEntryId");
            Collection<Long> longList = stockPushData.get(srcbillid);
            if (longList != null) {
                longList.add(srcEntryId);
            } else {
                longList = new ArrayList<>(16);
                longList.add(srcEntryId);
                stockPushData.put(srcbillid, longList);
            }
        }
        return stockPushData;
    }

    /**
     * 发票签收单批量生成应付
     *
     * @param dynamicObject
     * @param extParamMap
     * @return
     */
    @Deprecated
    public static Set<String> originToApBIll(DynamicObject dynamicObject, Map<String, String> extParamMap) {
        //发票签收单生成应付单
        return executePushApBill(dynamicObject, extParamMap);
    }


    /**
     * 发票签收单生成应付单
     *
     * @param bill
     * @param extParamMap
     * @return
     */
    @Deprecated
    public static String singleToApBill(DynamicObject bill, Map<String, String> extParamMap) {
        // Only KDException is caught and rethrown with the failure prefix. A push that creates no
        // bill numbers returns an empty string.
        StringBuilder message = new StringBuilder();
        try {
            Set<String> executePushApBill = executePushApBill(bill, extParamMap);
            if (!executePushApBill.isEmpty()) {
                message.append(MessageFormat.format(ResManager.loadKDString("生成应付成功，应付单号为{0}。", "PurInvoiceHelper_0", "scm-pur-business"), executePushApBill));
            }
        } catch (KDException exception) {
            message.append(ResManager.loadKDString("生成应付失败，原因如下：", "PurInvoiceHelper_1", "scm-pur-business"))
                    .append(exception.getMessage());
            throw new KDException(new ErrorCode("exception", message.toString()));
        }
        return message.toString();
    }

    /**
     * 执行生成应付操作
     *
     * @param bill
     * @return billnoSet
     */
    private static Set<String> executePushApBill(DynamicObject bill, Map<String, String> extParamMap) {
        Set<String> billnoSet = new HashSet<>(16);
        // A single bill can yield several responses, and the first failed one is thrown.
        List<PushApBillResp> results = batchPushApBill(new DynamicObject[]{bill});
        // For a single bill, batchPushApBill has already thrown when no source was found, so
        // reaching here means at least one push ran.
        if (CollectionUtils.isEmpty(results)) {
            return billnoSet;
        }
        for (PushApBillResp pushApBillResp : results) {
            if (!pushApBillResp.getIsPushSuccess()) {
                // The first failed response stops the loop, so bill numbers from pushes that
                // succeeded before it are not returned.
                throw new KDException(new ErrorCode("exception", pushApBillResp.getMessage()));
            } else {
                billnoSet.addAll(pushApBillResp.getBillnoSet());
            }
        }
        return billnoSet;
    }

    /**
     * 组装目标单据和源单据之间的关联参数
     * 目标单据的分录ID
     * 源单据单据ID
     * 源单据分录ID
     *
     * @return pushparams
     */
    private static List<Map<String, Object>> assemblePushParams(Map<Long, Collection<Long>> pushData,
                                                                Map<String, DynamicObject> invoiceEntryMap, Boolean isPmAcceptBill) {
        // Builds one parameter map per source entry in pushData. Each map pairs sourBillId and
        // sourBillEntryId with the figures of the invoice line found under that source entry id.
        List<Map<String, Object>> resultParams = new ArrayList<>();
        // 获取一条行信息
        DynamicObject materRows = invoiceEntryMap.values().stream().findFirst().get();
        DynamicObjectType materRowsDynamicObjectType = materRows.getDynamicObjectType();
        DynamicProperty qty = materRowsDynamicObjectType.getProperty("qty1");
        DynamicProperty actchecktaxprice = materRowsDynamicObjectType.getProperty("actchecktaxprice");
        DynamicProperty actcheckprice = materRowsDynamicObjectType.getProperty("actcheckprice");
        DynamicProperty actcheckamount = materRowsDynamicObjectType.getProperty("actcheckamount");
        DynamicProperty actchecktaxamount = materRowsDynamicObjectType.getProperty("actchecktaxamount");
        DynamicProperty taxprice = materRowsDynamicObjectType.getProperty("taxprice1");
        DynamicProperty deductamount = materRowsDynamicObjectType.getProperty("deductamount");
        DynamicProperty afterdeductdiscounttype = materRowsDynamicObjectType.getProperty("afterdeductdiscounttype");
        DynamicProperty afterdeductdctrate = materRowsDynamicObjectType.getProperty("afterdeductdctrate");
        DynamicProperty afterdeductamount = materRowsDynamicObjectType.getProperty("afterdeductamount");
        DynamicProperty afterdeducttaxamount = materRowsDynamicObjectType.getProperty("afterdeducttaxamount");
        // 异常信息拼接
        StringBuilder exceptionMessage = new StringBuilder();
        for (Map.Entry<Long, Collection<Long>> entry : pushData.entrySet()) {
            for (Long entryId : entry.getValue()) {
                Map<String, Object> param = new HashMap<>();
                // 关联目标单据信息(源单ID和源单分录ID)
                param.put("sourBillId", entry.getKey());
                param.put("sourBillEntryId", entryId);

                // 关联目标单据分录信息(数量、价格、含税价格、价税合计)
                DynamicObject row = invoiceEntryMap.get(String.valueOf(entryId));
                Map<String, Object> tarValueMap = new HashMap<>();
                try {
                    //如果是收货单并且勾选承兑的不需要传发票数量
                    if (!isPmAcceptBill) {
                        tarValueMap.put("quantity", qty.getValue(row));
                    }
                    tarValueMap.put("price", actcheckprice.getValue(row));
                    BigDecimal acttaxpriceValue = (BigDecimal) actchecktaxprice.getValue(row);
                    // Example: actchecktaxprice 0 with taxprice1 11.30 sends pricetax 11.30, while
                    // a non-zero actchecktaxprice is sent as is. A null actchecktaxprice throws
                    // here and is collected below.
                    tarValueMap.put("pricetax", acttaxpriceValue.compareTo(BigDecimal.ZERO) == 0 ? taxprice.getValue(row) : acttaxpriceValue);
                    tarValueMap.put("e_pricetaxtotal", actchecktaxamount.getValue(row));
                    tarValueMap.put("e_amount", actcheckamount.getValue(row));
                    Object deductamountObj = deductamount.getValue(row);
                    BigDecimal deductamountBigDecimal = BigDecimal.ZERO;
                    if (deductamountObj != null) {
                        deductamountBigDecimal = (BigDecimal) deductamountObj;
                    }
                    //冲抵金额为0的情况下，不传折扣方式、后折扣率及冲抵后金额
                    if (deductamountBigDecimal.signum() != 0) {
                        Object value = afterdeductdiscounttype.getValue(row);
                        if (value != null) {
                            String discountmode = DiscountTypeEnum.fromApBillVal(value.toString());
                            tarValueMap.put("discountmode", discountmode);
                        }
                        tarValueMap.put("discountrate", afterdeductdctrate.getValue(row));
                        tarValueMap.put("e_pricetaxtotal", afterdeducttaxamount.getValue(row));
                        tarValueMap.put("e_amount", afterdeductamount.getValue(row));
                    }
                } catch (Exception exception) {
                    // Messages from all failing lines are collected before the throw below. A
                    // partly filled map is still added, but the throw keeps it from being sent.
                    exceptionMessage.append(exception.getMessage());
                }

                param.put("tarFieldValueMap", tarValueMap);
                resultParams.add(param);
            }
        }
        // Logged at warn level on every call, even when there is no message.
        if (log.isWarnEnabled()) {
            log.warn("exceptionMessage:{}", exceptionMessage);
        }
        // A line whose figures could not be read fails the push instead of going with them missing.
        if (exceptionMessage.length() > 0) {
            throw new KDBizException(exceptionMessage.toString());
        }
        return resultParams;
    }


    /**
     * 组装开票方信息参数。
     *
     * @param bill 发票签收单。
     * @return 发票参数列表
     */
    private static List<Map<String, Object>> assembleInvoiceParams(DynamicObject bill) {
        List<Map<String, Object>> resultParams = new ArrayList<>(8);
        DynamicObjectCollection invCols = bill.getDynamicObjectCollection("entryentity");
        // 异常信息拼接
        StringBuilder exceptionMessage = new StringBuilder();
        // One map per row of the invoice's entryentity, in row order. A row whose invsource is "2"
        // gets i_srctype invcloud and its serial number; every other row gets an empty map.
        for (DynamicObject row : invCols) {
            Map<String, Object> param = new HashMap<>(8);
            try {
                String invsource = row.getString("invsource");
                if ("2".equals(invsource)) {
                    String invserialnum = row.getString("invserialnum");
                    param.put("i_srctype", "invcloud");
                    param.put("i_serialno", invserialnum);
                }

            } catch (Exception exception) {
                exceptionMessage.append(exception.getMessage());
            }
            resultParams.add(param);
        }
        // Unlike assemblePushParams, failures here are only logged and the push goes on.
        if (log.isWarnEnabled()) {
            log.warn("exceptionMessage:{}", exceptionMessage);
        }
        return resultParams;
    }

    /**
     * Each id must parse as a long. An empty or non-numeric string throws NumberFormatException
     * out of batchPushApBill itself, since this runs before any per-invoice error handling.
     */
    private static List<Long> getLongList(List<String> srcIds) {
        List<Long> list = new ArrayList<>(srcIds.size());
        for (String srcId : srcIds) {
            list.add(Long.parseLong(srcId));
        }
        return list;
    }

    /**
     * 调用财务云下推服务
     */
    private static List<Object> doPushApBill(String target, String targetEntryEntity, List<Map<String, Object>> params, List<Map<String, Object>> invParams, String ruleId) {
        List<Object> resultList = new ArrayList<>();
        try {
            // The rule id is added as a fifth argument only when present; with null, the
            // four-argument form is called. The service result is cast to a list of target bill
            // ids.
            if (ruleId == null) {
                resultList = (List<Object>) DispatchServiceHelper.invokeBizService("fi", "ap", "ApAPIPushECService", "purInvoicePushApEntry", new Object[]{target, targetEntryEntity, params, invParams});
            } else {
                resultList = (List<Object>) DispatchServiceHelper.invokeBizService("fi", "ap", "ApAPIPushECService", "purInvoicePushApEntry", new Object[]{target, targetEntryEntity, params, invParams, ruleId});
            }
        } catch (KDException exception) {
            // A KDException with a message is traced and rethrown as is, and one without a message
            // is replaced by one carrying its class name. Any other Throwable is traced and
            // rethrown as a KDException, so the caller reports the push as failed.
            if (exception.getMessage() != null && !exception.getMessage().isEmpty()) {
                SRMStoreExceptionTraceHelper.saveExceptionData(exception);
                throw exception;
            }
            throw new KDException(new ErrorCode("exception", exception.getClass().getName()));
        } catch (Throwable throwable) {
            // 捕捉系统级异常
            SRMStoreExceptionTraceHelper.saveExceptionData(throwable);
            throw new KDException(new ErrorCode("exception", throwable.toString()));
        }
        return resultList;
    }

    /**
     * 发票回写服务
     *
     * @param targetPks  目标单ID。
     * @param targetEntity  目标单实体。
     * @param srcBillidMap  源单分录ID的原单分录ID。
     * @param invoiceDy 发票签收单
     */
    private static Set<String> doWriteBackInvoice(List<Object> targetPks, String targetEntity, Map<String, String> srcBillidMap, DynamicObject invoiceDy) {

        String srcbillEntryid = "";
        String billno = null;
        Set<String> billnoSet = new HashSet<>(targetPks.size());
        // Reads the created payables with their detail lines, one row per detail line, ordered by
        // id. The request trace id is the first query argument, and the data set is closed when
        // the block ends.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), targetEntity, "id,billno,sourcebillid, detailentry.corebillid corebillid,detailentry.e_sourcebillid e_sourcebillid, detailentry.e_sourcebillentryid e_sourcebillentryid",
                new QFilter[]{new QFilter("id", "in", targetPks)},
                "id")
        ) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                billno = row.getString("billno");
                //源单表体Id
                srcbillEntryid = row.getString("e_sourcebillentryid");
                String srcpurEntryid = srcBillidMap.get(srcbillEntryid);
                log.info("应付单编号：{},库存入库或者收货单据id:{},对应的发票签收编码：{},协同入库单分录id:{}", billno, srcbillEntryid, invoiceDy.getString("billno"), srcpurEntryid);

                DynamicObjectCollection cols = invoiceDy.getDynamicObjectCollection("entryentity1");
                DynamicObjectType dynamicObjectType = cols.getDynamicObjectType();
                // Every invoice line with that source entry id is flagged, so decomposeBySrcType
                // leaves it out of later pushes.
                for (DynamicObject entry : cols) {
                    if (dynamicObjectType.getProperty("srcentryid1").getValue(entry).equals(srcpurEntryid)) {
                        //更新发票签收单已下推 标识
                        dynamicObjectType.getProperty("isentrypay").setValue(entry, "1");
                        dynamicObjectType.getProperty("entrypaybillno").setValue(entry, billno);
                        dynamicObjectType.getProperty("entrypaytype").setValue(entry, "1");
                    }
                }
                // A payable with several detail lines adds its number only once, since the set
                // drops repeats.
                billnoSet.add(billno);
            }
        }
        // The invoice is passed to SRMStoreDataTraceHelper.saveStoreData once, after all rows,
        // even when no line matched.
        SRMStoreDataTraceHelper.saveStoreData(new DynamicObject[]{invoiceDy});
        return billnoSet;
    }

    /**
     * 对发票签收单的是否能下推进行单据判断。
     *
     * @param dynamicObjects
     * @return
     */
    public static String checkPurInvoiceData(DynamicObject[] dynamicObjects) {

        // Collects one message line per problem across all bills; an empty result means no status
        // problem was found. The goods-type check instead throws at once, stopping at the first
        // such bill.
        StringBuilder checkMessage = new StringBuilder();
        for (DynamicObject bill : dynamicObjects) {
            String billno = bill.getString("billno");
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity1");
            if (rows != null && !rows.isEmpty()) {
                // Only the first invoice line's pushed flag is read.
                String isentrypay = rows.stream().findFirst().get().getString("isentrypay");
                // 判断是否已下推
                if ("1".equals(isentrypay)) {
                    checkMessage.append(MessageFormat.format(ResManager.loadKDString("单据{0}已生成下游单据。", "PurInvoiceHelper_3", "scm-pur-business"), billno))
                            .append('\n');
                }
                //检查商品采购
                Set<String> poBillSet = new HashSet<>(rows.size());
                for (DynamicObject row : rows) {
                    String pobillId = row.getString("pobillid1");
                    // Ids that are empty or "0" count as no purchase order, and each distinct
                    // order is checked only once.
                    if (!pobillId.isEmpty() && !"0".equals(pobillId)) {
                        poBillSet.add(pobillId);
                    }
                }
                for (String poBillId : poBillSet) {
                    if (PurInvoiceUtil.checkIsGoodsBizTypeId(poBillId)) {
                        throw new KDBizException(MessageFormat.format(ResManager.loadKDString("单据{0}，业务类型为非商品类采购才能生成应付。", "PurInvoiceHelper_4", "scm-pur-business"), billno));
                    }
                }
            }

            String cfmstatus = bill.getString("cfmstatus");
            String billstatus = bill.getString("billstatus");
            // 判断生成应付是否已签收/已审核，意思就是操作之前必须是已签收已审核状态
            if (!"B".equals(cfmstatus)) {
                checkMessage.append(MessageFormat.format(ResManager.loadKDString("单据{0}，签收状态不是已签收，不能生成下游单据。", "PurInvoiceHelper_5", "scm-pur-business"), billno))
                        .append('\n');
            } else if (!"C".equals(billstatus)) {
                checkMessage.append(MessageFormat.format(ResManager.loadKDString("单据{0}，单据状态不是已审核，不能签收。", "PurInvoiceHelper_6", "scm-pur-business"), billno))
                        .append('\n');
            }
        }
        return checkMessage.toString();
    }

}
