// Stand-in for the sibling module's SystemJointChannelHelper: the default joint channel from the stored sccore_jointchannel records.
package kd.scm.common.systemjoint;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class SystemJointChannelHelper {

    private SystemJointChannelHelper() {
    }

    /** Id (text) of the channel marked isdefault, or null when none is. */
    public static String getDefaultJointChannelId() {
        DynamicObjectCollection channels = QueryServiceHelper.query("sccore_jointchannel", "id",
            new QFilter[] {new QFilter("isdefault", QCP.equals, Boolean.TRUE)});
        return channels.isEmpty() ? null : channels.get(0).getString("id");
    }
}
