/*
 * Finds a bill set's collaboration channel by taking the first channel id found on any entry row,
 * and reads that channel's system type.
 */
package kd.scm.pur.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 协同渠道辅助类
 */
public final class PurJointChannelHelper {

    /**
     * 单据协同渠道的对接系统类型，无渠道时为空串
     */
    public static String getJointSystemType(DynamicObject[] bills) {
        // The system type lookup always scans materialentry rows.
        DynamicObject jointChannel = getBillSingleJointChannelCache(bills, "materialentry");
        return jointChannel == null ? "" : jointChannel.getString("systemtype");
    }

    /**
     * 单据分录上第一个协同渠道（jointdatachannelid）对应的渠道档案
     */
    public static DynamicObject getBillSingleJointChannelCache(DynamicObject[] bills, String entryKey) {
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                long jointChannelId = row.getLong("jointdatachannelid");
                // A zero id means the row has no channel. Bills and then rows are scanned in
                // order, and the first non-zero id wins; later rows are not checked.
                if (jointChannelId != 0L) {
                    return BusinessDataServiceHelper.loadSingleFromCache(jointChannelId, "sccore_jointchannel");
                }
            }
        }
        // Reached when no row of any bill has a channel, which includes an empty array;
        // getJointSystemType then returns an empty string.
        return null;
    }
}
