/*
 * Tests how PurInvoiceHelper pushes purchase invoices to AP payables (ap_finapbill), using
 * builders from InvoiceFixture. The cases cover one payable per source kind and writing payable
 * numbers back onto invoice lines. They also cover refused batches and reported errors, acceptance
 * lines, lookup of the stored rule parameter, and a failing AP service. Fixture state is reset
 * before each test. payables() loads every stored payable, which the tests index in creation
 * order, and detail takes a payable's first detail row.
 */
package kd.scm.pur.business;

import static kd.scm.pur.common.InvoiceFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.mservice.ApAPIPushECService;
import kd.scm.pur.business.bean.PushApBillResp;

class PurInvoiceHelperTest {
    @BeforeEach
    void setUp() {
        // Resetting lets every test expect its first payable to be numbered AP1.
        reset();
    }

    private static DynamicObject[] payables() {
        // A null filter loads every payable in the store.
        return BusinessDataServiceHelper.load("ap_finapbill", "id", null);
    }

    private static DynamicObject detail(DynamicObject payable) {
        return payable.getDynamicObjectCollection("detailentry").get(0);
    }

    @Test
    void batchPushApBillCreatesPayablesPerSourceKindAndWritesBackTheLines() {
        DynamicObject instock = source("im_purinbill", "pur_instock", 901L);
        DynamicObject receipt = source("im_purreceivebill", "pur_receipt", 902L);
        DynamicObject invoice = invoice("INV1");
        line(invoice, "pur_instock", instock);
        line(invoice, "pur_receipt", receipt, "actchecktaxamount", d("20"));
        save(invoice);

        // The invoice has one in-stock line and one receipt line, which are two source kinds.
        List<PushApBillResp> resps = PurInvoiceHelper.batchPushApBill(new DynamicObject[]{invoice});

        // Two source kinds give two responses, and the second one reports both numbers, AP1 and
        // AP2.
        assertEquals(2, resps.size());
        assertTrue(resps.get(1).getIsPushSuccess());
        assertEquals(Set.of("AP1", "AP2"), resps.get(1).getBillnoSet());
        DynamicObject[] aps = payables();
        assertEquals("im_purinbill", aps[0].getString("sourcebilltype"));
        // The payable detail's source entry id equals the srcentryid on the source bill's row.
        assertEquals(instock.getDynamicObjectCollection("materialentry").get(0).getLong("srcentryid"), detail(aps[0]).getLong("e_sourcebillentryid"));
        assertEquals(0, d("3").compareTo(detail(aps[0]).getBigDecimal("e_quantity")));
        assertEquals("SER-INV1", aps[0].getDynamicObjectCollection("inventry").get(0).getString("i_serialno"));
        // The receipt line's tax amount of 20 becomes the second payable's price-tax total.
        assertEquals(0, d("20").compareTo(aps[1].getBigDecimal("pricetaxtotal")));
        for (DynamicObject line : stored(invoice).getDynamicObjectCollection("entryentity1")) {
            // Each line reads isentrypay 1, then AP plus its seq, then pay type 1: seq 1 went to
            // AP1 and seq 2 to AP2.
            assertEquals("1AP" + line.getInt("seq") + "1", line.getString("isentrypay") + line.getString("entrypaybillno") + line.getString("entrypaytype"));
        }
    }

    @Test
    void batchWithNoUnpushedSourceLinesIsRefused() {
        DynamicObject invoice = invoice("INV1");
        // isentrypay 1 marks the only line as already pushed; with nothing left, the whole batch
        // throws and no payable is made.
        line(invoice, "pur_instock", source("im_purinbill", "pur_instock", 901L), "isentrypay", "1");
        save(invoice);
        assertThrows(KDBizException.class, () -> PurInvoiceHelper.batchPushApBill(new DynamicObject[]{invoice}));
        assertEquals(0, payables().length);
    }

    @Test
    void singleToApBillAndOriginToApBIllReturnThePayableNumbers() {
        DynamicObject first = invoice("INV1");
        line(first, "pur_instock", source("im_purinbill", "pur_instock", 901L));
        DynamicObject second = invoice("INV2");
        line(second, "pur_instock", source("im_purinbill", "pur_instock", 902L));
        save(first);
        save(second);

        // singleToApBill returns a message holding the payable number; originToApBIll returns the
        // set of numbers.
        assertEquals("生成应付成功，应付单号为[AP1]。", PurInvoiceHelper.singleToApBill(first, Map.of()));
        assertEquals(Set.of("AP2"), PurInvoiceHelper.originToApBIll(second, Map.of()));
        // originToApBIll also writes the number back onto the invoice line.
        assertEquals("AP2", stored(second).getDynamicObjectCollection("entryentity1").get(0).getString("entrypaybillno"));

        DynamicObject third = invoice("INV3");
        line(third, "pur_instock", source("im_purinbill", "pur_instock", 903L));
        DynamicObject orphan = obj("pur_receipt", "billno", "RC-ORPHAN");
        row(orphan, "materialentry", "srcbillid", "777", "srcentryid", "778");
        // The receipt's row points at source ids that do not exist, so singleToApBill throws with
        // Source entry 778 in its message.
        line(third, "pur_receipt", save(orphan));
        save(third);
        KDException error = assertThrows(KDException.class, () -> PurInvoiceHelper.singleToApBill(third, Map.of()));
        assertTrue(error.getMessage().contains("Source entry 778"));
    }

