/*
 * Turns purchase invoices into plain map payloads for AP bills, one map per invoice in input
 * order. Each map holds the invoice id, the bill number and an entry list with one map per detail
 * row of entryentity1.
 */
package kd.scm.pur.business;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 发票转换应付单辅助类
 */
public final class PurInvoiceTransferHelper {

    /**
     * 发票组装应付单：每张发票一份应付数据，分录取发票明细的来源分录及数量、金额
     *
     * @param invoices 采购发票
     * @return 应付单数据
     */
    public static List<Map<String, Object>> assembleInvoiceToAPBill(DynamicObject[] invoices) {
        // Sized to the invoice count; an empty array gives an empty list.
        List<Map<String, Object>> apBills = new ArrayList<>(invoices.length);
        for (DynamicObject invoice : invoices) {
            Map<String, Object> apBill = new HashMap<>(8);
            apBill.put("invoiceBillId", invoice.getPkValue());
            apBill.put("billno", invoice.getString("billno"));
            List<Map<String, Object>> entries = new ArrayList<>(8);
            // Row fields are renamed on the way: srcentryid1 becomes srcentryid, qty1 becomes qty,
            // actcheckamount becomes amount and actchecktaxamount becomes taxamount. Values are
            // copied as read, nulls included.
            for (DynamicObject row : invoice.getDynamicObjectCollection("entryentity1")) {
                Map<String, Object> entry = new HashMap<>(8);
                entry.put("srcentryid", row.getString("srcentryid1"));
                entry.put("qty", row.getBigDecimal("qty1"));
                entry.put("amount", row.getBigDecimal("actcheckamount"));
                entry.put("taxamount", row.getBigDecimal("actchecktaxamount"));
                entries.add(entry);
            }
            apBill.put("entry", entries);
            apBills.add(apBill);
        }
        return apBills;
    }
}
