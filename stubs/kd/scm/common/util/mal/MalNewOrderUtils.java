// Stand-in for the mall module's MalNewOrderUtils: whether a business type is the goods (mall) purchase type, from the stored bd_biztype record.
package kd.scm.common.util.mal;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MalNewOrderUtils {
    public static boolean checkIsGoodsBizTypeId(Long bizTypeId) {
        return bizTypeId != null && QueryServiceHelper.exists("bd_biztype",
                new QFilter[]{new QFilter("id", "=", bizTypeId).and("goodspurchase", "=", true)});
    }
}