    @Test
    void checkPurInvoiceDataReportsPushedUnsignedUnauditedAndStopsAtGoodsPurchase() {
        DynamicObject pushed = invoice("P1");
        line(pushed, "pur_instock", source("im_purinbill", "pur_instock", 901L), "isentrypay", "1");
        // The check returns one message line per problem, in input order: already pushed, not
        // signed, and not audited.
        String message = PurInvoiceHelper.checkPurInvoiceData(new DynamicObject[]{pushed, invoice("U1", "cfmstatus", "A"), invoice("A1", "billstatus", "B")});
        assertEquals("单据P1已生成下游单据。\n单据U1，签收状态不是已签收，不能生成下游单据。\n单据A1，单据状态不是已审核，不能签收。\n", message);

        // An order of a goods-purchase business type, referenced by pobillid1, turns the check
        // into an exception naming the invoice instead of a message.
        DynamicObject order = obj("pur_order", "businesstype", save(obj("bd_biztype", "number", "GOODS", "goodspurchase", true)));
        row(order, "materialentry", "pobillid", "PO9");
        save(order);
        DynamicObject mall = invoice("G1");
        line(mall, "pur_instock", source("im_purinbill", "pur_instock", 902L), "pobillid1", "PO9");
        KDBizException error = assertThrows(KDBizException.class, () -> PurInvoiceHelper.checkPurInvoiceData(new DynamicObject[]{mall}));
        assertTrue(error.getMessage().contains("G1"));
    }

    @Test
    void acceptanceLineUnderControlSendsNoQuantitySoThePayableTakesTheSourceQuantity() {
        // With an acceptance line type and control criterion 1, the expected e_quantity of 4 comes
        // from the source bill, not the invoice line.
        DynamicObject lineType = save(obj("bd_linetype", "acceptance", true, "controlcriterion", "1"));
        DynamicObject receipt = source("pm_puracceptbill", "pur_receipt", 0L, "linetype", lineType);
        DynamicObject invoice = invoice("INV1");
        line(invoice, "pur_receipt", receipt, "linetype1", lineType);
        save(invoice);

        assertTrue(PurInvoiceHelper.batchPushApBill(new DynamicObject[]{invoice}).get(0).getIsPushSuccess());
        DynamicObject[] aps = payables();
        assertEquals("pm_puracceptbill", aps[0].getString("sourcebilltype"));
        assertEquals(0, d("4").compareTo(detail(aps[0]).getBigDecimal("e_quantity")));
    }

    @Test
    void plainReceiptAndAcceptanceLinesOfOneInvoiceArePushedEachFromItsOwnBill() {
        // One receipt line and one acceptance line on the same invoice give two payables, each
        // with a single detail row and its own sourcebilltype.
        DynamicObject lineType = save(obj("bd_linetype", "acceptance", true));
        DynamicObject receipt = source("im_purreceivebill", "pur_receipt", 902L);
        DynamicObject accept = source("pm_puracceptbill", "pur_receipt", 903L, "linetype", lineType);
        DynamicObject invoice = invoice("INV1");
        line(invoice, "pur_receipt", receipt);
        line(invoice, "pur_receipt", accept, "linetype1", lineType);
        save(invoice);

        List<PushApBillResp> resps = PurInvoiceHelper.batchPushApBill(new DynamicObject[]{invoice});

        assertTrue(resps.get(0).getIsPushSuccess() && resps.get(1).getIsPushSuccess());
        DynamicObject[] aps = payables();
        assertEquals(2, aps.length);
        assertEquals("im_purreceivebill", aps[0].getString("sourcebilltype"));
        assertEquals("pm_puracceptbill", aps[1].getString("sourcebilltype"));
        assertEquals(1, aps[0].getDynamicObjectCollection("detailentry").size());
        assertEquals(1, aps[1].getDynamicObjectCollection("detailentry").size());
    }

