// Stand-in for the SRM common module's TransferInfo: the transfer-type setting of one transfer (empty map when none is set).
package kd.scm.common.helper.transfer.entity;

import java.util.HashMap;
import java.util.Map;

public class TransferInfo {

    private final Map<String, Object> transferTypeMap = new HashMap<>(4);

    public Map<String, Object> getTransferTypeMap() {
        return transferTypeMap;
    }
}
