/*
 * Builds AP-bill extension parameters from one invoice by reading every pur_apextfield mapping
 * (invoice field key to AP parameter name) and copying the invoice's value for each mapped field
 * the invoice has.
 */
package kd.scm.pur.business;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 生成应付单扩展支持类
 */
public final class CreateAPBillSupportHelper {

    /**
     * 取发票上配置的扩展字段(pur_apextfield：发票字段 -> 应付参数名)，基础资料取其主键
     *
     * @param bill 采购发票
     * @return 扩展字段参数
     */
    public static Map<String, Object> getAllExtendFields(DynamicObject bill) {
        Map<String, Object> fields = new HashMap<>(8);
        for (DynamicObject ext : QueryServiceHelper.query("pur_apextfield", "fieldkey,apkey", new QFilter[0])) {
            String fieldKey = ext.getString("fieldkey");
            // A mapping that names a field this invoice type lacks is skipped, so the result holds
            // only fields that are present.
            if (bill.containsProperty(fieldKey)) {
                Object value = bill.get(fieldKey);
                // Base data values become their primary key and other values pass unchanged. If
                // two mappings share an apkey, the later one's value is kept.
                fields.put(ext.getString("apkey"), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        }
        return fields;
    }
}
