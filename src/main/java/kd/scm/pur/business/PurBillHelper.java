/*
 * Checks which requested entry rows really belong to the bill they were listed under, with a
 * single query over all bills and entries.
 */
package kd.scm.pur.business;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 采购单据通用服务
 */
public final class PurBillHelper {

    /**
     * 校验目标单据的分录行：checkMap 为 单据id -> 分录id集合；
     * 分录行存在于该单据上为 TRUE，否则为 FALSE，结果以分录id为键。
     */
    public static Map<Long, Boolean> verifyRowTarget(String entity, String entryKey, Map<Long, Collection<Long>> checkMap) {
        Map<Long, Boolean> result = new LinkedHashMap<>(16);
        Set<Long> entryIds = new HashSet<>(16);
        // Collects every entry id across all bills into one set, merging duplicates, so a single
        // IN filter covers them.
        checkMap.values().forEach(entryIds::addAll);
        Map<Long, Long> entryBillMap = new HashMap<>(entryIds.size());
        // Only rows whose bill id and entry id both fall in the requested sets come back.
        QFilter filter = new QFilter("id", "in", checkMap.keySet()).and(entryKey + ".id", "in", entryIds);
        for (DynamicObject row : QueryServiceHelper.query(entity, "id," + entryKey + ".id entryid", filter.toArray())) {
            // Maps each entry id that was found to the bill that holds it.
            entryBillMap.put(row.getLong("entryid"), row.getLong("id"));
        }
        for (Map.Entry<Long, Collection<Long>> entry : checkMap.entrySet()) {
            for (Long entryId : entry.getValue()) {
                // TRUE only when the entry was found on the very bill it was listed under. For
                // example, entry 7 listed under bill 1 but stored on bill 2 gives FALSE, and an
                // entry that was not found gives FALSE because equals(null) is false. An entry
                // listed under two bills keeps the later result.
                result.put(entryId, entry.getKey().equals(entryBillMap.get(entryId)));
            }
        }
        return result;
    }
}
