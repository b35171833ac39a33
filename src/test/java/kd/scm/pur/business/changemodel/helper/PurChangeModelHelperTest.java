/*
 * Tests of PurChangeModelHelper.generateXBill, which builds an unsaved change bill from a purchase
 * order following the stored msbd_changemodel rows. The class also supplies fixtures that
 * ChangeMicroservicesHelpTest reuses: the mapping arrays, reset, save, saveModel and saveOrder.
 * The change model names Plugin by class name, and Plugin reports into the static CALLS list, so
 * the tests can check that the before and after hooks ran and in which order. reset has to run
 * before any fixture, because saveOrder and saveModel rely on the user and store it sets up.
 */
package kd.scm.pur.business.changemodel.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.InMemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pur.business.changemodel.service.XPurOrderBillChangeService;

class PurChangeModelHelperTest {
    // change model mappings: {source name, source field, target name, target field[, "enable"]}
    static final String[] BILLNO = {"单据头.单据编号", "billno", "单据头.单据编号", "billno"};
    static final String[] REMARK = {"单据头.备注", "remark", "单据头.备注", "remark", "enable"};
    static final String[] FOLLOWERS = {"单据头.关注人", "followers", "单据头.关注人", "followers"};
    static final String[] PRICE = {"materialentry.单价", "price", "materialentry.单价", "price", "enable"};
    static final String[] POENTRY = {"materialentry.订单分录", "poentryid", "materialentry.订单分录", "poentryid"};
    /**
     * A fixed instant, so copied delivery and plan dates can be compared with assertEquals.
     */
    static final Date DAY = new Date(1700000000000L);
    /**
     * Static because Plugin is created from its class name inside the code under test, so the test
     * has no instance of it to read. reset empties the list.
     */
    static final List<String> CALLS = new ArrayList<>();
    /**
     * Id of the bos_user saved by reset. It is also the request context's current user, so it is
     * expected as the creator and as the followers value.
     */
    static long userId;

    /** The change model's plug-in. */
    public static class Plugin {
        /**
         * Records the bill number with a before or after prefix; the tests compare the whole list
         * to check both the calls and their order.
         */
        public void beforeSrcBillChange(DynamicObject bill) {
            CALLS.add("before " + bill.getString("billno"));
        }

        public void afterSrcBillChange(DynamicObject bill) {
            CALLS.add("after " + bill.getString("billno"));
        }
    }

    /** A change service that also names the sub-entry. */
    public static class PlanEntryService extends XPurOrderBillChangeService {
        /**
         * Adds the planentry sub-entry to the parent's entry operations. Without it the sub-entry
         * is not copied, as the first generateXBill test shows.
         */
        @Override
        public Map<String, Map<String, String>> getXBillEntryAndOp() {
            Map<String, Map<String, String>> ops = super.getXBillEntryAndOp();
            // The keys name the sub-entry, its change-type field and the field that receives the
            // source row id, which the tests expect to be filled with the source plan row's id and
            // change type B.
            ops.put("planentry", Map.of("entity", "planentry", "changetype", "changetype", "srcid", "srcentryid"));
            return ops;
        }
    }

    @BeforeEach
    void setUp() {
        reset();
    }

    static void reset() {
        // The store is cleared first, so the user, context and entity records below are created
        // fresh for every test.
        InMemoryStore.clear();
        CALLS.clear();
        userId = save("bos_user", "name", "buyer").getLong("id");
        RequestContext context = new RequestContext();
        context.setCurrUserId(userId);
        RequestContext.set(context);
        save("bos_entityobject", "id", "pur_order");
        save("bos_entityobject", "id", "pur_xorder");
    }

