// Stand-in for the SRM common module's transfer settings: reads the stored srm_transfertype record of a transfer.
package kd.scm.common.helper.transfer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.helper.transfer.entity.TransferInfo;

public class SRMTransferDataHelper {

    /** The setting's SDK extension "number" and "interface" (only those filled in); an empty map when the transfer has no setting. */
    public static TransferInfo getTransferInfo(String transferType) {
        TransferInfo info = new TransferInfo();
        for (DynamicObject row : QueryServiceHelper.query("srm_transfertype", "number,interface",
                new QFilter("transfertype", "=", transferType).toArray())) {
            info.getTransferTypeMap().put("transfertype", transferType);
            for (String key : new String[] {"number", "interface"}) {
                if (!row.getString(key).trim().isEmpty()) {
                    info.getTransferTypeMap().put(key, row.getString(key));
                }
            }
        }
        return info;
    }
}
