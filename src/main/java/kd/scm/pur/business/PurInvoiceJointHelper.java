/*
 * Asks the ERP behind a collaboration channel for its bill conversion rule, passing the channel's
 * system type to ApiUtil.
 */
package kd.scm.pur.business;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.util.ApiUtil;

/**
 * 发票协同渠道辅助类
 */
public final class PurInvoiceJointHelper {

    /**
     * 向协同渠道对接的ERP查询单据转换规则
     *
     * @param param        查询参数(data: 源单id、分录id、来源类型、目标单据)
     * @param jointChannel 协同渠道
     * @return ERP返回的规则串
     */
    public static String queryJointBotpRuleString(Map<String, Object> param, DynamicObject jointChannel) {
        // A null channel sends an empty system type instead of failing.
        String systemType = jointChannel == null ? "" : jointChannel.getString("systemtype");
        return ApiUtil.queryBotpRule(param, systemType);
    }
}
