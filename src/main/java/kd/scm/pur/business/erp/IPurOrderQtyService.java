package kd.scm.pur.business.erp;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 对接ERP的采购订单数量换算服务
 */
public interface IPurOrderQtyService {

    /**
     * 换算订单分录的数量
     */
    void qtyCalculate(DynamicObjectCollection entryList);
}