    /**
     * values are alternating field/value pairs. An odd count throws on values[i + 1], and a
     * non-String key fails the cast. The saved object is returned so callers can read its
     * generated id.
     */
    static DynamicObject save(String entity, Object... values) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            bill.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return bill;
    }

    /**
     * The source bill is always pur_order and the plug-in is always Plugin. xbill may be null,
     * which one test uses to reach the no-change-bill-type path.
     */
    static void saveModel(String xbill, Class<?> service, boolean notUpdateVersion, String[]... mappings) {
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("msbd_changemodel");
        model.set("srcbill", "pur_order");
        model.set("xbill", xbill);
        model.set("changeservice", service.getName());
        model.set("plugin", Plugin.class.getName());
        model.set("isnotupdateversion", notUpdateVersion);
        for (String[] mapping : mappings) {
            DynamicObject row = model.getDynamicObjectCollection("mappingentity").addNew();
            row.set("sourcefieldname", mapping[0]);
            row.set("sourcefield", mapping[1]);
            row.set("targetfieldname", mapping[2]);
            row.set("targetfield", mapping[3]);
            // Any fifth element turns a mapping on, whatever its text. For example REMARK has five
            // elements and gets enable true, while BILLNO has four and gets false.
            row.set("enable", mapping.length > 4);
        }
        SaveServiceHelper.save(new DynamicObject[] {model});
    }

    /** PO-001, version 2.1, two rows (order entries 501, 502 of OM order 900), each with one plan row. */
    static DynamicObject saveOrder() {
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("pur_order");
        order.set("billno", "PO-001");
        order.set("version", "2");
        order.set("subversion", "1");
        order.set("remark", "remark");
        // remark_tag holds different text from remark, so the test can show that the full remark
        // comes along with the remark mapping.
        order.set("remark_tag", "the full remark");
        order.getDynamicObjectCollection("followers").addNew().set("fbasedataid", userId);
        for (String poEntryId : new String[] {"501", "502"}) {
            DynamicObject row = order.getDynamicObjectCollection("materialentry").addNew();
            // Every row points at OM order 900, which ChangeMicroservicesHelpTest uses to find
            // these orders.
            row.set("pobillid", "900");
            row.set("poentryid", poEntryId);
            row.set("price", new BigDecimal("10"));
            row.set("qty", new BigDecimal("5"));
            row.set("deliverdate", DAY);
            DynamicObject plan = row.getDynamicObjectCollection("planentry").addNew();
            plan.set("plandate", DAY);
            plan.set("planqty", new BigDecimal("5"));
        }
        SaveServiceHelper.save(new DynamicObject[] {order});
        return order;
    }

    @Test
    void generateXBillBuildsUnsavedChangeBillFromStoredModel() {
        // notUpdateVersion is true here. The changereason mapping has no source field, so the
        // change bill's reason stays empty.
        saveModel("pur_xorder", XPurOrderBillChangeService.class, true, BILLNO, REMARK, FOLLOWERS, PRICE, POENTRY,
                new String[] {"", "", "单据头.变更原因", "changereason"}, new String[] {"planentry.计划日期", "plandate", "planentry.计划日期", "plandate"});
        DynamicObject order = saveOrder();

        DynamicObject[] xBills = PurChangeModelHelper.generateXBill(new DynamicObject[] {order});

        assertEquals(1, xBills.length);
        DynamicObject xBill = xBills[0];
        assertEquals("pur_xorder", xBill.getDataEntityType().getName());
        assertEquals("PO-001", xBill.getString("billno"));
        // With notUpdateVersion true, the change bill number joins billno, version and subversion:
        // PO-001, 2 and 1 give PO-001_2_1. The next test, with false, expects PO-001_2.
        assertEquals("PO-001_2_1", xBill.getString("changebillno"));
        assertEquals("the full remark", xBill.getString("remark_tag"));
        assertEquals(userId, xBill.getDynamicObjectCollection("followers").get(0).getLong("fbasedataid"));
        assertEquals("", xBill.getString("changereason"));
        assertEquals(order.getPkValue(), xBill.get("sourcebillid"));
        assertEquals("pur_order", xBill.getString("sourcebillentity"));
        assertEquals(userId, xBill.getLong("creator"));
        assertEquals("A", xBill.getString("validstatus"));
        DynamicObjectCollection rows = xBill.getDynamicObjectCollection("materialentry");
        assertEquals(2, rows.size());
        for (int i = 0; i < 2; i++) {
            DynamicObject src = order.getDynamicObjectCollection("materialentry").get(i);
            assertEquals(src.getPkValue(), rows.get(i).get("srcentryid"));
            // B is the change type expected on every copied row.
            assertEquals("B", rows.get(i).getString("changetype"));
            assertEquals(src.getString("poentryid"), rows.get(i).getString("poentryid"));
            assertEquals(0, new BigDecimal("10").compareTo(rows.get(i).getBigDecimal("price")));
            // XPurOrderBillChangeService names no ops for the sub-entry, so it is not copied
            assertTrue(rows.get(i).getDynamicObjectCollection("planentry").isEmpty());
        }
        // Each hook ran once for the single order, with before ahead of after.
        assertEquals(List.of("before PO-001", "after PO-001"), CALLS);
        // generateXBill only builds the bill in memory; nothing is stored in pur_xorder.
        assertTrue(QueryServiceHelper.query("pur_xorder", "id", null).isEmpty());
    }

    @Test
    void subEntryRowsAndThreePartPathsFollowTheMappingRules() {
        saveModel("pur_xorder", PlanEntryService.class, false, POENTRY,
                new String[] {"planentry.计划日期", "plandate", "planentry.计划日期", "plandate"},
                new String[] {"materialentry.交货.交货日期", "deliverdate", "materialentry.交货.交货日期", "deliverdate"},
                new String[] {"materialentry.数量.数量", "qty", "materialentry.数量.数量", "qty"});
        DynamicObject order = saveOrder();

        // This overload takes the entity name and the order's id, loads the order itself and
        // returns one bill.
        DynamicObject xBill = PurChangeModelHelper.generateXBill("pur_order", (Long) order.getPkValue());

        assertEquals("PO-001_2", xBill.getString("changebillno"));
        DynamicObject row = xBill.getDynamicObjectCollection("materialentry").get(1);
        DynamicObject srcPlan = order.getDynamicObjectCollection("materialentry").get(1).getDynamicObjectCollection("planentry").get(0);
        DynamicObject plan = row.getDynamicObjectCollection("planentry").get(0);
        assertEquals(srcPlan.getPkValue(), plan.get("srcentryid"));
        // The copied plan row is numbered from 1 within its parent row.
        assertEquals(1, plan.getInt("seq"));
        assertEquals("B", plan.getString("changetype"));
        assertEquals(DAY, plan.getDate("plandate"));
        // a three-part path is copied only onto a date-time field
        assertEquals(DAY, row.getDate("deliverdate"));
        // The quantity mapping also has three parts, but qty is not a date-time field, so it keeps
        // its zero default.
        assertEquals(0, BigDecimal.ZERO.compareTo(row.getBigDecimal("qty")));
    }

    @Test
    void aSubEntryMappingListedBeforeItsEntryCreatesTheParentRows() {
        // The plan-date mapping comes before POENTRY, yet both material rows must still be created
        // with their source ids and change types.
        saveModel("pur_xorder", PlanEntryService.class, false,
                new String[] {"planentry.计划日期", "plandate", "planentry.计划日期", "plandate"}, POENTRY);
        DynamicObject order = saveOrder();

        DynamicObjectCollection rows = PurChangeModelHelper.generateXBill("pur_order", (Long) order.getPkValue()).getDynamicObjectCollection("materialentry");

        assertEquals(2, rows.size());
        assertEquals(order.getDynamicObjectCollection("materialentry").get(1).getPkValue(), rows.get(1).get("srcentryid"));
        assertEquals("B", rows.get(1).getString("changetype"));
        assertEquals("502", rows.get(1).getString("poentryid"));
        assertEquals(DAY, rows.get(1).getDynamicObjectCollection("planentry").get(0).getDate("plandate"));
    }

    @Test
    void nothingIsBuiltWithoutChangeModelOrChangeBillType() {
        DynamicObject order = saveOrder();
        // Without a change model the result is null and the plug-in is never called.
        assertNull(PurChangeModelHelper.generateXBill(new DynamicObject[] {order}));
        assertTrue(CALLS.isEmpty());

        // With a model but no change bill type, the before hook has already run when the helper
        // gives up and returns null, so CALLS holds only the before entry.
        saveModel(null, XPurOrderBillChangeService.class, false, BILLNO);
        assertNull(PurChangeModelHelper.generateXBill("pur_order", (Long) order.getPkValue()));
        assertEquals(List.of("before PO-001"), CALLS);
    }
}
