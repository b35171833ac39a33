// Stand-in for the finance cloud's AP push service (fi/ap/ApAPIPushECService): pushes stored source bills to payables (ap_finapbill).
package kd.fi.ap.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.CommonUtil;

@SuppressWarnings("unchecked")
public class ApAPIPushECService {
    public List<Object> purInvoicePushApEntry(String target, String targetEntry, List<Map<String, Object>> params, List<Map<String, Object>> invParams) {
        return purInvoicePushApEntry(target, targetEntry, params, invParams, null);
    }

    /** One payable per source bill, a detail row per source entry with the invoice's figures (the source qty where none is given). */
    public List<Object> purInvoicePushApEntry(String target, String targetEntry, List<Map<String, Object>> params, List<Map<String, Object>> invParams, String ruleId) {
        // The convert rule is only checked to exist and is then stored on each payable; its field
        // mappings are never applied here, and the invoice's values go into fixed fields instead.
        if (ruleId != null && !QueryServiceHelper.exists("botp_convertrule", new QFilter[]{
                new QFilter("id", "=", ruleId).and("source", "=", target).and("target", "=", "ap_finapbill")})) {
            throw new KDBizException("Convert rule " + ruleId + " from " + target + " to ap_finapbill not found.");
        }
        int next = QueryServiceHelper.query("ap_finapbill", "id", new QFilter[0]).size();
        Map<Object, DynamicObject> bills = new LinkedHashMap<>();
        for (Map<String, Object> param : params) {
            Object srcId = param.get("sourBillId");
            Object srcEntryId = param.get("sourBillEntryId");
            DynamicObjectCollection src = QueryServiceHelper.query(target, targetEntry + ".qty qty," + targetEntry + ".corebillid corebillid",
                    new QFilter[]{new QFilter("id", "=", srcId).and(targetEntry + ".id", "=", srcEntryId)});
            if (src.isEmpty()) {
                throw new KDBizException("Source entry " + srcEntryId + " of " + target + " " + srcId + " not found.");
            }
            DynamicObject ap = bills.get(srcId);
            if (ap == null) {
                ap = BusinessDataServiceHelper.newDynamicObject("ap_finapbill");
                // Bill numbers come from a count of the payables already stored rather than from
                // the platform's coding rules: with 3 stored, the first new payable gets AP4 and
                // the next AP5.
                ap.set("billno", "AP" + (++next));
                ap.set("sourcebillid", srcId);
                ap.set("sourcebilltype", target);
                ap.set("ruleid", ruleId);
                for (Map<String, Object> inv : invParams) {
                    if (!inv.isEmpty()) {
                        DynamicObject row = ap.getDynamicObjectCollection("inventry").addNew();
                        row.set("i_srctype", inv.get("i_srctype"));
                        row.set("i_serialno", inv.get("i_serialno"));
                    }
                }
                bills.put(srcId, ap);
            }
            Map<String, Object> values = (Map<String, Object>) param.get("tarFieldValueMap");
            DynamicObject row = ap.getDynamicObjectCollection("detailentry").addNew();
            row.set("e_sourcebillid", srcId);
            row.set("e_sourcebillentryid", srcEntryId);
            row.set("corebillid", src.get(0).get("corebillid"));
            row.set("e_quantity", values.containsKey("quantity") ? values.get("quantity") : src.get(0).get("qty"));
            row.set("e_unitprice", values.get("price"));
            row.set("e_taxunitprice", values.get("pricetax"));
            row.set("e_amount", values.get("e_amount"));
            row.set("e_pricetaxtotal", values.get("e_pricetaxtotal"));
            row.set("e_discountmode", values.get("discountmode"));
            row.set("e_discountrate", values.get("discountrate"));
            ap.set("pricetaxtotal", ap.getBigDecimal("pricetaxtotal").add(CommonUtil.getBigDecimalPro(values.get("e_pricetaxtotal"))));
        }
        DynamicObject[] saved = bills.values().toArray(new DynamicObject[0]);
        SaveServiceHelper.save(saved);
        List<Object> ids = new ArrayList<>();
        for (DynamicObject ap : saved) {
            ids.add(ap.getPkValue());
        }
        return ids;
    }
}
