/*
 * Recomputes each order row's base quantity in place from its material, purchase unit, quantity
 * and base unit, through CommonUtil.getDesQtyConv.
 */
package kd.scm.pur.business.erp;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.common.util.CommonUtil;

/**
 * 采购订单数量换算：基本数量 = 数量按物料的计量单位换算到基本单位
 */
public class PurOrderQtyServiceImpl implements IPurOrderQtyService {

    @Override
    public void qtyCalculate(DynamicObjectCollection entryList) {
        for (DynamicObject entry : entryList) {
            // For example, qty 2 in a box unit that converts 12 to 1 into pieces gives 24, which
            // is the value the save tests expect.
            BigDecimal basicQty = CommonUtil.getDesQtyConv(entry.getDynamicObject("material"),
                entry.getDynamicObject("unit"), entry.getBigDecimal("qty"), entry.getDynamicObject("basicunit"));
            // a row without units or a stored conversion keeps its base quantity
            if (basicQty != null) {
                entry.set("basicqty", basicQty);
            }
        }
    }
}
