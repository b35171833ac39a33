/*
 * Converts a single bill map into a joint clear-order request and runs the inherited clear
 * operation on it. exec moves the "materialentry" value to the key "entryentity" and wraps the
 * bill in a one-element list. It lets PurOrderBillHelper.assembleJointClearOrder rework that list,
 * then hands it under "data" to doOperation on a new instance and reports the bill number with
 * type DELETE.
 */
package kd.scm.common.isc.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.scm.common.eip.helper.PurOrderClearSouOperation;
import kd.scm.pur.business.PurOrderBillHelper;

public class PurOrderDeleteClearUtil extends PurOrderClearSouOperation {
    
    @Override
    public String doOperation(Map<String, Object> param) {
        
        return super.doOperation(param);
    }

    public Map<String ,Object> exec(Map<String, Object> param) throws Exception {
        
        // The "data" value is cast unchecked; if it is absent, iterating its entry set below
        // throws NullPointerException.
        Map<String, Object> bill = (Map<String, Object>) param.get("data");
        Map<String, Object> entrymap = null;

        for (Map.Entry<String, Object> entry : bill.entrySet()) {
            if ("materialentry".equals(entry.getKey())) {
                entrymap = new HashMap<String, Object>();
                entrymap.put("entryentity", entry.getValue());
                break;
            }
        }
        if (null != entrymap) {
            // Removing the old key leaves only "entryentity" holding the entries; a bill without
            // "materialentry" passes through unchanged.
            bill.remove("materialentry");
            bill.putAll(entrymap);
        }
        List<Object> list = new ArrayList<Object>();
        list.add(bill);

        Map<String, Object> data = new HashMap<String, Object>();
        data.put("data", list);

        PurOrderBillHelper.assembleJointClearOrder(list);
        PurOrderDeleteClearUtil util = new PurOrderDeleteClearUtil();
        util.doOperation(data);
        
        Map<String ,Object> map = new HashMap<>();
        map.put("id", String.valueOf(bill.get("billno")));
        map.put("type", "DELETE");
        
        return map;
    }

}
