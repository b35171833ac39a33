// Stand-in for the sibling module's ApiUtil: the ERP behind the configured API, answering from the request and its stored records.
package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

@SuppressWarnings("unchecked")
public class ApiUtil {
    /** The ERP's own bill behind each SRM source kind. */
    private static final Map<String, String> ERP_SOURCES = Map.of("instock", "im_purinbill", "instockreturn", "im_purinbill",
            "propertyconvert", "im_purinbill", "receipt", "pm_purorderbill", "appurreced", "im_purreceivebill");

    public static String purInvoiceConfirm(Map<String, Object> param) {
        return invoiceToAP(param);
    }

    /** The EAS write-off path: the same answer; a refused invoice comes back with status 500. */
    public static String doInvoiceToAP(Map<String, Object> param) {
        return invoiceToAP(param);
    }

    /** The channel's ERP lists its convert rules from the source kind's bill to the target bill; errors come back as {error=...}. */
    public static String queryBotpRule(Map<String, Object> param, String systemType) {
        if (!ApiConfigUtil.hasConfig(systemType, false)) {
            return Collections.singletonMap("error", "No API configuration for system " + systemType).toString();
        }
        Map<String, Object> data = (Map<String, Object>) param.get("data");
        List<Map<String, Object>> rules = new ArrayList<>();
        for (DynamicObject rule : QueryServiceHelper.query("botp_convertrule", "id,number", new QFilter[]{
                new QFilter("source", "=", ERP_SOURCES.get(data.get("srctype"))).and("target", "=", data.get("targetBillType"))})) {
            rules.add(Map.of("id", rule.getString("id"), "number", rule.getString("number")));
        }
        return SerializationUtils.toJsonString(rules);
    }

    /** Request data: source kind -> {invoice billno -> details, botpNumber}; reply: source kind -> invoice billno -> {reason, sumAmount, billNumber: {entry key -> payable billno}, status}. */
    private static String invoiceToAP(Map<String, Object> param) {
        Map<String, Object> data = (Map<String, Object>) JacksonJsonUtil.fromJson(SerializationUtils.toJsonString(param), Map.class).get("data");
        boolean byOrderEntry = !ApiConfigUtil.hasXKScmConfig();
        Map<String, Object> reply = new LinkedHashMap<>();
        data.forEach((srcType, bills) -> {
            if (bills instanceof Map) {
                Map<String, Object> answers = new LinkedHashMap<>();
                Object rule = ((Map<String, Object>) bills).get("botpNumber");
                ((Map<String, Object>) bills).forEach((billno, info) -> {
                    if (info instanceof Map) {
                        answers.put(billno, createPayable(srcType, (Map<String, Object>) info, rule, byOrderEntry));
                    }
                });
                reply.put(srcType, answers);
            }
        });
        return SerializationUtils.toJsonString(reply);
    }

    /** One payable per invoice and source kind, a row per invoiced source entry not yet in a payable of the invoice; EAS keys the rows by their order entry, XK by the source entry. */
    private static Map<String, Object> createPayable(String srcType, Map<String, Object> info, Object rule, boolean byOrderEntry) {
        String erpEntity = ERP_SOURCES.get(srcType);
        String invoiceId = String.valueOf(info.get("invoiceBillId"));
        Map<String, Object> answer = new HashMap<>();
        answer.put("status", "500");
        DynamicObject ap = BusinessDataServiceHelper.newDynamicObject("ap_finapbill");
        List<String> keys = new ArrayList<>();
        BigDecimal sum = BigDecimal.ZERO;
        Map<String, Object> finalTax = (Map<String, Object>) info.getOrDefault("finalTaxAmount", Collections.emptyMap());
        for (Map.Entry<String, Object> bill : ((Map<String, Object>) info.get("entry")).entrySet()) {
            for (Object entryId : (List<Object>) bill.getValue()) {
                DynamicObjectCollection src = QueryServiceHelper.query(erpEntity, "billentry.corebillid corebillid,billentry.corebillentryid corebillentryid",
                        new QFilter[]{new QFilter("id", "=", bill.getKey()).and("billentry.id", "=", entryId)});
                if (QueryServiceHelper.exists("ap_finapbill", new QFilter[]{new QFilter("invoicebillid", "=", invoiceId).and("detailentry.e_sourcebillentryid", "=", entryId)})) {
                    answer.put("reason", "Source entry " + entryId + " of invoice " + invoiceId + " already has a payable");
                    return answer;
                }
                if (src.isEmpty()) {
                    answer.put("reason", "Source entry " + entryId + " of " + erpEntity + " not found");
                    return answer;
                }
                BigDecimal taxAmount = CommonUtil.getBigDecimalPro(finalTax.getOrDefault(entryId, ((Map<String, Object>) info.get("invoiceTaxAmount")).get(entryId)));
                DynamicObject row = ap.getDynamicObjectCollection("detailentry").addNew();
                row.set("e_sourcebillid", bill.getKey());
                row.set("e_sourcebillentryid", entryId);
                row.set("corebillid", src.get(0).get("corebillid"));
                row.set("e_quantity", CommonUtil.getBigDecimalPro(((Map<String, Object>) info.get("invoiceQty")).get(entryId)));
                row.set("e_amount", CommonUtil.getBigDecimalPro(((Map<String, Object>) info.get("invoiceAmount")).get(entryId)));
                row.set("e_pricetaxtotal", taxAmount);
                sum = sum.add(taxAmount);
                long core = src.get(0).getLong("corebillentryid");
                keys.add(byOrderEntry && core != 0 ? String.valueOf(core) : String.valueOf(entryId));
            }
        }
        String billno = "AP" + (QueryServiceHelper.query("ap_finapbill", "id", new QFilter[0]).size() + 1);
        ap.set("billno", billno);
        ap.set("invoicebillid", invoiceId);
        ap.set("srctype", srcType);
        ap.set("sourcebilltype", erpEntity);
        ap.set("ruleid", rule);
        ap.set("pricetaxtotal", sum);
        SaveServiceHelper.save(new DynamicObject[]{ap});
        Map<String, String> billNumber = new HashMap<>();
        keys.forEach(key -> billNumber.put(key, billno));
        answer.put("status", "200");
        answer.put("reason", "");
        answer.put("sumAmount", sum);
        answer.put("billNumber", billNumber);
        return answer;
    }
}
