/*
 * Checks the quantity helpers used in purchase matching: available and unverified quantities of
 * stock, receipt, return and check rows, the unaudit-and-delete of module lists, and acceptance
 * bills pushed from sales-out-stock data. setUp clears the in-memory store and rebuilds the same
 * base data before each test: material M1, units BOX and PCS, a BOX-to-PCS conversion of 2/1 for
 * that material, and an EAS joint channel. A stock row carrying both a srcentryid and the
 * channel's jointdatachannelid is read against the ERP row it names, while a row without the
 * channel uses its own unmatch figures. Many expected values follow from that split and the 2/1
 * ratio.
 */
package kd.scm.pur.business;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.InMemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class PurQuantityJobsTest {
    /**
     * Rebuilt by setUp for every test, so tests may save changes to these objects without
     * affecting one another.
     */
    private DynamicObject material, box, pcs, channel;

    @BeforeEach
    void setUp() {
        InMemoryStore.clear();
        RequestContext.set(new RequestContext());
        material = save(obj("bd_material", "number", "M1"));
        // masterid points back at the material itself, and the material is saved again so the
        // stored copy holds that link.
        material.set("masterid", material);
        save(material);
        box = save(obj("bd_measureunits", "number", "BOX", "precision", 2, "precisionaccount", "1"));
        pcs = save(obj("bd_measureunits", "number", "PCS", "precision", 2, "precisionaccount", "1"));
        // Numerator 2 over denominator 1 makes one BOX two PCS. b3 and b9 derive base quantities
        // from this ratio, and b9 later raises the numerator to 12.
        save(obj("bd_multimeasureunit", "material", material, "srcunit", box, "desunit", pcs, "numerator", 2, "denominator", 1));
        channel = save(obj("sccore_jointchannel", "number", "EAS1", "systemtype", "EAS"));
    }

    static DynamicObject obj(String entity, Object... kv) {
        return set(BusinessDataServiceHelper.newDynamicObject(entity), kv);
    }

    static DynamicObject set(DynamicObject o, Object... kv) {
        // Pairs are applied in order, so a later pair overrides an earlier one. An odd-length list
        // throws on its missing value.
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    /**
     * The new row is attached to the bill's entry collection but is not saved; callers save the
     * bill.
     */
    static DynamicObject row(DynamicObject bill, String entry, Object... kv) {
        return set(bill.getDynamicObjectCollection(entry).addNew(), kv);
    }

    static DynamicObject save(DynamicObject o) {
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }

    /** An ERP bill row of the channel: qty/baseqty with verified parts. */
    private long erpRow(String entity, String qty, String baseQty, String verify, String verifyBase) {
        // The ERP bill points at the EAS channel. Its row's qty less verifyqty is what an
        // ERP-backed stock row reports, e.g. 10 - 4 = 6 in b1.
        DynamicObject bill = obj(entity, "billno", "ERP", "jointchannel", channel);
        DynamicObject r = row(bill, "billentry", "qty", new BigDecimal(qty), "baseqty", new BigDecimal(baseQty),
            "verifyqty", new BigDecimal(verify), "verifybaseqty", new BigDecimal(verifyBase));
        save(bill);
        // The row id is what stock rows put in srcentryid to reference this ERP row.
        return r.getLong("id");
    }

    /** A pur_instock row: qty, basicqty, unmatchqty, unmatchbaseqty, then field/value pairs. */
    private DynamicObject stockRow(String qty, String basicQty, String unmatch, String unmatchBase, Object... kv) {
        DynamicObject bill = obj("pur_instock", "billno", "IN-1");
        // Defaults are set first and kv last, so extra pairs such as businessdirect or srcentryid
        // add to or override the defaults; srcbilltype stays im_purinbill unless kv replaces it.
        DynamicObject r = set(row(bill, "materialentry", "qty", new BigDecimal(qty), "basicqty", new BigDecimal(basicQty), "unmatchqty",
            new BigDecimal(unmatch), "unmatchbaseqty", new BigDecimal(unmatchBase), "srcbilltype", "im_purinbill", "material", material), kv);
        save(bill);
        return r;
    }

    private static Map<String, BigDecimal> qty(Map<String, Map<String, BigDecimal>> result, DynamicObject row) {
        // Results are keyed by the row id as a string, not as a long.
        return result.get(row.getString("id"));
    }

    private static void assertQty(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " <> " + actual);
    }

    @Test
    void b1StockAvailableQtyFromErpElseLocal() {
        // ERP row with 10 and 20 in total, of which 4 and 8 are verified.
        long erp = erpRow("im_purinbill", "10", "20", "4", "8");
        // With the channel and srcentryid set, the expected 6 and 12 are 10 - 4 and 20 - 8 from
        // the ERP row, not this row's own 9 and 18.
        DynamicObject viaErp = stockRow("10", "20", "9", "18", "srcentryid", String.valueOf(erp), "jointdatachannelid", channel.getLong("id"));
        // srcentryid 777 names no ERP row and no channel is set, so the row's own unmatch figures,
        // 3 and 3, are expected.
        DynamicObject local = stockRow("5", "5", "3", "3", "srcentryid", "777");
        Map<String, Map<String, BigDecimal>> result = PurStockAvailableMatchBasicQtyHelper.assembleMatchAvailableBasicQty("pur_instock",
            Arrays.asList(viaErp.getLong("id"), local.getLong("id")), new HashMap<>());
        assertQty("6", qty(result, viaErp).get("unverifyqty"));
        assertQty("12", qty(result, viaErp).get("unverifybaseqty"));
        assertQty("3", qty(result, local).get("unverifyqty"));
        assertQty("3", qty(result, local).get("unverifybaseqty"));
    }

    @Test
    void b2JointBillRowsBecomePlainObjects() {
        DynamicObject r = stockRow("1", "1", "1", "1", "srcentryid", "55", "jointdatachannelid", channel.getLong("id"));
        // The bill is reloaded so that assembleJointBill receives stored rows; r's parent is the
        // pur_instock bill built in stockRow.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(((DynamicObject) r.getParent()).getPkValue(), "pur_instock");
        // Each row becomes one flat object carrying its bill's id and billno next to the row
        // fields; the channel id is compared as a string.
        List<DynamicObject> plain = PurStockAvailableMatchBasicQtyHelper.assembleJointBill(bill.getDynamicObjectCollection("materialentry"));
        assertEquals(1, plain.size());
        assertEquals(bill.getLong("id"), plain.get(0).getLong("id"));
        assertEquals("IN-1", plain.get(0).getString("billno"));
        assertEquals(channel.getString("id"), plain.get(0).getString("jointdatachannelid"));
        assertEquals("55", plain.get(0).getString("srcentryid"));
        assertEquals("im_purinbill", plain.get(0).getString("srcbilltype"));
    }

    /** A pur_check row on the given pur_instock row, in BOX with base PCS, 2 invoiced. */
    private DynamicObject checkRow(DynamicObject stock) {
        DynamicObject bill = obj("pur_check", "billno", "CK-1");
        // srcentryid ties this check row to the stock row; qty 10 BOX equals basicqty 20 PCS under
        // the 2/1 ratio.
        DynamicObject r = row(bill, "materialentry", "srcbilltype", "pur_instock", "srcentryid", stock.getString("id"), "material", material,
            "unit", box, "basicunit", pcs, "qty", new BigDecimal("10"), "basicqty", new BigDecimal("20"), "suminvqty", new BigDecimal("2"));
        save(bill);
        return r;
    }

    @Test
    void b3CheckAvailableQtyLessInvoicedInBaseUnit() {
        // The stock row has 8 unmatched (16 in base).
        DynamicObject check = checkRow(stockRow("10", "20", "8", "16"));
        Map<String, String> params = new HashMap<>();
        Map<Long, Map<String, BigDecimal>> result = PurAvailableCheckBasicQtyHelper.assembleMatchAvailableBasicQty(
            Collections.singletonList(check.getLong("id")), params);
        // 8 unmatched less 2 invoiced gives 6, and 12 is that 6 BOX in PCS at 2/1. The helper also
        // fills params with the source bill type.
        assertQty("6", result.get(check.getLong("id")).get("qty"));
        assertQty("12", result.get(check.getLong("id")).get("basicqty"));
        assertEquals("im_purinbill", params.get("srcbilltype"));
    }

    @Test
    void b4DetailUnmatchedQtyAndTaxAmountFromSource() {
        DynamicObject stock = stockRow("10", "20", "8", "16");
        // The detail row is never saved. Its starting unmatchqty of 100 must be replaced by the
        // stock row's 8, and 8 × taxprice 1.5 gives the 12 unmatchtaxamount.
        DynamicObject detail = row(obj("pur_checkdetail"), "entryentity", "srcbilltype", "pur_instock", "entryid", stock.getString("id"),
            "unmatchqty", new BigDecimal("100"), "taxprice", new BigDecimal("1.5"));
        PurAvailableCheckBasicQtyHelper.assembleDetailmatchQty(Collections.singletonList(detail));
        assertQty("8", detail.getBigDecimal("unmatchqty"));
        assertQty("12", detail.getBigDecimal("unmatchtaxamount"));
    }

    @Test
    void b5OutsourcingDetailSuffix3FromErp() {
        // A business type flagged outsourcing goes on the detail row. Its ERP row is in
        // im_mdc_omcmplinbill, while the stock row keeps srcbilltype im_purinbill.
        DynamicObject om = save(obj("bd_biztype", "number", "OM1", "outsourcing", true));
        long erp = erpRow("im_mdc_omcmplinbill", "9", "9", "2", "2");
        DynamicObject stock = stockRow("9", "9", "9", "9", "srcentryid", String.valueOf(erp), "jointdatachannelid", channel.getLong("id"));
        // Every detail field carries the suffix 3 and sits in entryentity3. The expected 7 is ERP
        // qty 9 less 2 verified, and 7 × taxprice 2 = 14.
        DynamicObject detail = row(obj("pur_checkdetail"), "entryentity3", "srcbilltype3", "pur_instock", "entryid3", stock.getString("id"),
            "businesstype_in3", om, "unmatchqty3", new BigDecimal("9"), "taxprice3", new BigDecimal("2"));
        PurAvailableCheckBasicQtyHelper.modifyDetailmatchQty(Collections.singletonList(detail));
        assertQty("7", detail.getBigDecimal("unmatchqty3"));
        assertQty("14", detail.getBigDecimal("unmatchtaxamount3"));
    }

    @Test
    void b6BusinessDirectFromSourceRow() {
        // Only the first stock row sets businessdirect; the second sets none and is expected to
        // come out as normal.
        DynamicObject ret = stockRow("1", "1", "1", "1", "businessdirect", "return");
        DynamicObject normal = stockRow("1", "1", "1", "1");
        DynamicObject bill = obj("pur_checkdetail");
        DynamicObject r1 = row(bill, "entryentity", "srcbilltype", "pur_instock", "entryid", ret.getString("id"));
        DynamicObject r2 = row(bill, "entryentity", "srcbilltype", "pur_instock", "entryid", normal.getString("id"));
        PurAvailableCheckBasicQtyHelper.assembleDetailBusinessDirect(Arrays.asList(r1, r2));
        assertEquals("return", r1.getString("businessdirect"));
        assertEquals("normal", r2.getString("businessdirect"));
    }

    @Test
    void b7AvailableMatchQtyPerSourceKind() {
        DynamicObject receipt = obj("pur_receipt", "billno", "RC-1");
        // qty 4 plays no part; the available figure is unmatchqty 3, keyed by the row id as a
        // string.
        DynamicObject r = row(receipt, "materialentry", "qty", new BigDecimal("4"), "unmatchqty", new BigDecimal("3"));
        save(receipt);
        // Maps a source entity name to the ids of its rows to be checked.
        Map<String, java.util.Collection<Long>> checkData = new HashMap<>();
        checkData.put("pur_receipt", Collections.singleton(r.getLong("id")));
        Map<String, BigDecimal> result = PurAvailableCheckBasicQtyHelper.assembleAvailableMatchQty(checkData, new HashMap<>());
        assertQty("3", result.get(r.getString("id")));
    }

    private DynamicObject moduleList(String status, String mftEntryId) {
        // Each list is its own saved bill found by mftorderentryid, with a billno built from that
        // id.
        return save(obj("pur_modulelist", "billno", "ML-" + mftEntryId, "billstatus", status, "mftorderentryid", mftEntryId));
    }

    @Test
    void b8ModuleListsUnauditedAndDeleted() {
        // One audited (C) and one saved-only (A) list; both are removed and both ids are reported.
        moduleList("C", "MO-1");
        moduleList("A", "MO-2");
        Map<String, Object> result = PurModuleListHelper.unAuditAndDeletePurModuleList(Arrays.asList("MO-1", "MO-2"));
        assertEquals(Boolean.TRUE, result.get("success"));
        assertEquals("", result.get("message"));
        // Compared as sets because the order of the returned ids is not asserted.
        assertEquals(new HashSet<>(Arrays.asList("MO-1", "MO-2")), new HashSet<>((List<?>) result.get("ids")));
        assertTrue(InMemoryStore.loadAll("pur_modulelist").isEmpty());
    }

    @Test
    void b8ConsumedModuleListBlocksAndIsNamed() {
        moduleList("C", "MO-1");
        // MO-3's list is referenced through srcbillentryid by a row of an audited consume bill,
        // which must block its unaudit and delete.
        DynamicObject consumed = moduleList("C", "MO-3");
        DynamicObject consume = obj("pur_moduleconsume", "billno", "MC-9", "billstatus", "C");
        row(consume, "materialentry", "srcbillentryid", consumed.getString("id"));
        save(consume);
        Map<String, Object> result = PurModuleListHelper.unAuditAndDeletePurModuleList(Arrays.asList("MO-1", "MO-3"));
        assertEquals(Boolean.FALSE, result.get("success"));
        assertTrue(((String) result.get("message")).contains("MC-9"));
        // MO-1 is still processed, so only the consumed list remains in the store, and it stays
        // audited.
        assertEquals(Collections.singletonList("MO-1"), result.get("ids"));
        assertEquals(1, InMemoryStore.loadAll("pur_modulelist").size());
        assertEquals("C", InMemoryStore.load("pur_modulelist", consumed.getPkValue()).getString("billstatus"));
    }

    /** An unsaved acceptance bill with one row (mainbillentryid 5001) of 10 BOX. */
    private DynamicObject acceptBill() {
        DynamicObject bill = obj("pur_accept", "billno", "AC-1");
        // The row uses the field name baseUnit as written, with qty 10 BOX.
        row(bill, "billentry", "mainbillentryid", "5001", "material", material, "unit", box, "baseUnit", pcs, "qty", BigDecimal.TEN);
        return bill;
    }

    @Test
    void b9PushSplitsRowsAndSetsBillFields() throws Exception {
        // With splitrow, the JSON array under key 5001, the row's mainbillentryid, splits that row
        // into one row per element, numbered by seq.
        Map<String, String> params = new HashMap<>();
        params.put("ispur", "true");
        params.put("splitstrategy", "splitrow");
        params.put("5001", "[{\"qty\":\"3\",\"note\":\"a\"},{\"qty\":\"7\",\"note\":\"b\"}]");
        DynamicObject split = save(PurSalStockPushHelper.pushAcceptBillByPurSaloutstock(Collections.singletonList(acceptBill()), params).get(0));
        List<DynamicObject> rows = InMemoryStore.load("pur_accept", split.getPkValue()).getDynamicObjectCollection("billentry");
        assertEquals(2, rows.size());
        assertEquals(Arrays.asList(1, 2, "a", "b"), Arrays.asList(rows.get(0).getInt("seq"), rows.get(1).getInt("seq"),
            rows.get(0).getString("note"), rows.get(1).getString("note")));
        // 3 and 7 BOX become 6 and 14 PCS at 2/1.
        assertQty("6", rows.get(0).getBigDecimal("baseqty"));
        assertQty("14", rows.get(1).getBigDecimal("baseqty"));

        params.clear();
        params.put("ispur", "true");
        // With splitbill, the quantity is read from key qty_ followed by the mainbillentryid; 4
        // BOX gives base 8.
        params.put("splitstrategy", "splitbill");
        params.put("qty_5001", "4");
        params.put("ispresent", "true");
        params.put("taxprice", "1.25");
        // acceptdate is text in the same pattern the assertion parses it with.
        params.put("acceptdate", "2024-01-02 03:04:05");
        DynamicObject bill = save(PurSalStockPushHelper.pushAcceptBillByPurSaloutstock(Collections.singletonList(acceptBill()), params).get(0));
        DynamicObject stored = InMemoryStore.load("pur_accept", bill.getPkValue());
        DynamicObject r = stored.getDynamicObjectCollection("billentry").get(0);
        assertQty("8", r.getBigDecimal("baseqty"));
        assertTrue(r.getBoolean("ispresent"));
        assertQty("1.25", r.getBigDecimal("taxprice"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-01-02 03:04:05"), stored.getDate("acceptdate"));

        // PCS gets precisionaccount 3 and the conversion numerator becomes 12. The rerun keeps the
        // splitbill params, so 2 BOX gives 24 PCS, read from the pushed bill without saving it.
        save(set(pcs, "precisionaccount", "3"));
        save(set(InMemoryStore.loadAll("bd_multimeasureunit").get(0), "numerator", 12));
        params.put("qty_5001", "2");
        r = PurSalStockPushHelper.pushAcceptBillByPurSaloutstock(Collections.singletonList(acceptBill()), params).get(0).getDynamicObjectCollection("billentry").get(0);
        assertQty("24", r.getBigDecimal("baseqty"));
    }

    @Test
    void returnRowsAreNonPositiveLocallyButErpFiguresAreKept() {
        // A local return row's unmatchqty 4 comes back as -4, while the ERP-backed return row
        // keeps 6 - 1 = 5 positive.
        DynamicObject ret = stockRow("5", "5", "4", "4", "businessdirect", "return");
        long erp = erpRow("im_purinbill", "6", "6", "1", "1");
        DynamicObject retViaErp = stockRow("5", "5", "4", "4", "businessdirect", "return", "srcentryid", String.valueOf(erp),
            "jointdatachannelid", channel.getLong("id"));
        Map<String, Map<String, BigDecimal>> result = PurStockAvailableMatchBasicQtyHelper.assembleMatchAvailableBasicQty("pur_instock",
            Arrays.asList(ret.getLong("id"), retViaErp.getLong("id")), new HashMap<>());
        assertQty("-4", qty(result, ret).get("unverifyqty"));
        assertQty("5", qty(result, retViaErp).get("unverifyqty"));

        DynamicObject receipt = obj("pur_receipt", "billno", "RC-1", "isreturn", true);
        // On an isreturn receipt, both 3 and the already negative -3 come back as -3, so the sign
        // is forced negative rather than flipped.
        DynamicObject r = row(receipt, "materialentry", "qty", new BigDecimal("4"), "unmatchqty", new BigDecimal("3"), "unmatchbaseqty", new BigDecimal("-3"));
        save(receipt);
        result = PurStockAvailableMatchBasicQtyHelper.assembleMatchAvailableBasicQty("pur_receipt", Collections.singleton(r.getLong("id")), new HashMap<>());
        assertQty("-3", qty(result, r).get("unverifyqty"));
        assertQty("-3", qty(result, r).get("unverifybaseqty"));

        DynamicObject returned = obj("pur_return", "billno", "RT-1");
        // pur_return rows need no return flag: 2 and 2 become -2 and -2.
        r = row(returned, "materialentry", "qty", new BigDecimal("4"), "unmatchqty", new BigDecimal("2"), "unmatchbaseqty", new BigDecimal("2"));
        save(returned);
        result = PurStockAvailableMatchBasicQtyHelper.assembleMatchAvailableBasicQty("pur_return", Collections.singleton(r.getLong("id")), new HashMap<>());
        assertQty("-2", qty(result, r).get("unverifyqty"));
        assertQty("-2", qty(result, r).get("unverifybaseqty"));
    }

    @Test
    void failingErpIsTracedAndLocalFiguresUsed() {
        // srcentryid 1 together with the channel sends this row down the ERP path.
        DynamicObject stock = stockRow("5", "5", "2", "2", "srcentryid", "1", "jointdatachannelid", channel.getLong("id"));
        Map<String, String> params = new HashMap<>();
        // The params name a srcbilltype that this setup never creates, so the ERP lookup fails.
        // The expected 2 is the row's local unmatchqty, and a warn-level srm_exceptiontrace record
        // must be written.
        params.put("srcbilltype", "im_nosuchbill");
        Map<String, Map<String, BigDecimal>> result = PurStockAvailableMatchBasicQtyHelper.assembleMatchAvailableBasicQty("pur_instock",
            Collections.singleton(stock.getLong("id")), params);
        assertQty("2", qty(result, stock).get("unverifyqty"));
        assertEquals("warn", InMemoryStore.loadAll("srm_exceptiontrace").get(0).getString("level"));
    }

    @Test
    void harmlessMistakesAreCaught() {
        // An empty id list must throw rather than return an empty map.
        assertThrows(RuntimeException.class, () -> PurStockAvailableMatchBasicQtyHelper.assembleMatchAvailableBasicQty("pur_instock",
            Collections.emptyList(), new HashMap<>()));
        DynamicObject bill = acceptBill();
        Map<String, String> params = new HashMap<>();
        // ispur is yes rather than true, and the quantity sits under plain qty instead of
        // qty_5001. The push must return null and leave the input row's qty at 10.
        params.put("ispur", "yes");
        params.put("splitstrategy", "splitbill");
        params.put("qty", "4");
        assertNull(PurSalStockPushHelper.pushAcceptBillByPurSaloutstock(Collections.singletonList(bill), params));
        assertQty("10", bill.getDynamicObjectCollection("billentry").get(0).getBigDecimal("qty"));
    }
}