    @Test
    void aRefusedPushIsReportedAndTracedWhileTheRestOfTheBatchGoesOn() {
        DynamicObject orphan = obj("pur_instock", "billno", "IN-ORPHAN");
        row(orphan, "materialentry", "srcbillid", "777", "srcentryid", "778");
        DynamicObject broken = invoice("INV1");
        // INV1 points at an orphan in-stock row, INV3 names missing entry 404, and INV2 is
        // ordinary.
        line(broken, "pur_instock", save(orphan));
        DynamicObject fine = invoice("INV2");
        line(fine, "pur_instock", source("im_purinbill", "pur_instock", 901L));
        DynamicObject gone = invoice("INV3");
        line(gone, "pur_instock", source("im_purinbill", "pur_instock", 902L), "srcentryid1", "404");
        save(broken);
        save(fine);
        save(gone);

        List<PushApBillResp> resps = PurInvoiceHelper.batchPushApBill(new DynamicObject[]{broken, fine, gone});

        // Three invoices come back as only two responses and one payable, and the failure is
        // reported first.
        assertEquals(2, resps.size());
        assertFalse(resps.get(0).getIsPushSuccess());
        // The message starts with the invoice number, followed directly by the error text.
        assertTrue(resps.get(0).getMessage().startsWith("INV1Source entry 778"));
        assertTrue(resps.get(1).getIsPushSuccess());
        // The failed invoice's line stays unmarked, and one srm_exceptiontrace record is written
        // for it.
        assertEquals("", stored(broken).getDynamicObjectCollection("entryentity1").get(0).getString("isentrypay"));
        assertEquals(1, BusinessDataServiceHelper.load("srm_exceptiontrace", "id", null).length);
        assertEquals(1, payables().length);
    }

    @Test
    void theStoredRuleParameterReachesThePushAnUnknownRuleIsRefusedAndOnlyOutsourcingPushesWithoutIt() {
        DynamicObject rule = save(obj("botp_convertrule", "number", "R1", "source", "im_purinbill", "target", "ap_finapbill"));
        // The rule parameter value 404 points at no rule, so the first push fails.
        DynamicObject param = save(obj("scm_billparam", "entitynumber", "pur_invoice", "paramkey", "apbillbotprule", "paramvalue", "404"));
        DynamicObject invoice = invoice("INV1");
        line(invoice, "pur_instock", source("im_purinbill", "pur_instock", 901L));
        save(invoice);
        assertFalse(PurInvoiceHelper.batchPushApBill(new DynamicObject[]{invoice}).get(0).getIsPushSuccess());

        // Pointing the parameter at the stored rule lets the push succeed, and the payable carries
        // that ruleid.
        param.set("paramvalue", rule.getString("id"));
        save(param);
        assertTrue(PurInvoiceHelper.batchPushApBill(new DynamicObject[]{invoice}).get(0).getIsPushSuccess());
        assertEquals(rule.getString("id"), payables()[0].getString("ruleid"));

        // An outsourcing in-stock source pushes without a ruleid, while a later ordinary invoice
        // in the same batch still gets the rule.
        DynamicObject omStock = source("im_mdc_omcmplinbill", "pur_instock", 0L);
        omStock.set("businesstype", save(obj("bd_biztype", "number", "OM", "outsourcing", true)));
        DynamicObject omInvoice = invoice("INV2");
        line(omInvoice, "pur_instock", save(omStock));
        save(omInvoice);
        DynamicObject after = invoice("INV3");
        line(after, "pur_instock", source("im_purinbill", "pur_instock", 903L));
        save(after);
        List<PushApBillResp> resps = PurInvoiceHelper.batchPushApBill(new DynamicObject[]{omInvoice, after});
        assertTrue(resps.get(0).getIsPushSuccess() && resps.get(1).getIsPushSuccess());
        assertEquals("im_mdc_omcmplinbill", payables()[1].getString("sourcebilltype"));
        assertTrue(StringUtils.isEmpty(payables()[1].getString("ruleid")));
        assertEquals(rule.getString("id"), payables()[2].getString("ruleid"));
    }

    /** The AP service while it is down. */
    public static class DownService extends ApAPIPushECService {
        /**
         * Throws on every push, so the test sees how the helper reports a failing AP call.
         */
        @Override
        public List<Object> purInvoicePushApEntry(String target, String entry, List<Map<String, Object>> params, List<Map<String, Object>> invParams, String ruleId) {
            throw new IllegalStateException("AP service down");
        }
    }

    @Test
    void unreadableLineFiguresAndAServiceOutageFailThePush() {
        DynamicObject noTaxPrice = invoice("INV1");
        // A null actchecktaxprice on the line fails the push, and no payable is created.
        line(noTaxPrice, "pur_instock", source("im_purinbill", "pur_instock", 901L), "actchecktaxprice", null);
        save(noTaxPrice);
        assertFalse(PurInvoiceHelper.batchPushApBill(new DynamicObject[]{noTaxPrice}).get(0).getIsPushSuccess());
        assertEquals(0, payables().length);

        DynamicObject invoice = invoice("INV2");
        line(invoice, "pur_instock", source("im_purinbill", "pur_instock", 902L));
        save(invoice);
        // Replaces the registered AP service in the shared registry; the finally block puts the
        // old one back so later tests find it.
        Object service = DispatchServiceHelper.SERVICES.put("fi/ap/ApAPIPushECService", new DownService());
        try {
            PushApBillResp resp = PurInvoiceHelper.batchPushApBill(new DynamicObject[]{invoice}).get(0);
            assertFalse(resp.getIsPushSuccess());
            // The exception text is carried into the response message.
            assertTrue(resp.getMessage().contains("AP service down"));
        } finally {
            DispatchServiceHelper.SERVICES.put("fi/ap/ApAPIPushECService", service);
        }
    }
}
