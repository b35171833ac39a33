/*
 * Keeps running totals of quantity and base quantity, both starting at zero, with null additions
 * ignored.
 */
package kd.scm.pur.common.domain;

import java.math.BigDecimal;

/**
 * 核销数量行：按来源分录累计的数量与基本数量
 */
public class WriteOffQtyRow {

    private BigDecimal qtyValue = BigDecimal.ZERO;

    private BigDecimal basicQtyValue = BigDecimal.ZERO;

    /**
     * A null adds nothing, so the total never becomes null; adding 3, null and 2 gives 5.
     */
    public void addQtyValue(BigDecimal qty) {
        if (qty != null) {
            qtyValue = qtyValue.add(qty);
        }
    }

    public void addBasicQtyValue(BigDecimal basicQty) {
        if (basicQty != null) {
            basicQtyValue = basicQtyValue.add(basicQty);
        }
    }

    public BigDecimal getQtyValue() {
        return qtyValue;
    }

    public BigDecimal getBasicQtyValue() {
        return basicQtyValue;
    }
}
