/*
 * Sends purchase invoices to an accounts-payable interface and writes the outcome back onto them.
 * toInvoice reloads the invoices and drops rows already marked paid. It then groups the remaining
 * rows by source type (receipt, instock and, under the XK configuration, instockreturn, appurreced
 * and propertyconvert) through getBillInfo and getInfo, and posts the result through ApiUtil.
 * handleAfterPay parses the reply by source type and invoice number, updates confirmation status,
 * payable amount and per-row payable bill numbers through setEntryByOrderid, and saves the
 * invoices. getBotpRule and getBillIdInfo build the same source-type grouping from ids alone to
 * fetch conversion rules, and source ids are resolved either from order fields on the invoice rows
 * or by tracing the instock, return, receipt and check documents the rows came from.
 */
package kd.scm.pur.common;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.checkmapping.PurCheckMappingUtils;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.enums.ConfirmStatusEnum;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.ApiUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.JacksonJsonUtil;
import kd.scm.common.util.mal.MalNewOrderUtils;
import kd.scm.pur.business.CreateAPBillSupportHelper;
import kd.scm.pur.business.PurInvoiceJointHelper;
import kd.scm.pur.business.PurInvoiceTransferHelper;
import kd.scm.pur.business.PurJointChannelHelper;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;

/**
 * 企业发票业务处理类
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class PurInvoiceUtil {

    private static final Log log = LogFactory.getLog(PurInvoiceUtil.class);

    // Purchase-side invoice rows; every field on them carries PUR_ENTRYENTITY_SUFFIX, so srcbillid
    // on these rows is read as srcbillid1.
    private static final String PUR_ENTRYENTITY = "entryentity1";
    private static final String PUR_ENTRYENTITY_SUFFIX = "1";

    // Row collection name shared by the invoice's alternate rows and by the instock, return,
    // receipt and check documents loaded here; fields on these rows carry no suffix.
    private static final String SAL_ENTRYENTITY = "materialentry";

    private static final String INVOICEADDRESS = "invaddress";
    private static final String INVOICENO = "invoiceno";
    private static final String INVOICECODE = "invoicecode";
    private static final String INVOICEDATE = "invoicedate";
    private static final String BIZPARTNER = "bizpartner";
    private static final String SUPPLIER = "supplier";

    //单据编码
    private static final String PAYABLENO = "payableno";
    private static final String PAYABLEAMT = "payableamt";
    private static final String CFMNOTE = "cfmnote";
    private static final String ISPAY = "ispay";
    // Unsuffixed base field names; the code appends PUR_ENTRYENTITY_SUFFIX when reading them from
    // entryentity1 rows and uses them bare on materialentry rows.
    private static final String SRCBILLID = "srcbillid";
    private static final String SRCBILLENTRYID = "srcentryid";
    private static final String SRCBILLTYPE = "srcbilltype";
    private static final String ENTRY_QTY = "qty";
    private static final String ENTRY_TAXAMOUNT = "taxamount";
    private static final String ENTRY_AMOUNT = "amount";
    private static final String ENTRY_POBILLID = "pobillid";
    private static final String ENTRY_POENTRYID = "poentryid";

    // Removes, in place, every entryentity1 row whose isentrypay is "1", so only rows not yet
    // matched to a payable bill reach the payload built in toInvoice. Rows are first collected and
    // then removed, because removing from the collection inside the loop over it would disturb the
    // iteration; the set is cleared for each bill. The same array is returned.
    private static DynamicObject[] removeEntrys(DynamicObject[] invoiceObjs) {
        Set<DynamicObject> entrySet = new HashSet<>();
        for (DynamicObject bill : invoiceObjs) {
            DynamicObjectCollection entryCol = bill.getDynamicObjectCollection(PUR_ENTRYENTITY);
            for (DynamicObject entry : entryCol) {
                if ("1".equals(entry.getString("isentrypay"))) {
                    entrySet.add(entry);
                }
            }
            for (DynamicObject entry : entrySet) {
                entryCol.remove(entry);
            }
            entrySet.clear();
        }
        return invoiceObjs;
    }

    /**
     * 获取采购发票信息传给应付
     *
     * @param invoiceObjs 采购发票
     * @return 返回错误信息
     */
    public static  Map<String, Object> toInvoice(DynamicObject[] invoiceObjs, Map<String, String> botpNumbers) {
        // Request envelope; code 200, billtype and action travel with the data map that is added
        // further down.
        Map<String, Object> param = new HashMap<>(8);
        param.put("code", "200");
        param.put("billtype", "pur_invoice");
        param.put("action", "confirm");
        // The ids are gathered only to reload the invoices with every header and row field; a
        // capacity of length/0.75 avoids a resize at the default load factor, e.g. 3 invoices give
        // 4.
        Set<Long> invoiceIDS = new HashSet<Long>((int) (invoiceObjs.length/0.75));
        for (DynamicObject invoiceObj : invoiceObjs) {
            invoiceIDS.add(invoiceObj.getLong("id"));
        }
        QFilter prodfilter = new QFilter("id", "in", invoiceIDS);
        // The select list covers the header, both row collections and the invoice list, because
        // getInfo reads from all four.
        String selectors = DynamicObjectUtil.getSelectfields("pur_invoice", false) + "," +
                DynamicObjectUtil.getEntrySelectfields(null, "pur_invoice", PUR_ENTRYENTITY, false)+ "," +
                DynamicObjectUtil.getEntrySelectfields(null, "pur_invoice", SAL_ENTRYENTITY, false)+ "," +
                DynamicObjectUtil.getEntrySelectfields(null, "pur_invoice", "entryentity", false);
        DynamicObject[] prodArray = BusinessDataServiceHelper.load("pur_invoice", selectors, new QFilter[]{prodfilter});
        // Paid rows are removed from the reloaded copies. The caller's invoiceObjs are the ones
        // updated and saved later in handleAfterPay.
        DynamicObject[] newinvoiceObjs = removeEntrys(prodArray);
        Map<String, Object> billInfoMap = getBillInfo(newinvoiceObjs);
        // Assembles AP bill data from the same reloaded invoices; its effect lies wholly in the
        // helper, and this method reads nothing back from it.
        getInvoiceDetailInfo(newinvoiceObjs);
        // Write-off counts as enabled only when pur_updateparamconfig holds writeoffkey with value
        // Y; the EAS write-off variant also needs an EAS configuration.
        boolean enableWriteOffFlag = QueryServiceHelper.exists("pur_updateparamconfig",
                new QFilter[] {new QFilter("paramkey", "=", "writeoffkey").and(new QFilter("paramvalue", "=", "Y"))});
        boolean easWriteOffFlag = enableWriteOffFlag && ApiConfigUtil.hasEASConfig();
        // botpNumbers is matched by source-type key (receipt, instock, ...) against billInfoMap. A
        // key with no bill group is ignored, and under EAS write-off no BOTP number is attached at
        // all.
        for(Map.Entry<String, String> entry : botpNumbers.entrySet()){
            Map<String, Object> infoMap = (Map<String, Object>)billInfoMap.get(entry.getKey());
            if (null != infoMap && !easWriteOffFlag) {
                infoMap.put("botpNumber", entry.getValue());
            }
        }

        String msg = null;
        // With both the EAS SCM configuration and EAS write-off on, the data goes to
        // doInvoiceToAP; otherwise it goes to purInvoiceConfirm. Either call returns the JSON text
        // that handleAfterPay parses.
        if (ApiConfigUtil.hasEASScmConfig() && easWriteOffFlag) {
            //指定发票来源单据类型(付款申请单核销使用)
            if (null != billInfoMap.get("instock")) {
                // srcBillType is stored beside the type groups. instock wins whenever an instock
                // group exists, so a batch holding both receipt and instock rows is tagged
                // instock.
                billInfoMap.put("srcBillType", "instock");
            } else {
                billInfoMap.put("srcBillType", "receipt");
            }
            param.put("data", billInfoMap);
            msg = ApiUtil.doInvoiceToAP(param);
        } else {
            param.put("data", billInfoMap);
            msg = ApiUtil.purInvoiceConfirm(param);
        }
        // Passes the caller's invoiceObjs, not the reloaded copies, so status and payable fields
        // are written and saved on the objects the caller holds.
        return handleAfterPay(invoiceObjs, enableWriteOffFlag, msg);
    }

    // Runs the same posting and ignores its result map; whatever the outcome, the user only sees a
    // fixed tip and a refreshed view.
    public static void toInvoice(DynamicObject[] invoiceObjs, Map<String, String> botpNumbers, IFormView view) {
        toInvoice(invoiceObjs, botpNumbers);
        view.showTipNotification(ResManager.loadKDString("生成应付后台任务执行中，稍后请刷新\u001d查询。", "PurInvoiceUtil_8", "scm-pur-business"));
        view.updateView();
    }

    private static void getInvoiceDetailInfo(DynamicObject[] newinvoiceObjs) {
        // 发票组装应付单
        PurInvoiceTransferHelper.assembleInvoiceToAPBill(newinvoiceObjs);
    }

    /**
     * 根据接口返回结果回写发票确认状态、应付金额及明细应付单号，并汇总提示信息
     */
    private static Map<String, Object> handleAfterPay(DynamicObject[] invoiceObjs,
            Boolean enableWriteOffFlag, String msg) {
        // msgSB collects failure reasons and successMsg collects the success text; which one is
        // returned depends only on whether any reason was appended.
        StringBuilder msgSB = new StringBuilder();
        StringBuilder successMsg=new StringBuilder();
        // Keeps each invoice's header text from repeating when the outer loop visits several
        // source types.
        Set<String> billNumberSet = new HashSet<>();
        Map<String, Object> orderID_payNumberMap = null;
        Object payBillnos = null;
        if (msg != null && !msg.isEmpty()) {
            // The reply is read as source type -> invoice billno -> result map holding reason,
            // status, sumAmount and billNumber.
            Map<String, Object> typemap = JacksonJsonUtil.fromJson(msg, Map.class);
            for (Map.Entry<String, Object> entry : typemap.entrySet()) {
                Map<String,Object> map=(Map<String,Object>)entry.getValue();
                for (DynamicObject obj : invoiceObjs) {
                    String billno = obj.getString("billno");
                    // Header text is appended for every invoice in the batch, including one that
                    // the reply does not mention.
                    if (billNumberSet.add(billno)) {
                        successMsg.append(ResManager.loadKDString("发票单号：", "PurInvoiceUtil_0", "scm-pur-business")).append(billno);
                        successMsg.append(ResManager.loadKDString("生成应付单单据编号：", "PurInvoiceUtil_1", "scm-pur-business"));
                    }
                    Map<String, Object> info=(Map<String, Object>) map.get(billno);
                    // An invoice absent from this source type's group is left unchanged for this
                    // type.
                    if(info==null) {
                        continue;
                    }
                    Object reason = info.get("reason");
                    // No reason means success: the invoice becomes confirmed, its confirmation
                    // note is cleared and ispay is set to "1".
                    if (reason == null || reason.toString().isEmpty()) {
                        obj.set("cfmstatus", ConfirmStatusEnum.CONFIRM.getVal());
                        // Payable amount accumulates across source types and calls: an invoice
                        // holding 100 that receives sumAmount 40 ends with 140, and one holding 0
                        // or null is set to 40.
                        if (obj.getBigDecimal(PAYABLEAMT) != null && obj.getBigDecimal(PAYABLEAMT).compareTo(BigDecimal.ZERO) != 0) {
                            obj.set(PAYABLEAMT,
                                    obj.getBigDecimal(PAYABLEAMT).add(CommonUtil.getBigDecimalPro(info.get("sumAmount"))));
                        } else {
                            obj.set(PAYABLEAMT, CommonUtil.getBigDecimalPro(info.get("sumAmount")));
                        }
                        obj.set(CFMNOTE, "");
                        obj.set(ISPAY, "1");

                        // billNumber is a JSON object from order entry id to payable bill number;
                        // setEntryByOrderid stamps it onto matching rows and returns the joined
                        // numbers.
                        orderID_payNumberMap = JSONObject.fromObject(info.get("billNumber"));
                        payBillnos = setEntryByOrderid(obj, orderID_payNumberMap, entry.getKey());
                        // Only invoices whose rows matched add a payable-bill section to the
                        // success text.
                        if (payBillnos.toString().length() > 0) {
                            successMsg.append(' ');
                            successMsg.append(ResManager.loadKDString("", "PurInvoiceUtil_7", "scm-pur-business"))
                                    .append(payBillnos);
                            successMsg.append(";");
                        }
                        continue;
                    }
                    // Under write-off, a failed result with status 500 still marks every
                    // entryentity1 row as paid with entrypaytype "1"; the reason is recorded
                    // either way.
                    if (enableWriteOffFlag) {

                        Object easstatus = info.get("status");
                        if ("500".equals(String.valueOf(easstatus))) {
                            DynamicObjectCollection entryCol =
                                    obj.getDynamicObjectCollection(PUR_ENTRYENTITY);
                            for (DynamicObject entry1 : entryCol) {
                                entry1.set("isentrypay", 1);
                                entry1.set("entrypaytype", "1");
                            }
                        }
                    }
                    // Any appended reason makes the whole result unsuccessful, even when other
                    // invoices in the batch succeeded.
                    msgSB.append(reason).append(";\n");
                }
            }
        } else {
            // A null or empty reply counts as failure.
            msgSB.append(ResManager.loadKDString("未返回数据。", "PurInvoiceUtil_2", "scm-pur-business"));
        }
        if (invoiceObjs.length > 0) {
            // Invoices are saved whether or not the call succeeded, so the flags set above persist
            // in both cases.
            SRMStoreDataTraceHelper.saveStoreData(invoiceObjs);
        }
        Map<String, Object> invoiceStr = new HashMap<>(8);
        if (msgSB.length() == 0) {
            invoiceStr.put("msg", successMsg.toString());
            invoiceStr.put("success", true);
        } else {
            invoiceStr.put("msg", msgSB.toString());
            invoiceStr.put("success", false);
        }
        return invoiceStr;
    }

    // Stamps payable bill numbers onto the invoice rows that match srctype and returns them joined
    // with commas.
    private static String setEntryByOrderid(DynamicObject obj,Map<String, Object> orderID_payNumberMap,String srctype) {
        DynamicObjectCollection entryCol = obj.getDynamicObjectCollection(PUR_ENTRYENTITY);
        Object billnos = null;
        StringBuilder strBuffer = new StringBuilder();
        Set<String> billnoSet = new HashSet<String>();
        // Row source types such as pur_return contain return, not instockreturn, so the type is
        // shortened before the contains tests below.
        if (srctype.equals("instockreturn")) {
            srctype = "return";
        }

        // Under the XK configuration the lookup key is an order entry id resolved through the
        // check and source documents; otherwise it is the row's own poentryid1.
        if (ApiConfigUtil.hasXKScmConfig()) {
            setEntryByOrderIdByXkScm(orderID_payNumberMap, srctype, entryCol, billnoSet);
        } else {
            for (DynamicObject entry : entryCol) {
                billnos = orderID_payNumberMap.get(entry.get("poentryid" + PUR_ENTRYENTITY_SUFFIX));
                String srcBillType = entry.getString(SRCBILLTYPE + PUR_ENTRYENTITY_SUFFIX);
                // All instock and return types collapse to pur_instock before the contains test.
                // For example, scp_instock becomes pur_instock, which contains instock, and a
                // pur_receipt row matches srctype receipt unchanged.
                if ("pur_instock".equals(srcBillType) || "scp_instock".equals(srcBillType)
                        || "pur_return".equals(srcBillType) || "scp_return".equals(srcBillType)) {
                    srcBillType = "pur_instock";
                }
                if (null == billnos) {
                    continue;
                }
                if (srcBillType.contains(srctype)) {
                    entry.set("entrypaybillno", billnos);
                    entry.set("isentrypay", 1);
                    entry.set("entrypaytype", "1");
                    billnoSet.add(String.valueOf(billnos));
                }
            }
        }
        // Numbers are deduplicated in a hash set, so their order in the string is not fixed: {AP1,
        // AP2} yields AP1,AP2 or AP2,AP1, with the trailing comma cut off.
        for (String paybillno : billnoSet) {
            strBuffer.append(paybillno).append(',');
        }
        if (strBuffer.length() > 0) {
            return strBuffer.toString().substring(0, strBuffer.toString().length() - 1);
        } else {
            return strBuffer.toString();
        }
    }

    // Resolves each invoice row to the order entry id that the reply's map is keyed by, in three
    // passes. First it finds check rows whose srcentryid equals the invoice rows' srcentryid1 and
    // sorts their source entry ids into instock, return and receipt sets. Next it loads those
    // documents and maps each entry id to an order-side entry id. Last it looks up each invoice
    // row's srcentryid1 in the map that fits srctype, stamps matches on the row and adds them to
    // billnoSet.
    private static void setEntryByOrderIdByXkScm(Map<String, Object> orderID_payNumberMap,
            String srctype, DynamicObjectCollection entryCol, Set<String> billnoSet) {

        Object billnos;
        Set<String> checkIdSet = new HashSet<>(1024);
        // 获取验票单明细
        for (DynamicObject entry : entryCol) {
            checkIdSet.add(entry.getString("srcentryid1"));
        }
        QFilter prodfilter = new QFilter("materialentry.srcentryid", "in", checkIdSet);
        String selectors = "id,materialentry.inbillno,materialentry.poentryid,materialentry.srcentryid,materialentry.srcbilltype";
        DynamicObject[] checkArray = BusinessDataServiceHelper.load("pur_check", selectors, new QFilter[]{prodfilter});
        // 收集入库单id，退货单id，收货单id
        Set<String> instockIdSet = new HashSet<>(1024);
        Set<String> receiptIdSet = new HashSet<>(1024);
        Set<String> returnIdSet = new HashSet<>(1024);
        // Check rows are split by their own source type: pur_instock and scp_instock go to
        // instock, pur_return and scp_return go to return, and any other type goes to receipt.
        if (checkArray.length > 0) {
            for (DynamicObject check : checkArray) {
                DynamicObjectCollection col = check.getDynamicObjectCollection(SAL_ENTRYENTITY);
                for (DynamicObject entry : col) {
                    if (!"pur_instock".equals(entry.getString(SRCBILLTYPE))
                            && !"scp_instock".equals(entry.getString(SRCBILLTYPE))) {
                        if ("pur_return".equals(entry.getString(SRCBILLTYPE))
                                || "scp_return".equals(entry.getString(SRCBILLTYPE))) {
                            returnIdSet.add(entry.getString(SRCBILLENTRYID));
                        } else {
                            receiptIdSet.add(entry.getString(SRCBILLENTRYID));
                        }
                    } else {
                        instockIdSet.add(entry.getString(SRCBILLENTRYID));
                    }
                }
            }
        } else {
            // 兼容发票含有验票单不存在的脏数据
            for (DynamicObject invEntry : entryCol) {
                // Without any check bill, the invoice rows' own types are used instead. Only
                // pur_instock and pur_receipt rows are kept here, so no return ids are collected
                // on this path.
                String srcEntryId = invEntry.getString(SRCBILLENTRYID + PUR_ENTRYENTITY_SUFFIX);
                String srcBillType = invEntry.getString(SRCBILLTYPE + PUR_ENTRYENTITY_SUFFIX);
                if ("pur_instock".equals(srcBillType)) {
                    instockIdSet.add(srcEntryId);
                } else {
                    if ("pur_receipt".equals(srcBillType)) {
                        receiptIdSet.add(srcEntryId);
                    }
                }
            }
        }

        // 根据入库单id获取入库单的ERP来源订单明细id
        Map<String, String> instockId_orderentryIdMap = new HashMap<>(1024);
        Map<String, String> receiptId_orderentryIdMap = new HashMap<>(1024);
        Map<String, String> returnId_orderentryIdMap = new HashMap<>(1024);
        Map<String, String> receiptId_srcentryIdMap = new HashMap<>(1024);
        if (instockIdSet.size() > 0) {
            // Entry ids must parse as long; a non-numeric id throws NumberFormatException here.
            Set<Long> instockIdLongSet = instockIdSet.stream().map(Long::parseLong).collect(Collectors.toSet());
            prodfilter = new QFilter("materialentry.id", "in", instockIdLongSet);
            selectors = "id,materialentry.poentryid,materialentry.srcinsentryid,materialentry.srcentryid,materialentry.srcbilltype";
            DynamicObject[] instockArray =
                    BusinessDataServiceHelper.load("pur_instock", selectors, new QFilter[]{prodfilter});

            for (DynamicObject instock : instockArray) {
                DynamicObjectCollection col = instock.getDynamicObjectCollection(SAL_ENTRYENTITY);
                for (DynamicObject entry : col) {
                    // Maps an instock entry id to that entry's srcentryid, which is the order
                    // entry id the reply is keyed by.
                    instockId_orderentryIdMap.put(entry.getString("id"), entry.getString(SRCBILLENTRYID));
                }
            }
        }

        // 根据退货单id获取退货单的ERP来源订单明细id
        if (returnIdSet.size() > 0) {
            Set<Long> returnIdLongSet = returnIdSet.stream().map(Long::parseLong).collect(Collectors.toSet());
            prodfilter = new QFilter("materialentry.id", "in", returnIdLongSet);
            selectors = "id,materialentry.inbillno,materialentry.poentryid,materialentry.srcentryid,materialentry.srcbilltype";
            DynamicObject[] returnArray =
                    BusinessDataServiceHelper.load("pur_return", selectors, new QFilter[]{prodfilter});

            for (DynamicObject purreturn : returnArray) {
                DynamicObjectCollection col = purreturn.getDynamicObjectCollection(SAL_ENTRYENTITY);
                for (DynamicObject entry : col) {
                    returnId_orderentryIdMap.put(entry.getString("id"), entry.getString(SRCBILLENTRYID));
                }
            }
        }

        // 根据收货单id获取收货单的ERP来源订单明细id
        if (receiptIdSet.size() > 0) {
            Set<Long> receiptIdLongSet = receiptIdSet.stream().map(Long::parseLong).collect(Collectors.toSet());
            prodfilter = new QFilter("materialentry.id", "in", receiptIdLongSet);
            selectors = "id,materialentry.inbillno,materialentry.poentryid,materialentry.srcentryid,materialentry.srcbilltype";
            DynamicObject[] receiptArray =
                    BusinessDataServiceHelper.load("pur_receipt", selectors, new QFilter[]{prodfilter});
            for (DynamicObject receipt : receiptArray) {
                DynamicObjectCollection col = receipt.getDynamicObjectCollection(SAL_ENTRYENTITY);
                for (DynamicObject entry : col) {
                    // For appurreced a receipt entry maps to its srcentryid; for every other type
                    // it maps to its poentryid.
                    if ("appurreced".equals(srctype)) {
                        receiptId_srcentryIdMap.put(entry.getString("id"), entry.getString(SRCBILLENTRYID));
                    } else {
                        receiptId_orderentryIdMap.put(entry.getString("id"), entry.getString("poentryid"));
                    }
                }
            }
        }


        for (DynamicObject entry : entryCol) {
            String orderEntryId = "";
            String srcentryId = entry.getString(SRCBILLENTRYID + PUR_ENTRYENTITY_SUFFIX);
            // instock and propertyconvert both read the instock map, return reads the return map,
            // appurreced reads the receipt srcentryid map, and every other type reads the receipt
            // poentryid map.
            if ("instock".equals(srctype) || "propertyconvert".equals(srctype)) {
                orderEntryId = instockId_orderentryIdMap.get(srcentryId);
            } else {
                if ("return".equals(srctype)) {
                    orderEntryId = returnId_orderentryIdMap.get(srcentryId);
                } else {
                    if ("appurreced".equals(srctype)) {
                        orderEntryId = receiptId_srcentryIdMap.get(srcentryId);
                    } else {
                        orderEntryId = receiptId_orderentryIdMap.get(srcentryId);
                    }
                }
            }
            // A row with no payable number in the reply is skipped.
            billnos = orderID_payNumberMap.get(orderEntryId);

            if (null == billnos) {
                continue;
            }

            // appurreced and propertyconvert rows are stamped without the type test; other types
            // need the row's srcbilltype1 to contain srctype.
            if (entry.getString(SRCBILLTYPE + PUR_ENTRYENTITY_SUFFIX).contains(srctype) || "appurreced".equals(srctype) || "propertyconvert".equals(srctype)) {
                entry.set("entrypaybillno", billnos);
                entry.set("isentrypay", 1);
                entry.set("entrypaytype", "1");
                billnoSet.add(String.valueOf(billnos));
            }
        }
    }

    /**
     * 获取采购发票信息
     */
    public static Map<String, Object> getBillInfo(DynamicObject[] objs) {
        // Deduction source types are looked up once and passed to every getInfo call, so rows from
        // those types are left out.
        Set<String> deductBills = PurCheckMappingUtils.getDeductBill();

        Map<String, Object> type_billMap = new HashMap<>();
        Map<String, Object> receiptbillMap = new HashMap<>();
        Map<String, Object> instockbillMap = new HashMap<>();
        Map<String, Object> instockReturnbillMap = new HashMap<>();
        Map<String, Object> receiveBillMap = new HashMap<>();
        Map<String, Object> propertyConvertBillMap = new HashMap<>();
        // Each invoice is split into one detail map per source type. getInfo returns null when no
        // row fits a type, and the invoice is then left out of that group.
        for (DynamicObject obj : objs) {
            Map<String, Object> receiptdetailMap = getInfo(obj, "receipt", deductBills);
            Map<String, Object> instockdetailMap = getInfo(obj, "instock", deductBills);
            if (null != receiptdetailMap) {
                // The invoice id is stored with each detail so that the receiver can point back to
                // the invoice; groups are keyed by billno.
                receiptdetailMap.put("invoiceBillId", String.valueOf(obj.getPkValue()));
                receiptbillMap.put(obj.get("billno").toString(), receiptdetailMap);
            }
            if (null != instockdetailMap) {
                instockdetailMap.put("invoiceBillId", String.valueOf(obj.getPkValue()));
                instockbillMap.put(obj.get("billno").toString(), instockdetailMap);
            }

            // The three extra source types exist only under the XK configuration.
            if (ApiConfigUtil.hasXKScmConfig()) {
                // 采购退货单
                Map<String, Object> instockReturndetailMap = getInfo(obj, "instockreturn", deductBills);
                if (null != instockReturndetailMap) {
                    instockReturndetailMap.put("invoiceBillId", String.valueOf(obj.getPkValue()));
                    instockReturnbillMap.put(obj.get("billno").toString(), instockReturndetailMap);
                }

                Map<String, Object> receivedetailMap = getInfo(obj, "appurreced", deductBills);
                if (null != receivedetailMap) {
                    receivedetailMap.put("invoiceBillId", String.valueOf(obj.getPkValue()));
                    receiveBillMap.put(obj.get("billno").toString(), receivedetailMap);
                }

                Map<String, Object> propertyConvertDetailMap = getInfo(obj, "propertyconvert", deductBills);
                if (null != propertyConvertDetailMap) {
                    propertyConvertDetailMap.put("invoiceBillId", String.valueOf(obj.getPkValue()));
                    propertyConvertBillMap.put(obj.get("billno").toString(), propertyConvertDetailMap);
                }
            }
        }
        // Empty groups are omitted, so every type key in the result holds at least one invoice.
        if (receiptbillMap.size() > 0) {
            type_billMap.put("receipt", receiptbillMap);
        }
        if (instockbillMap.size() > 0) {
            type_billMap.put("instock", instockbillMap);
        }

        if (ApiConfigUtil.hasXKScmConfig()) {
            if (instockReturnbillMap.size() > 0) {
                type_billMap.put("instockreturn", instockReturnbillMap);
            }

            if (receiveBillMap.size() > 0) {
                type_billMap.put("appurreced", receiveBillMap);
            }

            if (propertyConvertBillMap.size() > 0) {
                type_billMap.put("propertyconvert", propertyConvertBillMap);
            }
        }
        return type_billMap;
    }

    public static Map<String, String> getBotpRule(DynamicObject[] invoiceObjs, String targetBillType) {

        //获取渠道缓存
        DynamicObject jointChannelCache = PurJointChannelHelper.getBillSingleJointChannelCache(invoiceObjs,
                "entryentity1");

        // Source ids are grouped by source type, and each group becomes one rule query whose
        // result is keyed by that type. The channel cache above is read once from the invoices'
        // entryentity1 rows and reused for every query.
        Map<String, Object> billInfoMap = getBillIdInfo(invoiceObjs);
        String rules = "";
        Map<String, String> rulesMap = new HashMap<>();
        for (Map.Entry<String, Object> billEntry : billInfoMap.entrySet()) {
            if (billInfoMap.size() > 0) {
                Map<String, Object> param = new HashMap<>();
                Map<String, Object> infoMap = (Map<String, Object>) billEntry.getValue();
                // The group's own map is extended with srctype and targetBillType and sent as
                // data, so billInfoMap's entries are changed in passing.
                infoMap.put("srctype", billEntry.getKey());
                infoMap.put("targetBillType", targetBillType);
                param.put("data", infoMap);
                // 获取单据转换规则
                param.put("code", "200");
                rules = PurInvoiceJointHelper.queryJointBotpRuleString(param, jointChannelCache);
                // When there are no rules, or the rules are an empty JSON list, the type is left
                // out of the result.
                if (StringUtils.isEmpty(rules) || "[]".equals(rules)){
                    continue;
                }
                // Error replies are condensed: the text is split at each closing brace, and the
                // part after error= in each piece is kept. For {error=A}{error=B}, the pieces
                // {error=A and {error=B give [{"error":"A B "}].
                if (rules.contains("error=")) {
                    StringBuilder msgs=new StringBuilder();
                    msgs.append("[{\"error\":\"");
                    String[] errorMsgs=rules.split("}");
                    for(String errorMsg:errorMsgs) {
                        if(errorMsg.contains("error=")) {
                            String[] oneMsg=errorMsg.split("error=");
                            msgs.append(oneMsg[1]).append(' ');
                        }
                    }
                    msgs.append("\"}]");
                    rulesMap.put(billEntry.getKey(), msgs.toString());
                    continue;
                }
                rulesMap.put(billEntry.getKey(), rules);
            }
        }
        return rulesMap;
    }
    @Deprecated
    public static Map<String, Object> getInfo(DynamicObject bill, String type) {
        // Delegates with an empty deduction set, so no row is excluded for being a deduction bill.
        return getInfo(bill, type, new HashSet<>(8));
    }

    public static Map<String, Object> getInfo(DynamicObject bill, String type, Set<String> deductBills) {
        // Builds one source type's payload for one invoice: the invoice list, supplier and company
        // numbers, the supplier's first bank account, and totals per source entry. Returns null
        // when no row passes the type filters.
        Map<String, Object> detailMap = new HashMap<>(8);
        DynamicObjectCollection invoiceCol = bill.getDynamicObjectCollection("entryentity");
        DynamicObject supplier = bill.getDynamicObject(SUPPLIER);
        List<String> invoiceNoList = new ArrayList<>(1024);
        List<String> invoiceCodeList = new ArrayList<>(1024);
        List<Map<String, Object>> invoiceDetailList = new ArrayList<>(invoiceCol.size());
        Map<String, Object> invoiceDetailMap = null;
        // Each row of the invoice list becomes one detail map; its number and code also go to two
        // flat lists.
        for (DynamicObject invoice : invoiceCol) {
            invoiceNoList.add(invoice.getString("invno"));
            invoiceCodeList.add(invoice.getString("invcode"));
            invoiceDetailMap = new HashMap<>();
            invoiceDetailMap.put("invoiceCode", invoice.getString("invcode"));
            invoiceDetailMap.put("invoiceNumber", invoice.getString("invno"));
            invoiceDetailMap.put("invoiceSaleName", supplier.getString("name"));
            invoiceDetailMap.put("invoiceOpenDate", invoice.getDate("invdate"));
            invoiceDetailMap.put("invoiceAmount", invoice.getBigDecimal("invoiceamount"));
            invoiceDetailMap.put("invoiceTaxAmount", invoice.getBigDecimal("invtax"));
            invoiceDetailMap.put("invoiceAllAmount", invoice.getBigDecimal("invamount"));
            invoiceDetailMap.put("serialNo", invoice.getString("invserialnum"));
            String invcheckstatus = invoice.getString("invcheckstatus");
            Boolean checkOut = Boolean.FALSE;
            // Only check status "1" counts as checked; "2", "3", any other value and null all give
            // false.
            if (invcheckstatus != null) {
                if ("1".equals(invcheckstatus)) {
                    checkOut = Boolean.TRUE;
                } else if ("2".equals(invcheckstatus) || "3".equals(invcheckstatus)) {
                    checkOut = Boolean.FALSE;
                } else {
                    checkOut = Boolean.FALSE;
                }
            }
            invoiceDetailMap.put("invoiceCheckout", checkOut);
            invoiceDetailList.add(invoiceDetailMap);
        }

        // 发票信息
        detailMap.put("invoicedetail", invoiceDetailList);
        detailMap.put("invoiceUrl", bill.get(INVOICEADDRESS));
        detailMap.put("invoiceNo", invoiceNoList);
        detailMap.put("invoiceCode", invoiceCodeList);
        if (null != bill.get(INVOICEDATE)) {
            detailMap.put("invoiceDate", DateUtil.date2str((Date) bill.get(INVOICEDATE), null));
        }

        Set<String> srcEntryIDSet = new HashSet<>(1024);
        Map<String, String> receiptIdMap = new HashMap<>(1024);
        Map<String, String> receiptEntryIdMap = new HashMap<>(1024);
        // Receipt tracing data is loaded only under the XK configuration. Otherwise the set and
        // maps stay empty, and the receipt branch below reads order ids straight from the row.
        if(ApiConfigUtil.hasXKScmConfig()) {
            getSrcEntryIDSet(new DynamicObject[]{bill}, srcEntryIDSet, receiptIdMap, receiptEntryIdMap);
        }

        DynamicObject org = bill.getDynamicObject("org");
        detailMap.put("supplierNumber", supplier.getString("number"));//供应商编码
        detailMap.put("companyNumber", org.getString("number"));//公司编码

        //找到供应商的银行账户
        DynamicObjectCollection entry_bank = (DynamicObjectCollection) supplier.get("entry_bank");
        // The first bank row is taken, so the row order decides which account is sent.
        if (entry_bank.size() > 0) {
            detailMap.put("xhf_yhzh", entry_bank.get(0).get("bankaccount"));
        } else {
            // A supplier with no bank rows sends no account.
            detailMap.put("xhf_yhzh", "");
        }

        // Each map below is keyed by the resolved source entry id and sums the values of every
        // invoice row that points there.
        Map<String, Object> entryId_qty_map = new HashMap<>(8);
        Map<String, Object> entryId_taxAmount_map = new HashMap<>(8);
        Map<String, Object> entryId_Amount_map = new HashMap<>(8);
        Map<String, Object> entryId_CheckAmount_map = new HashMap<>(8);
        Map<String, Object> entryId_checkTaxAmount_map = new HashMap<>(8);
        Map<String, Object> entryId_checkTaxPrice_map = new HashMap<>(8);
        Map<String, Object> entryId_deductamount_map = new HashMap<>(8);
        Map<String, String> entryId_afterdeductdiscounttype_map = new HashMap<>(8);
        Map<String, Object> entryId_afterdeductdctrate_map = new HashMap<>(8);
        Map<String, Object> entryId_afterdeductamount_map = new HashMap<>(8);
        Map<String, Object> entryId_afterdeducttaxamount_map = new HashMap<>(8);
        Map<String, Object> entryId_afterdeductdctamount_map = new HashMap<>(8);
        String suffix = PUR_ENTRYENTITY_SUFFIX;
        DynamicObjectCollection entryCol = bill.getDynamicObjectCollection(PUR_ENTRYENTITY);
        DynamicObject[] srcBillObjects = null;
        // When entryentity1 is empty, the materialentry rows are used with no suffix, and their
        // pobillid and poentryid serve as source ids; only entryentity1 rows are traced through
        // source documents.
        if (entryCol == null || entryCol.size() == 0) {
            entryCol = bill.getDynamicObjectCollection(SAL_ENTRYENTITY);
            suffix = "";
        } else {
            srcBillObjects = querySrcBillInfo(entryCol, PUR_ENTRYENTITY, suffix);
        }
        Map<String, HashSet<String>> entryMap = new HashMap<>();
        String erpSrcBilltype = null;
        for (DynamicObject entry : entryCol) {
            // 发票上源单id
            Object erpSrcBillId = null;
            // 发票上源单明细id
            Object erpSrcEntryId = null;
            if (suffix.isEmpty()) {
                erpSrcBillId = entry.get(ENTRY_POBILLID);
                erpSrcEntryId = entry.get(ENTRY_POENTRYID);
            } else {
                String srcbilltype = entry.getString("srcbilltype" + suffix);
                String srcentryid = entry.getString("srcentryid" + suffix);
                // Rows from deduction source types are never sent.
                if (deductBills.contains(srcbilltype)) {
                    continue;
                }
                // 判断当前是入库还是收货、退货
                if (srcbilltype.contains("receipt")) {
                    // Receipt-sourced rows never go into the instock group.
                    if ("instock".equals(type)) {
                        continue;
                    } else {
                        // Under XK, a receipt row is skipped for instockreturn, when its qty1 is
                        // negative, and for appurreced when its srcentryid1 is among the
                        // order-check source ids.
                        if (ApiConfigUtil.hasXKScmConfig() && ("instockreturn".equals(type) || entry.getBigDecimal("qty1").compareTo(BigDecimal.ZERO) < 0 || (srcEntryIDSet.contains(srcentryid) && "appurreced".equals(type)))){
                            continue;
                        }
                        if (ApiConfigUtil.hasXKScmConfig()) {
                            // appurreced takes the receipt rows not traced to an order check and
                            // keys them by the receipt's srcbillid and the receipt entry's
                            // srcentryid, both from getSrcEntryIDSet.
                            if ("appurreced".equals(type)) {
                                if  (srcEntryIDSet.contains(srcentryid)) {
                                    continue;
                                }
                                erpSrcBillId = receiptIdMap.get(entry.get("srcbillid" + PUR_ENTRYENTITY_SUFFIX));
                                erpSrcEntryId = receiptEntryIdMap.get(entry.get("srcentryid" + PUR_ENTRYENTITY_SUFFIX));
                            } else {
                                // Other types keep only receipt rows traced to an order check and
                                // key them by the row's own order ids.
                                if (srcEntryIDSet.size() > 0 && srcEntryIDSet.contains(srcentryid)) {
                                    erpSrcBillId = entry.get(ENTRY_POBILLID + PUR_ENTRYENTITY_SUFFIX);
                                    erpSrcEntryId = entry.get(ENTRY_POENTRYID + PUR_ENTRYENTITY_SUFFIX);
                                } else {
                                    continue;
                                }
                            }
                        } else {
                            erpSrcBillId = entry.get(ENTRY_POBILLID + PUR_ENTRYENTITY_SUFFIX);
                            erpSrcEntryId = entry.get(ENTRY_POENTRYID + PUR_ENTRYENTITY_SUFFIX);
                        }
                    }
                } else {
                    // Instock and return rows are traced one step back. The invoice row's
                    // srcbillid1 and srcentryid1 locate an entry on a loaded pur_instock or
                    // pur_return bill, and that entry's own srcbillid, srcentryid and srcbilltype
                    // are used. Without a match both ids become null and the row is dropped.
                    erpSrcBillId = entry.get(SRCBILLID + suffix);
                    erpSrcEntryId = entry.get(SRCBILLENTRYID + suffix);
                    DynamicObject srcBillEntry = getSrcBillEntry(srcBillObjects, erpSrcBillId, erpSrcEntryId);
                    if (srcBillEntry != null) {
                        erpSrcBillId = srcBillEntry.get(SRCBILLID);
                        erpSrcEntryId = srcBillEntry.get(SRCBILLENTRYID);
                        erpSrcBilltype = srcBillEntry.getString(SRCBILLTYPE);
                    } else {
                        erpSrcBillId = null;
                        erpSrcEntryId = null;
                    }

                    // These rows never feed receipt or appurreced. Under XK, return rows are kept
                    // out of instock and other rows out of instockreturn; rows whose traced type
                    // is PUR_PropertyConvert go only to propertyconvert, and propertyconvert takes
                    // no other rows.
                    if ("receipt".equals(type) || "appurreced".equals(type) || (ApiConfigUtil.hasXKScmConfig() && ((srcbilltype.contains("return") ? "instock".equals(type) : "instockreturn".equals(type))
                            || ("PUR_PropertyConvert".equals(erpSrcBilltype) ? "instock".equals(type) || "instockreturn".equals(type) : "propertyconvert".equals(type))))) {
                        continue;
                    }
                }
            }
            // Rows whose ids end up null or blank add nothing to any map.
            if (null == erpSrcEntryId || erpSrcEntryId.toString().trim().isEmpty() || null == erpSrcBillId
                    || erpSrcBillId.toString().trim().isEmpty()) {
                continue;
            }

            String srcBillId = erpSrcBillId.toString();
            String srcBillEntryId = erpSrcEntryId.toString();
            // entry groups source entry ids under their source bill id; for example, two rows on
            // bill 10 with entries 11 and 12 give 10 -> {11, 12}.
            if (entryMap.get(srcBillId) != null) {
                entryMap.get(srcBillId).add(srcBillEntryId);
            } else {
                HashSet<String> list = new HashSet<>(16);
                list.add(srcBillEntryId);
                entryMap.put(srcBillId, list);
            }
            // Rows sharing a source entry id add up, so qty1 values of 3 and 2 on one id give an
            // invoiceQty of 5 for that id.
            BigDecimal qty = CommonUtil.getBigDecimalPro(entryId_qty_map.get(srcBillEntryId));
            entryId_qty_map.put(srcBillEntryId, qty.add(CommonUtil.getBigDecimalPro(entry.get(ENTRY_QTY + suffix))));

            BigDecimal taxAmount = CommonUtil.getBigDecimalPro(entryId_taxAmount_map.get(srcBillEntryId));
            entryId_taxAmount_map.put(srcBillEntryId,
                    taxAmount.add(CommonUtil.getBigDecimalPro(entry.get(ENTRY_TAXAMOUNT + suffix))));

            BigDecimal amount = CommonUtil.getBigDecimalPro(entryId_Amount_map.get(srcBillEntryId));
            entryId_Amount_map.put(srcBillEntryId,
                    amount.add(CommonUtil.getBigDecimalPro(entry.get(ENTRY_AMOUNT + suffix))));

            BigDecimal checkTaxAmount = CommonUtil.getBigDecimalPro(entryId_checkTaxAmount_map.get(srcBillEntryId));
            entryId_checkTaxAmount_map.put(srcBillEntryId,
                    checkTaxAmount.add(CommonUtil.getBigDecimalPro(entry.get("actchecktaxamount"))));

            BigDecimal actcheckamount = CommonUtil.getBigDecimalPro(entryId_CheckAmount_map.get(srcBillEntryId));
            entryId_CheckAmount_map.put(srcBillEntryId,
                    actcheckamount.add(CommonUtil.getBigDecimalPro(entry.get("actcheckamount"))));

            BigDecimal checkTaxPrice = CommonUtil.getBigDecimalPro(entryId_checkTaxPrice_map.get(srcBillEntryId));
            entryId_checkTaxPrice_map.put(srcBillEntryId,
                    checkTaxPrice.add(CommonUtil.getBigDecimalPro(entry.get("actchecktaxprice"))));

            //核销金额信息
            BigDecimal deductamount = CommonUtil.getBigDecimalPro(entry.get("deductamount"));
            // Rows with no or zero deductamount stop here, after their quantity and amount totals
            // have been added, so the discount maps cover only deducted rows.
            if(deductamount == null || deductamount.signum() == 0){
                continue;
            }
            entryId_deductamount_map.put(srcBillEntryId, deductamount.add(CommonUtil.getBigDecimalPro(entryId_deductamount_map.get(srcBillEntryId))));

            String afterdeductdiscounttype = entry.getString("afterdeductdiscounttype");
            // The discount type of the first deducted row for a source entry id is kept; later
            // rows for that id do not change it.
            String afterdeductdiscounttypeOld = entryId_afterdeductdiscounttype_map.getOrDefault(srcBillEntryId, afterdeductdiscounttype);
            entryId_afterdeductdiscounttype_map.put(srcBillEntryId, afterdeductdiscounttypeOld);

            // Discount rates are summed like amounts, so two deducted rows with rate 5 on one id
            // give 10 for that id.
            BigDecimal afterdeductdctrate = CommonUtil.getBigDecimalPro(entryId_afterdeductdctrate_map.get(srcBillEntryId));
            entryId_afterdeductdctrate_map.put(srcBillEntryId, afterdeductdctrate.add(CommonUtil.getBigDecimalPro(entry.get("afterdeductdctrate"))));

            BigDecimal afterdeductamount = CommonUtil.getBigDecimalPro(entryId_afterdeductamount_map.get(srcBillEntryId));
            entryId_afterdeductamount_map.put(srcBillEntryId, afterdeductamount.add(CommonUtil.getBigDecimalPro(entry.get("afterdeductamount"))));

            BigDecimal afterdeducttaxamount = CommonUtil.getBigDecimalPro(entryId_afterdeducttaxamount_map.get(srcBillEntryId));
            entryId_afterdeducttaxamount_map.put(srcBillEntryId, afterdeducttaxamount.add(CommonUtil.getBigDecimalPro(entry.get("afterdeducttaxamount"))));

            BigDecimal afterdeductdctamount = CommonUtil.getBigDecimalPro(entryId_afterdeductdctamount_map.get(srcBillEntryId));
            entryId_afterdeductdctamount_map.put(srcBillEntryId, afterdeductdctamount.add(CommonUtil.getBigDecimalPro(entry.get("afterdeductdctamount"))));
        }
        // 明细汇总信息
        detailMap.put("checkTaxAmount", entryId_checkTaxAmount_map);
        detailMap.put("checkTaxPrice", entryId_checkTaxPrice_map);
        detailMap.put("invoiceQty", entryId_qty_map);
        detailMap.put("invoiceTaxAmount", entryId_checkTaxAmount_map);
        detailMap.put("invoiceAmount", entryId_CheckAmount_map);

        // srcBillType echoes the type this map was built for.
        detailMap.put("srcBillType", type);
        detailMap.put("entry", entryMap);

        // Discount maps are added only when at least one row was deducted.
        if (!CollectionUtils.isEmpty(entryId_afterdeductdiscounttype_map)){
            detailMap.put("discountType", entryId_afterdeductdiscounttype_map);
        }
        if (!CollectionUtils.isEmpty(entryId_afterdeductdctrate_map)){
            detailMap.put("discountRate", entryId_afterdeductdctrate_map);
        }
        if (!CollectionUtils.isEmpty(entryId_afterdeductdctamount_map)){
            detailMap.put("discountAmount", entryId_afterdeductdctamount_map);
        }
        if (!CollectionUtils.isEmpty(entryId_afterdeducttaxamount_map)){
            detailMap.put("finalTaxAmount", entryId_afterdeducttaxamount_map);
        }

        // Returns null when no row passed the filters; both maps gain a key for every row that
        // does pass.
        if (entryId_qty_map.size() == 0 || entryId_taxAmount_map.size() == 0) {
            return null;
        }
        // Extension fields from the invoice header are merged in last and replace any key of the
        // same name set above.
        detailMap.putAll(CreateAPBillSupportHelper.getAllExtendFields(bill));
        return detailMap;
    }

    // Fills the three output arguments for receipt-sourced rows. srcEntryIDSet gets the source
    // entry ids of the order checks traced by BOTP as sources of the related check bills, under
    // both pur_check and scp_check. receiptIDMap maps a receipt id to its first entry's
    // srcbillid. receiptEntryIDMap maps a receipt entry id to its srcentryid.
    private static void getSrcEntryIDSet(DynamicObject[] invoiceObjs, Set<String> srcEntryIDSet, Map<String, String> receiptIDMap, Map<String, String> receiptEntryIDMap) {
        // Only entryentity1 rows whose source type contains receipt are collected: as strings for
        // the check filter and as longs for the receipt filter.
        Set<String> srcIdSet = new HashSet<>(1024);
        Set<Long> srcIdSet_Long = new HashSet<>(1024);
        for (DynamicObject invoice : invoiceObjs) {
            DynamicObjectCollection entryCol = invoice.getDynamicObjectCollection(PUR_ENTRYENTITY);
            for (DynamicObject entry : entryCol) {
                if (entry.getString("srcbilltype" + PUR_ENTRYENTITY_SUFFIX).contains("receipt")) {
                    srcIdSet.add(entry.getString("srcentryid" + PUR_ENTRYENTITY_SUFFIX));
                    srcIdSet_Long.add(entry.getLong("srcentryid" + PUR_ENTRYENTITY_SUFFIX));
                }
            }
        }

        Set<Long> checkIdSet = new HashSet<>(1024);
        // Check bills are found through a row-level srcentryid equal to one of these receipt entry
        // ids.
        QFilter qFilter = new QFilter("materialentry.srcentryid", "in", srcIdSet);
        DynamicObject[] checkDyns = BusinessDataServiceHelper.load("pur_check", "id,materialentry.srcbillid,materialentry.srcentryid", qFilter.toArray());
        for (DynamicObject check : checkDyns) {
            checkIdSet.add(check.getLong("id"));
        }
        // The same check ids are traced under both entity keys, and the order-check sets found for
        // each are merged below.
        Map<String, HashSet<Long>> purOrderCheck = BFTrackerServiceHelper.findSourceBills("pur_check", checkIdSet.toArray(new Long[checkDyns.length]));
        Map<String, HashSet<Long>> scpOrderCheck = BFTrackerServiceHelper.findSourceBills("scp_check", checkIdSet.toArray(new Long[checkDyns.length]));

        Set<Long> orderCheckIdSet = new HashSet<>(1024);
        if (purOrderCheck.containsKey("pur_ordercheck")) {
            orderCheckIdSet.addAll(purOrderCheck.get("pur_ordercheck"));
        }
        if (scpOrderCheck.containsKey("scp_ordercheck")) {
            orderCheckIdSet.addAll(scpOrderCheck.get("scp_ordercheck"));
        }
        if (orderCheckIdSet.size() > 0) {
            qFilter = new QFilter("id", "in", orderCheckIdSet);
            // Every entry of every order check found adds its srcentryid. getInfo and
            // getBillIdInfo test an invoice row's srcentryid1 against this set.
            DynamicObject[] orderchecks = BusinessDataServiceHelper.load("pur_ordercheck", "id,entryentity.srcbillid,entryentity.srcentryid", qFilter.toArray());
            for (DynamicObject orderCheck : orderchecks) {
                DynamicObjectCollection entryCol = orderCheck.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entryCol) {
                    srcEntryIDSet.add(entry.getString("srcentryid"));
                }
            }
        }

        // Receipts are loaded by entry id, but every entry of each loaded receipt is mapped, not
        // only the entries named on the invoice.
        qFilter = new QFilter("materialentry.id", "in", srcIdSet_Long);
        DynamicObject[] receiptDyns = BusinessDataServiceHelper.load("pur_receipt", "id,materialentry.id,materialentry.srcbillid,materialentry.srcentryid", qFilter.toArray());
        for (DynamicObject receipt : receiptDyns) {
            DynamicObjectCollection entryCol = receipt.getDynamicObjectCollection("materialentry");
            receiptIDMap.put(receipt.getString("id"), entryCol.get(0).getString("srcbillid"));
            for (DynamicObject entry : entryCol) {
                receiptEntryIDMap.put(entry.getString("id"), entry.getString("srcentryid"));
            }
        }


    }

    public static Map<String, Object> getBillIdInfo(DynamicObject[] invoiceObjs) {
        // Groups the source ids of the invoices' unpaid rows by source type as type -> {billId:
        // set, entryId: set}, for the rule lookup in getBotpRule. The type is chosen as in
        // getInfo: receipt rows go to receipt or, under XK, to appurreced when they are not traced
        // to an order check; other rows go to instock or, under XK, to instockreturn or
        // propertyconvert.
        Map<String, Object> dataBySrcTypeMap = new HashMap<>();
        String srcBillId;
        String suffix = PUR_ENTRYENTITY_SUFFIX;
        String srcBillEntryId;
        Set<String> srcEntryIDSet = new HashSet<>(1024);
        Map<String, String> receiptIdMap = new HashMap<>(1024);
        Map<String, String> receiptEntryIdMap = new HashMap<>(1024);
        Set<String> deductBill = PurCheckMappingUtils.getDeductBill();
        // Tracing data is loaded once for the whole batch rather than once per invoice.
        if (ApiConfigUtil.hasXKScmConfig()) {
            getSrcEntryIDSet(invoiceObjs, srcEntryIDSet, receiptIdMap, receiptEntryIdMap);
        }
        for (DynamicObject invoice : invoiceObjs) {
            DynamicObjectCollection entryCol = invoice.getDynamicObjectCollection(PUR_ENTRYENTITY);
            DynamicObject[] srcBillObjects = null;
            // The suffix is reset for each invoice, because one invoice may fall back to
            // materialentry rows while the next does not.
            if (entryCol == null || entryCol.size() == 0) {
                entryCol = invoice.getDynamicObjectCollection(SAL_ENTRYENTITY);
                suffix = "";
            } else {
                suffix = PUR_ENTRYENTITY_SUFFIX;
                srcBillObjects = querySrcBillInfo(entryCol, PUR_ENTRYENTITY, suffix);
            }
            String srcErpBillType = null;
            for (DynamicObject entry : entryCol) {
                // Only rows whose entrypaybillno is present and empty are taken; a row that
                // already holds a payable bill number, or has no value there, is skipped.
                if (null != entry.get("entrypaybillno") && StringUtils.isEmpty(entry.getString("entrypaybillno"))) {
                    String srcbilltype1 = entry.getString(SRCBILLTYPE + PUR_ENTRYENTITY_SUFFIX);
                    if (deductBill.contains(srcbilltype1)) {
                        continue;
                    }

                    Set<String> entryIdSet = new HashSet<>();
                    Set<String> billIdSet = new HashSet<>();
                    Object erpSrcBillId = null;
                    Object erpSrcEntryId = null;
                    if (suffix.isEmpty()) {
                        erpSrcBillId = entry.get(ENTRY_POBILLID);
                        erpSrcEntryId = entry.get(ENTRY_POENTRYID);
                    } else {
                        erpSrcBillId = entry.get(SRCBILLID + suffix);
                        erpSrcEntryId = entry.get(SRCBILLENTRYID + suffix);
                        DynamicObject srcBillEntry = getSrcBillEntry(srcBillObjects, erpSrcBillId, erpSrcEntryId);
                        if (srcBillEntry != null) {
                            erpSrcBillId = srcBillEntry.get(SRCBILLID);
                            erpSrcEntryId = srcBillEntry.get(SRCBILLENTRYID);
                            srcErpBillType = srcBillEntry.getString(SRCBILLTYPE);
                        } else {
                            erpSrcBillId = null;
                            erpSrcEntryId = null;
                        }
                        // For receipt rows, the row's own pobillid1 and poentryid1 replace the
                        // traced ids.
                        if (entry.getString("srcbilltype" + PUR_ENTRYENTITY_SUFFIX).contains("receipt")) {
                            erpSrcBillId = entry.get(ENTRY_POBILLID + PUR_ENTRYENTITY_SUFFIX);
                            erpSrcEntryId = entry.get(ENTRY_POENTRYID + PUR_ENTRYENTITY_SUFFIX);
                        }
                    }
                    if (null == erpSrcEntryId || erpSrcEntryId.toString().trim().isEmpty() || null == erpSrcBillId
                            || erpSrcBillId.toString().trim().isEmpty()) {
                        continue;
                    }
                    srcBillId = erpSrcBillId.toString();
                    srcBillEntryId = erpSrcEntryId.toString();
                    if (entry.getString(SRCBILLTYPE + PUR_ENTRYENTITY_SUFFIX).contains("receipt")) {
                        if (ApiConfigUtil.hasXKScmConfig()) {
                            // Under XK, receipt rows with negative quantity are skipped, as in
                            // getInfo.
                            if (entry.getBigDecimal(ENTRY_QTY + PUR_ENTRYENTITY_SUFFIX).compareTo(BigDecimal.ZERO) < 0){
                                continue;
                            }
                            // Receipt rows traced to an order check keep their order ids and go
                            // under receipt; the rest are rekeyed to the receipt's srcbillid and
                            // the entry's srcentryid and go under appurreced.
                            if (srcEntryIDSet.contains(entry.getString(SRCBILLENTRYID + PUR_ENTRYENTITY_SUFFIX))) {
                                getBillIdInfo("receipt", dataBySrcTypeMap, srcBillId, srcBillEntryId, entryIdSet, billIdSet);
                            } else {
                                srcBillId = receiptIdMap.get(entry.getString(SRCBILLID + PUR_ENTRYENTITY_SUFFIX));
                                srcBillEntryId = receiptEntryIdMap.get(entry.getString(SRCBILLENTRYID + PUR_ENTRYENTITY_SUFFIX));
                                getBillIdInfo("appurreced", dataBySrcTypeMap, srcBillId, srcBillEntryId, entryIdSet, billIdSet);
                            }
                        } else {
                            getBillIdInfo("receipt", dataBySrcTypeMap, srcBillId, srcBillEntryId, entryIdSet, billIdSet);
                        }
                    } else {
                        if (ApiConfigUtil.hasXKScmConfig()) {
                            if (entry.getString(SRCBILLTYPE + PUR_ENTRYENTITY_SUFFIX).contains("return")){
                                getBillIdInfo("instockreturn", dataBySrcTypeMap, srcBillId, srcBillEntryId, entryIdSet, billIdSet);
                            } else {
                                // srcErpBillType is the traced source type of the instock or
                                // return entry; PUR_PropertyConvert rows form their own group.
                                if ("PUR_PropertyConvert".equals(srcErpBillType)) {
                                    getBillIdInfo("propertyconvert", dataBySrcTypeMap, srcBillId, srcBillEntryId, entryIdSet, billIdSet);
                                } else {
                                    getBillIdInfo("instock", dataBySrcTypeMap, srcBillId, srcBillEntryId, entryIdSet, billIdSet);
                                }
                            }
                        } else {
                            getBillIdInfo("instock", dataBySrcTypeMap, srcBillId, srcBillEntryId, entryIdSet, billIdSet);
                        }
                    }
                }
            }
        }
        return dataBySrcTypeMap;
    }

    // Adds one id pair to the group for srcType. For the first pair of a type, the caller's two
    // fresh sets become that group's sets; later pairs go into the stored sets rather than the
    // caller's.
    private static void getBillIdInfo(String srcType, Map<String, Object> dataBySrctypeMap, String
            srcBillId, String srcBillEntryId, Set<String> entryIdSet, Set<String> billIdSet) {
        if (null == dataBySrctypeMap.get(srcType)) {
            entryIdSet.add(srcBillEntryId);
            billIdSet.add(srcBillId);
            Map<String, Set<String>> dataMap = new HashMap<>(8);
            dataMap.put("billId", billIdSet);
            dataMap.put("entryId", entryIdSet);
            dataBySrctypeMap.put(srcType, dataMap);
        } else {
            Map<String, Set<String>> dataMap = (Map<String, Set<String>>) dataBySrctypeMap.get(srcType);
            dataMap.get("billId").add(srcBillId);
            dataMap.get("entryId").add(srcBillEntryId);
        }
    }

    // Loads the instock and return bills named by the rows' srcbillid1 values, with each entry's
    // own source ids and type, and returns them together for getSrcBillEntry. The same id filter
    // runs against both entities, so each id finds its bill in whichever entity holds it. With an
    // empty suffix nothing is loaded and an empty array is returned.
    private static DynamicObject[] querySrcBillInfo(DynamicObjectCollection entryCol, String entryEntity,
                                                    String suffix) {
        List<DynamicObject> allSrcDyObjList = new ArrayList<>();

        DynamicObject[] instockObjects = null;
        DynamicObject[] returnObjects = null;
        if (!suffix.isEmpty()) {
            String selectFields = "id,materialentry.id,materialentry.srcbillid,materialentry.srcentryid,materialentry.srcbilltype";
            Map<String, Map<String, Object>> paramMap = new HashMap<>(8);
            Map<String, Object> idMap = new HashMap<>(1);
            // The filter is passed as field -> operator -> values, here id in the collected bill
            // ids.
            idMap.put("in", getIdList(entryCol, entryEntity, suffix));
            paramMap.put("id", idMap);
            instockObjects = ORMUtil.load("pur_instock", selectFields, paramMap);
            allSrcDyObjList.addAll(Arrays.asList(instockObjects));
            returnObjects = ORMUtil.load("pur_return", selectFields, paramMap);
            allSrcDyObjList.addAll(Arrays.asList(returnObjects));
        }

        return allSrcDyObjList.toArray(new DynamicObject[0]);
    }

    // Scans the bills in turn and returns the first entry whose bill key and entry key, in text
    // form, equal the given ids; returns null when none matches.
    private static DynamicObject getSrcBillEntry(DynamicObject[] srcBillObjs, Object srcBillId, Object
            srcBillEntryId) {
        for (DynamicObject srcBill : srcBillObjs) {
            String billId = String.valueOf(srcBill.getPkValue());
            if (srcBillId.equals(billId)) {
                DynamicObjectCollection srcBillEntries = srcBill.getDynamicObjectCollection(SAL_ENTRYENTITY);
                for (DynamicObject srcBillEntry : srcBillEntries) {
                    String billEntryId = String.valueOf(srcBillEntry.getPkValue());
                    if (srcBillEntryId.equals(billEntryId)) {
                        return srcBillEntry;
                    }
                }
            }
        }
        return null;
    }

    // Collects the distinct srcbillid values, as longs, of rows that have both a source bill id
    // and a source entry id; with an empty suffix every row is skipped. A non-numeric id throws
    // NumberFormatException.
    private static Set<Object> getIdList(DynamicObjectCollection entryCol, String entryEntity, String suffix) {
        Set<Object> idList = new HashSet<>();
        for (DynamicObject entry : entryCol) {
            Object srcBillIdValue = null;
            Object srcEntryIdValue = null;
            if (!suffix.isEmpty()) {
                srcBillIdValue = entry.get("srcbillid" + suffix);
                srcEntryIdValue = entry.get("srcentryid" + suffix);
            }
            if (null == srcEntryIdValue || srcEntryIdValue.toString().trim().isEmpty() || null == srcBillIdValue || srcBillIdValue.toString().trim().isEmpty()) {
                continue;
            }
            Long srcBillId = Long.valueOf(srcBillIdValue.toString());
            idList.add(srcBillId);
        }
        return idList;
    }

    // Opens the pbd_logistics form modally for the given child order ids, tagged with the invoice
    // logistics type and the platform value from EcPlatformEnum; a null or empty list opens
    // nothing.
    public static void showJdInvoiceLogistics(List<String> jdChildOrderIds, IFormView view) {
        if (null != jdChildOrderIds && jdChildOrderIds.size() > 0) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("pbd_logistics");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("LOGISTICS_TYPE", "invoice");
            paramMap.put("JDCHILDORDERIDS", jdChildOrderIds);
            paramMap.put("platform", EcPlatformEnum.ECPLATFORM_JD.getVal());
            showParameter.setCustomParams(paramMap);
            view.showForm(showParameter);
        }
    }

    /**
     * 根据发票上明细对应的采购订单的单据类型,单据判断业务类型
     */
    public static Long getBizTypeId(DynamicObject purInvoiceDyn) {
        // Takes the first entryentity1 row that is not from a deduction source type and resolves
        // the business type from its pobillid1; rows after it are not consulted. Returns 0 when
        // there are no rows or every row is a deduction row.
        DynamicObjectCollection entryCol = purInvoiceDyn.getDynamicObjectCollection(PUR_ENTRYENTITY);
        Set<String> deductBills = PurCheckMappingUtils.getDeductBill();
        List<DynamicObject> collectList = entryCol.stream().filter(e -> !deductBills.contains(e.getString(SRCBILLTYPE + PUR_ENTRYENTITY_SUFFIX))).collect(Collectors.toList());

        if (!collectList.isEmpty()) {
            String pobillid = collectList.get(0).getString("pobillid" + PUR_ENTRYENTITY_SUFFIX);
            return getBizTypeIdByPoBillId(pobillid);
        }
        return 0L;
    }

    public static Long getBizTypeIdByPoBillId(String poBillId) {
        // A one-element array lets the lambda assign the result; it stays 0 when no order matches.
        Long[] bizTypeId = {0L};
        // Orders are matched through a row-level pobillid. The last argument to queryDataSet caps
        // the number of rows read, and try-with-resources closes the DataSet.
        try(DataSet ds = QueryServiceHelper.queryDataSet(PurInvoiceUtil.class.getName(), "pur_order", "businesstype",
                new QFilter[]{new QFilter("materialentry.pobillid", "=", poBillId)}, null,1)){
            ds.forEach(row -> bizTypeId[0] = row.getLong("businesstype"));
            return bizTypeId[0];
        }
    }

    // Checks through MalNewOrderUtils whether the order's business type is a goods type; when no
    // order matches, 0 is checked.
    public static boolean checkIsGoodsBizTypeId(String poBillId) {
        return MalNewOrderUtils.checkIsGoodsBizTypeId(getBizTypeIdByPoBillId(poBillId));
    }

}
