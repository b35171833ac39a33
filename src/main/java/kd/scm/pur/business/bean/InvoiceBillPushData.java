/*
 * Carries the data for pushing an ERP invoice bill: lookup maps keyed by entry or bill ID, plus
 * scalar settings such as a control flag, business type, rule ID, bill key and entry key. No field
 * is initialized, so every getter returns null until its setter has run. Setters store the passed
 * reference without copying it.
 */
package kd.scm.pur.business.bean;

import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @Description: 发票单下推所需的数据
 */
public final class InvoiceBillPushData {
    /**
     * Key:planbillentryid，value:erpbillentry条目DynamicObject，构造付款计划单ID里面对应的发票单条目， 实现仅一次从数据库拿数
     */
    private Map<String, DynamicObject> erpInvoiceEntryMap;

    /**
     * ERP发票单的价税控制标准
     */
    private Boolean linetypecontrolcriterion;

    /**
     * Key:发票单ID; value:付款计划单ID集合
     */
    private Map<Long, Collection<Long>> erpStockBillMap;

    /**
     * Key:planbillentryid;value：付款计划单内源单(入库、应付等)的条目id
     */
    private Map<String, String> srcBillidMap;

    /**
     * key:增值税发票单ID，value:采购or财务
     */
    private Map<String, Long> checkSrmOrRevMap;

    /**
     * ERP发票单的业务类型
     */
    private String bussinessTypeNumber;

    /**
     * ERP发票单的转单规则ID
     */
    private String ruleId;

    /**
     * ERP发票单的单据标识
     */
    private String billKey;

    /**
     * ERP发票单的单据条目标识
     */
    private String entryKey;

    /**
     * Keyed by String, so a lookup with a Long ID compiles but finds nothing, because a Long never
     * equals a String.
     */
    public Map<String, DynamicObject> getErpInvoiceEntryMap() {
        return erpInvoiceEntryMap;
    }

    public void setErpInvoiceEntryMap(Map<String, DynamicObject> erpInvoiceEntryMap) {
        this.erpInvoiceEntryMap = erpInvoiceEntryMap;
    }

    /**
     * Each bill ID maps to a Collection rather than a Set, so duplicate IDs are kept unless the
     * supplied collection removes them.
     */
    public Map<Long, Collection<Long>> getErpStockBillMap() {
        return erpStockBillMap;
    }

    public void setErpStockBillMap(Map<Long, Collection<Long>> erpStockBillMap) {
        this.erpStockBillMap = erpStockBillMap;
    }

    public Map<String, String> getSrcBillidMap() {
        return srcBillidMap;
    }

    public void setSrcBillidMap(Map<String, String> srcBillidMap) {
        this.srcBillidMap = srcBillidMap;
    }

    /**
     * This class attaches no meaning to the Long values; it only stores and returns them.
     */
    public Map<String, Long> getCheckSrmOrRevMap() {
        return checkSrmOrRevMap;
    }

    public void setCheckSrmOrRevMap(Map<String, Long> checkSrmOrRevMap) {
        this.checkSrmOrRevMap = checkSrmOrRevMap;
    }

    /**
     * May return null when never set, and unboxing that into a boolean condition throws
     * NullPointerException.
     */
    public Boolean getLinetypecontrolcriterion() {
        return linetypecontrolcriterion;
    }

    public void setLinetypecontrolcriterion(Boolean linetypecontrolcriterion) {
        this.linetypecontrolcriterion = linetypecontrolcriterion;
    }

    public String getBussinessTypeNumber() {
        return bussinessTypeNumber;
    }

    public void setBussinessTypeNumber(String bussinessTypeNumber) {
        this.bussinessTypeNumber = bussinessTypeNumber;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public String getBillKey() {
        return billKey;
    }

    public void setBillKey(String billKey) {
        this.billKey = billKey;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }
}
