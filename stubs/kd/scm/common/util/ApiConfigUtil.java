// Stand-in for the sibling module's ApiConfigUtil: which ERP APIs are configured, from the stored srm_apiconfig records.
package kd.scm.common.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ApiConfigUtil {
    public static boolean hasEASConfig() {
        return hasConfig("EAS", false);
    }

    public static boolean hasEASScmConfig() {
        return hasConfig("EAS", true);
    }

    public static boolean hasXKScmConfig() {
        return hasConfig("XK", true);
    }

    /** An enabled configuration of that ERP; scm: one that also serves the supply chain APIs. */
    static boolean hasConfig(String erpType, boolean scm) {
        QFilter filter = new QFilter("erptype", "=", erpType).and("enable", "=", true);
        return QueryServiceHelper.exists("srm_apiconfig", new QFilter[]{scm ? filter.and("scm", "=", true) : filter});
    }
}
