/*
 * Builds the bills that the invoice tests read and saves them in the in-memory store through the
 * platform's service helpers. reset must run before anything else in a test: it empties the store
 * and installs a request context for user 1, so records from one test do not carry into the next.
 * obj and row create a bill head or an entry row and fill them from alternating name/value
 * arguments. save stores a bill and returns the same object, and stored loads it back by key and
 * entity name. source, invoice and line chain these into an ERP bill, the SRM bill copied from it,
 * and an invoice whose lines point at that SRM bill.
 */
package kd.scm.pur.common;

import java.math.BigDecimal;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.InMemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Records of the invoice tests (area C), saved in the platform stand-in. */
public final class InvoiceFixture {
    public static void reset() {
        InMemoryStore.clear();
        RequestContext context = new RequestContext();
        context.setCurrUserId(1L);
        context.setTraceId("trace-c");
        RequestContext.set(context);
    }

    /**
     * Builds from text so the test gets the exact decimal: "33.9" keeps scale 1, which a double
     * literal would not give exactly.
     */
    public static BigDecimal d(String value) {
        return new BigDecimal(value);
    }

    public static DynamicObject obj(String entity, Object... kv) {
        return fill(BusinessDataServiceHelper.newDynamicObject(entity), kv);
    }

    public static DynamicObject row(DynamicObject parent, String entry, Object... kv) {
        return fill(parent.getDynamicObjectCollection(entry).addNew(), kv);
    }

    /**
     * Returns its argument so a save can sit inside another call, as invoice does for the supplier
     * and the org.
     */
    public static DynamicObject save(DynamicObject bill) {
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    /**
     * Loads a fresh copy by key and entity name, so assertions see what the store holds and not
     * the object the test has been changing.
     */
    public static DynamicObject stored(DynamicObject bill) {
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDataEntityType().getName());
    }

    /** An ERP bill (one entry of qty 4 whose core order entry is coreEntryId) and the SRM bill whose one entry comes from it. */
    public static DynamicObject source(String erpEntity, String srmEntity, long coreEntryId, Object... srmEntryKv) {
        DynamicObject erp = obj(erpEntity, "billno", erpEntity + "-1");
        DynamicObject erpRow = row(erp, "billentry", "qty", d("4"), "corebillid", 900L, "corebillentryid", coreEntryId);
        // The ERP bill is saved before the SRM row is filled, because that row reads the ERP
        // bill's and ERP row's keys.
        save(erp);
        DynamicObject srm = obj(srmEntity, "billno", srmEntity + "-1");
        // srmEntryKv is applied after the source links, so callers can add entry fields or
        // override srcbillid and srcentryid.
        fill(row(srm, "materialentry", "srcbillid", erp.getPkValue(), "srcentryid", erpRow.getPkValue()), srmEntryKv);
        return save(srm);
    }

    /** A signed, audited invoice (head fields overridable) with one invoice row. */
    public static DynamicObject invoice(String billno, Object... kv) {
        DynamicObject supplier = obj("bd_supplier", "number", "S01", "name", "Supplier 1");
        row(supplier, "entry_bank", "bankaccount", "6222");
        // cfmstatus B and billstatus C are only defaults: the fill at the end runs after them, so
        // a caller passing "cfmstatus", "A" gets an unconfirmed invoice.
        DynamicObject invoice = obj("pur_invoice", "billno", billno, "cfmstatus", "B", "billstatus", "C",
                "supplier", save(supplier), "org", save(obj("bos_org", "number", "O01")));
        row(invoice, "entryentity", "invno", "N-" + billno, "invcode", "C01", "invsource", "2", "invserialnum", "SER-" + billno, "invamount", d("33.9"));
        return fill(invoice, kv);
    }

    /** An invoice line from the SRM source bill's first entry: qty 3, amount 30, with tax 33.9. */
    public static DynamicObject line(DynamicObject invoice, String srcBillType, DynamicObject srm, Object... kv) {
        // The figures agree with each other: 3 × 10 = 30 and 3 × 11.3 = 33.9, the same as the
        // invoice row's invamount; later kv pairs override any of them.
        return fill(row(invoice, "entryentity1", "srcbilltype1", srcBillType, "srcbillid1", srm.getPkValue(),
                "srcentryid1", srm.getDynamicObjectCollection("materialentry").get(0).getPkValue(), "qty1", d("3"),
                "actcheckprice", d("10"), "actchecktaxprice", d("11.3"), "actcheckamount", d("30"), "actchecktaxamount", d("33.9")), kv);
    }

    /**
     * kv holds name, value, name, value in turn; an odd length makes kv[i + 1] throw
     * ArrayIndexOutOfBoundsException, and a name that is not a String fails the cast.
     */
    private static DynamicObject fill(DynamicObject object, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            object.set((String) kv[i], kv[i + 1]);
        }
        return object;
    }
}
