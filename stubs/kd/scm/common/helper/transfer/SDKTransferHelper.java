// Stand-in for the SRM common module's SDK transfer helper: runs the SDK extension registered (srm_sdkextension) under a number.
package kd.scm.common.helper.transfer;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.scm.common.extpoint.IEntryMapSupport;

public class SDKTransferHelper {

    /** The entry map of the extension registered under number (defaultClass when none is); it must implement type. */
    public static Map<String, String> getSDKEntryMap(String number, Class<?> type, Class<?> defaultClass) throws ReflectiveOperationException {
        DynamicObjectCollection rows = QueryServiceHelper.query("srm_sdkextension", "classname",
            new QFilter("number", "=", number).toArray());
        Class<?> extClass = rows.isEmpty() ? defaultClass : Class.forName(rows.get(0).getString("classname"));
        return ((IEntryMapSupport) type.cast(extClass.getDeclaredConstructor().newInstance())).getEntryMap();
    }
}
