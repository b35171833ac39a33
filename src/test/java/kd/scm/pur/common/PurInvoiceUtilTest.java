/*
 * Exercises PurInvoiceUtil against bills built by InvoiceFixture in the in-memory store: making
 * payables from invoices, reading ERP ids and conversion rules from invoice lines, and lookups of
 * business types and logistics forms. Every test starts from setUp, which clears the store and
 * saves an enabled EAS API configuration. Tests that need another ERP type or a write-off setting
 * save extra configuration records on top of that one. Results are checked both in the returned
 * maps and by reloading the invoice with stored, so the assertions cover what was written back.
 * The nested View stands in for the form view and records what PurInvoiceUtil sends to it.
 */
package kd.scm.pur.common;

import static kd.scm.pur.common.InvoiceFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class PurInvoiceUtilTest {
    /** The form's view, as a form hands it in. */
    static class View implements IFormView {
        /**
         * View draws nothing: tips keeps each message in order, updates counts updateView calls,
         * and shown holds only the last form opened.
         */
        final List<String> tips = new ArrayList<>();
        int updates;
        /**
         * Stays null until showForm is called; the logistics test relies on this to see that no
         * form was opened.
         */
        FormShowParameter shown;

        public void showTipNotification(String message) { tips.add(message); }

        public void updateView() { updates++; }

        public void showForm(FormShowParameter parameter) { shown = parameter; }
    }

    @BeforeEach
    void setUp() {
        // reset comes first because it clears the store; the EAS configuration saved after it is
        // the default for every test.
        reset();
        save(obj("srm_apiconfig", "erptype", "EAS", "enable", true));
    }

    /**
     * Overrides cfmstatus to A so the invoice is not yet confirmed, and links its one line to the
     * instock's first SRM entry. Tests pass 901, the core order entry that source gives the ERP
     * row, or 999, which matches no entry.
     */
    private static DynamicObject unconfirmedInvoice(DynamicObject instock, String poEntryId) {
        DynamicObject invoice = invoice("INV1", "cfmstatus", "A");
        line(invoice, "pur_instock", instock, "poentryid1", poEntryId);
        return save(invoice);
    }

    private static DynamicObject[] payables() {
        // Loads the ap_finapbill records with no filter; tests use it to find the payable that was
        // made, or to see that none was.
        return BusinessDataServiceHelper.load("ap_finapbill", "id", null);
    }

    @Test
    void toInvoiceConfirmsWithTheErpAndWritesBackThePayables() {
        DynamicObject instock = source("im_purinbill", "pur_instock", 901L);
        DynamicObject invoice = unconfirmedInvoice(instock, "901");

        // The map gives the conversion rule for each source kind; the payable's ruleid is checked
        // against R1 below.
        Map<String, Object> result = PurInvoiceUtil.toInvoice(new DynamicObject[]{invoice}, Map.of("instock", "R1"));

        // The message names the invoice INV1 and the payable number AP1, and it must match
        // exactly, spacing included.
        assertEquals(Map.of("success", true, "msg", "发票单号：INV1生成应付单单据编号： AP1;"), result);
        DynamicObject stored = stored(invoice);
        DynamicObject storedLine = stored.getDynamicObjectCollection("entryentity1").get(0);
        // Confirmation moves cfmstatus from A to B, sets ispay on the head and isentrypay on the
        // line to 1, and writes the payable's number to the line.
        assertEquals(List.of("B", "1", "AP1", "1"), List.of(stored.getString("cfmstatus"), stored.getString("ispay"),
                storedLine.getString("entrypaybillno"), storedLine.getString("isentrypay")));
        // compareTo rather than equals, so 33.9 matches whatever scale the stored value has, for
        // example 33.90.
        assertEquals(0, d("33.9").compareTo(stored.getBigDecimal("payableamt")));
        DynamicObject ap = payables()[0];
        assertEquals("R1", ap.getString("ruleid"));
        // The payable's detail row must point at the ERP entry that the SRM entry came from, not
        // at the SRM entry itself.
        assertEquals(instock.getDynamicObjectCollection("materialentry").get(0).getLong("srcentryid"),
                ap.getDynamicObjectCollection("detailentry").get(0).getLong("e_sourcebillentryid"));
    }

    @Test
    void toInvoiceWithAViewShowsTheTipAndLeavesARefusedInvoiceUnconfirmed() {
        // srcbillid 777 and srcentryid 778 name no ERP bill saved in this test, so this instock
        // traces back to nothing.
        DynamicObject orphan = obj("pur_instock", "billno", "IN-ORPHAN");
        row(orphan, "materialentry", "srcbillid", "777", "srcentryid", "778");
        DynamicObject invoice = unconfirmedInvoice(save(orphan), "901");
        View view = new View();

        // With a view passed in, the outcome is reported through it; the test expects one tip and
        // one updateView call.
        PurInvoiceUtil.toInvoice(new DynamicObject[]{invoice}, Map.of(), view);

        assertEquals(List.of("生成应付后台任务执行中，稍后请刷新\u001d查询。"), view.tips);
        assertEquals(1, view.updates);
        // cfmstatus stays A and no payable exists, so a refused invoice is neither confirmed nor
        // partly written.
        assertEquals("A", stored(invoice).getString("cfmstatus"));
        assertEquals(0, payables().length);
    }

    @Test
    void easWriteOffRefusalWithStatus500StillMarksTheLinesPaid() {
        // Saves the write-off parameter as Y and a second EAS configuration with scm set, on top
        // of the one from setUp.
        save(obj("pur_updateparamconfig", "paramkey", "writeoffkey", "paramvalue", "Y"));
        save(obj("srm_apiconfig", "erptype", "EAS", "enable", true, "scm", true));
        DynamicObject instock = source("im_purinbill", "pur_instock", 901L);
        DynamicObject invoice = unconfirmedInvoice(instock, "901");
        // A payable already tied to this invoice through invoicebillid and to the same ERP entry;
        // the "already has a payable" refusal checked below concerns it.
        DynamicObject old = obj("ap_finapbill", "billno", "AP-OLD", "invoicebillid", invoice.getString("id"));
        row(old, "detailentry", "e_sourcebillentryid", instock.getDynamicObjectCollection("materialentry").get(0).get("srcentryid"));
        save(old);

        Map<String, Object> result = PurInvoiceUtil.toInvoice(new DynamicObject[]{invoice}, Map.of());

        assertEquals(false, result.get("success"));
        assertTrue(result.get("msg").toString().contains("already has a payable"));
        DynamicObject stored = stored(invoice);
        DynamicObject storedLine = stored.getDynamicObjectCollection("entryentity1").get(0);
        // Although success is false, the line is marked paid (isentrypay 1, entrypaytype 1), while
        // the head stays at A and no payable number is written.
        assertEquals(List.of("A", "1", "1", ""), List.of(stored.getString("cfmstatus"), storedLine.getString("isentrypay"),
                storedLine.getString("entrypaytype"), storedLine.getString("entrypaybillno")));
    }

    @Test
    void withXkConfigTheErpKeysBySourceEntryAndLinesMatchThroughTheirInstockEntry() {
        save(obj("srm_apiconfig", "erptype", "XK", "enable", true, "scm", true));
        // The line claims order entry 999, while the ERP row's core entry is 901, so the line can
        // only receive AP1 if it is matched through its instock entry.
        DynamicObject invoice = unconfirmedInvoice(source("im_purinbill", "pur_instock", 901L), "999");

        assertEquals(true, PurInvoiceUtil.toInvoice(new DynamicObject[]{invoice}, Map.of()).get("success"));
        assertEquals("AP1", stored(invoice).getDynamicObjectCollection("entryentity1").get(0).getString("entrypaybillno"));
    }

    @Test
    void getInfoSendsNoBankAccountForASupplierWithoutOne() {
        DynamicObject invoice = unconfirmedInvoice(source("im_purinbill", "pur_instock", 901L), "901");
        // Clears the bank rows on the invoice's in-memory supplier after saving; getInfo is given
        // this same object, so it finds no account and must send an empty xhf_yhzh.
        invoice.getDynamicObject("supplier").getDynamicObjectCollection("entry_bank").clear();
        assertEquals("", PurInvoiceUtil.getInfo(invoice, "instock").get("xhf_yhzh"));
    }

    /**
     * Expected ids for one SRM bill: the ERP bill and the ERP entry that its first entry came
     * from, each as a one-element set of strings.
     */
    private static Map<String, Object> erpIds(DynamicObject srm) {
        DynamicObject entry = srm.getDynamicObjectCollection("materialentry").get(0);
        return Map.of("billId", Set.of(entry.getString("srcbillid")), "entryId", Set.of(entry.getString("srcentryid")));
    }

    @Test
    void getBillIdInfoReadsEachInvoicesOwnLinesAndPassesChecksTracedToOtherBills() {
        save(obj("srm_apiconfig", "erptype", "XK", "enable", true, "scm", true));
        DynamicObject receipt = source("im_purreceivebill", "pur_receipt", 902L);
        DynamicObject check = obj("pur_check");
        // A pur_check linked from the receipt by botp_bflink, whose entry's srcentryid is the
        // receipt entry's id; despite it, the expected appurreced ids are the receipt's own.
        row(check, "materialentry", "srcentryid", receipt.getDynamicObjectCollection("materialentry").get(0).getString("id"));
        save(check);
        save(obj("botp_bflink", "sourceentity", "pur_receipt", "sourceid", receipt.getPkValue(), "targetentity", "pur_check", "targetid", check.getPkValue()));
        DynamicObject instock = source("im_purinbill", "pur_instock", 901L);
        // INV2 is not saved, and INV1 beside it has no entryentity1 lines, so each key must come
        // from INV2's own lines: instock from the pur_instock line and appurreced from the
        // pur_receipt line.
        DynamicObject invoice = invoice("INV2");
        line(invoice, "pur_instock", instock);
        line(invoice, "pur_receipt", receipt, "pobillid1", "PO1", "poentryid1", "POE1");

        assertEquals(Map.of("instock", erpIds(instock), "appurreced", erpIds(receipt)),
                PurInvoiceUtil.getBillIdInfo(new DynamicObject[]{invoice("INV1"), invoice}));
    }

    @Test
    void getBotpRuleAsksTheChannelsErpAndFoldsItsErrors() {
        // One channel per ERP type; only EAS has an srm_apiconfig (saved in setUp), so the XK line
        // gets an error entry instead of rules.
        DynamicObject eas = save(obj("sccore_jointchannel", "number", "C1", "systemtype", "EAS"));
        DynamicObject xk = save(obj("sccore_jointchannel", "number", "C2", "systemtype", "XK"));
        // R1 converts im_purinbill, the ERP type of the instock's source bill, into ap_finapbill,
        // so it is the rule expected for the EAS channel.
        save(obj("botp_convertrule", "number", "R1", "source", "im_purinbill", "target", "ap_finapbill"));
        DynamicObject instock = source("im_purinbill", "pur_instock", 901L);
        DynamicObject viaEas = invoice("INV1");
        line(viaEas, "pur_instock", instock, "jointdatachannelid", eas.getPkValue());
        DynamicObject viaXk = invoice("INV2");
        line(viaXk, "pur_instock", instock, "jointdatachannelid", xk.getPkValue());
        save(viaEas);
        save(viaXk);

        Map<String, String> rules = PurInvoiceUtil.getBotpRule(new DynamicObject[]{viaEas}, "ap_finapbill");
        // Rules come back as JSON text keyed by source kind; finding the number field with R1 is
        // enough to show that R1 was returned.
        assertTrue(rules.get("instock").contains("\"number\":\"R1\""));
        // The missing configuration comes back as an error object in the same JSON list shape, not
        // as an exception.
        assertEquals(Map.of("instock", "[{\"error\":\"No API configuration for system XK \"}]"),
                PurInvoiceUtil.getBotpRule(new DynamicObject[]{viaXk}, "ap_finapbill"));
    }

    @Test
    void showJdInvoiceLogisticsOpensTheLogisticsFormOnlyForSomeOrders() {
        View view = new View();
        // An empty order list opens no form, so shown stays null.
        PurInvoiceUtil.showJdInvoiceLogistics(List.of(), view);
        assertNull(view.shown);

        PurInvoiceUtil.showJdInvoiceLogistics(List.of("JD1"), view);
        // One JD order opens pbd_logistics modally, with the order ids, "invoice" as the logistics
        // type and "jd" as the platform in its custom parameters.
        assertEquals("pbd_logistics", view.shown.getFormId());
        assertEquals(ShowType.Modal, view.shown.getOpenStyle().getShowType());
        assertEquals(Map.of("LOGISTICS_TYPE", "invoice", "JDCHILDORDERIDS", List.of("JD1"), "platform", "jd"), view.shown.getCustomParams());
    }

    @Test
    void bizTypeComesFromTheOrderOfTheFirstNonDeductionLine() {
        // GOODS has goodspurchase set and 110 does not; the loop below gives PO1 type 110 and PO2
        // type GOODS.
        DynamicObject goods = save(obj("bd_biztype", "number", "GOODS", "goodspurchase", true));
        DynamicObject plain = save(obj("bd_biztype", "number", "110"));
        for (Object[] order : new Object[][]{{"PO1", plain}, {"PO2", goods}}) {
            DynamicObject bill = obj("pur_order", "businesstype", order[1]);
            row(bill, "materialentry", "pobillid", order[0]);
            save(bill);
        }
        // pur_deduct is mapped as a deduction bill type, so the first line (pur_deduct, PO1) is
        // passed over and the type comes from PO2 on the second line.
        save(obj("pur_checkmapping", "billtype", "pur_deduct", "isdeduct", true));
        DynamicObject invoice = invoice("INV1");
        DynamicObject instock = source("im_purinbill", "pur_instock", 901L);
        line(invoice, "pur_deduct", instock, "pobillid1", "PO1");
        line(invoice, "pur_instock", instock, "pobillid1", "PO2");

        assertEquals(goods.getLong("id"), PurInvoiceUtil.getBizTypeId(invoice));
        assertEquals(plain.getLong("id"), PurInvoiceUtil.getBizTypeIdByPoBillId("PO1"));
        // An order number with no saved order gives 0 rather than an exception.
        assertEquals(0L, PurInvoiceUtil.getBizTypeIdByPoBillId("PO404"));
        assertTrue(PurInvoiceUtil.checkIsGoodsBizTypeId("PO2"));
        assertFalse(PurInvoiceUtil.checkIsGoodsBizTypeId("PO1"));
    }
}
