// Stand-in for the sibling module's multi-system data handler: asks the ERP behind each bill's joint channel (its stored bills).
package kd.scm.common.helper.multisystemjoint;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class ScMultiDataHandleServiceHelper {
    /**
     * Scene manualcheckstockmatchqty: the ERP bill rows (entity customParamMap.srcbilltype, else the row's srcbilltype) named by
     * the rows' srcentryid on the rows' channel answer {ERP entry id: {unverifyqty, unverifybaseqty}} (quantity less verified).
     */
    public static MultiDataHandleResult executeManualSceneHandle(String scene, List<DynamicObject> bills, String keyField,
                                                                 String jointChannelField, Map<String, String> customParamMap) {
        // Only this one scene is answered: instead of forwarding the request to the ERP over the
        // joint channel, this stub reads the ERP bills from the local store.
        if (!"manualcheckstockmatchqty".equals(scene)) {
            throw new KDBizException("Scene " + scene + " is not supported by the ERP.");
        }
        Map<String, Set<String>> srcEntryIds = new HashMap<>();
        for (DynamicObject bill : bills) {
            String channel = bill.getString(jointChannelField);
            String erpEntity = customParamMap.getOrDefault("srcbilltype", bill.getString("srcbilltype"));
            if (StringUtils.isNotEmpty(channel) && !"0".equals(channel) && StringUtils.isNotEmpty(erpEntity)
                    && StringUtils.isNotEmpty(bill.getString("srcentryid"))) {
                srcEntryIds.computeIfAbsent(channel + "/" + erpEntity, k -> new HashSet<>()).add(bill.getString("srcentryid"));
            }
        }
        Map<String, Map<String, String>> answer = new LinkedHashMap<>();
        for (Map.Entry<String, Set<String>> group : srcEntryIds.entrySet()) {
            String[] channelAndEntity = group.getKey().split("/");
            QFilter filter = new QFilter("jointchannel", "=", Long.valueOf(channelAndEntity[0]))
                    .and("billentry.id", "in", group.getValue());
            for (DynamicObject row : QueryServiceHelper.query(channelAndEntity[1], "billentry.id entryid,billentry.qty qty,"
                    + "billentry.baseqty baseqty,billentry.verifyqty verifyqty,billentry.verifybaseqty verifybaseqty", filter.toArray())) {
                Map<String, String> qty = new HashMap<>(2);
                qty.put("unverifyqty", row.getBigDecimal("qty").subtract(row.getBigDecimal("verifyqty")).toPlainString());
                qty.put("unverifybaseqty", row.getBigDecimal("baseqty").subtract(row.getBigDecimal("verifybaseqty")).toPlainString());
                answer.put(row.getString("entryid"), qty);
            }
        }
        return new MultiDataHandleResult(SerializationUtils.toJsonString(answer));
    }
}
