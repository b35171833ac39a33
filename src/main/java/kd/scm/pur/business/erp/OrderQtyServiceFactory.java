package kd.scm.pur.business.erp;

/**
 * 按对接系统类型创建订单数量换算服务
 */
public final class OrderQtyServiceFactory {

    /**
     * Every joint system type (EAS, XK, none) sends the quantity in the purchase unit, so all of
     * them get the module's unit conversion.
     */
    public static IPurOrderQtyService getJointOrderQtyService(String jointSystemType, String entityKey) {
        return new PurOrderQtyServiceImpl();
    }
}
