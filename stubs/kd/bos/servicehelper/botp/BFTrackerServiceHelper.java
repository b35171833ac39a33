// Stand-in for the platform's bill-flow tracker: source bills of target bills, from stored link records (botp_bflink).
package kd.bos.servicehelper.botp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BFTrackerServiceHelper {
    /**
     * Links are read from botp_bflink rows in the store, one level back only; the platform reads
     * its own bill-flow tables.
     */
    public static Map<String, HashSet<Long>> findSourceBills(String entity, Long[] ids) {
        Map<String, HashSet<Long>> sources = new HashMap<>();
        for (DynamicObject link : QueryServiceHelper.query("botp_bflink", "sourceentity,sourceid",
                new QFilter[] {new QFilter("targetentity", "=", entity), new QFilter("targetid", "in", ids)})) {
            sources.computeIfAbsent(link.getString("sourceentity"), k -> new HashSet<>()).add(link.getLong("sourceid"));
        }
        return sources;
    }
}
