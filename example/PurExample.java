/*
 * Runs a demo sequence against the purchase helpers on one thread. It sets a request context for
 * user 1 and saves a requisition with one row. It then saves an order with two rows, both linked
 * to that requisition row. After that it runs the requisition write-back, the order status change,
 * the unclose check and a delete request, printing stored state after each. The steps must run in
 * this order: the order rows need the requisition row id, which is read only after the first save,
 * and later steps read ids of the saved order.
 */
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.isc.util.PurOrderDeleteUtil;
import kd.scm.pur.business.PurOrderBillHelper;

/** Plays the host: sets the request context, saves a requisition and an order, runs order jobs and prints the results. */
public class PurExample {
    public static void main(String[] args) throws Exception {
        // Installed on the thread before any service call, so code that reads RequestContext.get()
        // during these calls sees user 1.
        RequestContext context = new RequestContext();
        context.setCurrUserId(1L);
        context.setTraceId("example");
        RequestContext.set(context);

        DynamicObject req = BusinessDataServiceHelper.newDynamicObject("pur_replenishreq");
        req.set("billno", "REQ-001");
        req.set("orderstatus", "A");
        req.getDynamicObjectCollection("entryentity").addNew();
        SaveServiceHelper.save(new DynamicObject[] {req});
        // Read after the save and written into every order row as srcentryid, so both order rows
        // point at this one requisition row.
        long reqEntryId = req.getDynamicObjectCollection("entryentity").get(0).getLong("id");

        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("pur_order");
        order.set("billno", "PO-001");
        order.set("billstatus", "A");
        order.set("cfmstatus", "A");
        // Two rows with qty 3 and 2; basicqty is qty times ten, so 30 and 20.
        for (String qty : new String[] {"3", "2"}) {
            DynamicObject row = order.getDynamicObjectCollection("materialentry").addNew();
            row.set("qty", new BigDecimal(qty));
            row.set("basicqty", new BigDecimal(qty).multiply(BigDecimal.TEN));
            row.set("srcentryid", String.valueOf(reqEntryId));
        }
        SaveServiceHelper.save(new DynamicObject[] {order});

        // Writes the order back onto the requisition it came from; the print that follows reloads
        // the requisition to show the result.
        PurOrderBillHelper.assembleJointXKReqUpdate(new DynamicObject[] {order});
        System.out.println("A14 requisition after ordering: " + requisition(req));

        // The stored cfmstatus is reloaded afterwards, so the printed value is what was persisted,
        // not the in-memory field.
        PurOrderBillHelper.changePurOrderStatus(new DynamicObject[] {order});
        System.out.println("A13 order cfmstatus stored: " + BusinessDataServiceHelper.loadSingle(order.getPkValue(), "pur_order").getString("cfmstatus"));

        // The keys of the unclose map are order entry ids, so the first order row's saved id is
        // taken here.
        long orderEntryId = order.getDynamicObjectCollection("materialentry").get(0).getLong("id");
        // Checks 3 and then 4 against the first row, whose qty is 3, and prints both results side
        // by side.
        System.out.println("A8 can unclose 3 / 4 of row qty 3: " + PurOrderBillHelper.verifySrcQtyCanUnClose(Map.of(orderEntryId, new BigDecimal("3")))
            + " / " + PurOrderBillHelper.verifySrcQtyCanUnClose(Map.of(orderEntryId, new BigDecimal("4"))));

        // The delete request uses the integration shape: data holds the bill number and a
        // materialentry list of maps that carry srcentryid.
        Map<String, Object> bill = new HashMap<>();
        bill.put("billno", "PO-001");
        bill.put("materialentry", List.of(Map.of("srcentryid", String.valueOf(reqEntryId))));
        Map<String, Object> request = new HashMap<>();
        request.put("data", bill);
        System.out.println("A1 delete returned: " + new PurOrderDeleteUtil().exec(request));
        // A null load means the order no longer exists in storage.
        System.out.println("A1 order still stored: " + (BusinessDataServiceHelper.loadSingle(order.getPkValue(), "pur_order") != null));
        System.out.println("A1 requisition after delete: " + requisition(req));
    }

    /**
     * Reloads the requisition from storage instead of reading the in-memory object, and reads only
     * its first entry row.
     */
    private static String requisition(DynamicObject req) {
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(req.getPkValue(), "pur_replenishreq");
        DynamicObject row = stored.getDynamicObjectCollection("entryentity").get(0);
        return "orderstatus " + stored.getString("orderstatus") + ", orderedqty " + row.getBigDecimal("orderedqty")
            + ", orderedbaseqty " + row.getBigDecimal("orderedbaseqty");
    }
}
