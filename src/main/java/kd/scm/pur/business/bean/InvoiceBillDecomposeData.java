/*
 * Holds six mutable maps that group entry ID lists, invoice entry objects and control flags by a
 * Long bill ID, to be filled and read through its accessors. Every map starts as an empty HashMap,
 * so a getter returns null only after a setter has stored null. Getters hand out the live map, so
 * callers change this holder's state directly.
 */
package kd.scm.pur.business.bean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @Description: 构造分摊参数的待分摊账单条目IDList
 */
public final class InvoiceBillDecomposeData {
    /**
     * 条目中存在采购入库单ID集合，每部分放一个Map，先构造List，再构造Map
     */
    private Map<Long, List<String>> purinbillEntryIdListMap = new HashMap<>(8);
    /**
     * 条目上存在采购退料单ID集合
     */
    private Map<Long, List<String>> purinReturnbillEntryIdListMap = new HashMap<>(8);
    /**
     * 条目中存在领料单ID集合
     */
    private Map<Long, List<String>> reciveEntryIdListMap = new HashMap<>(8);
    /**
     * 条目上存在领料退库单ID集合
     */
    private Map<Long, List<String>> receiveacceptbillEntryIdListMap = new HashMap<>(8);
    /**
     * Key:erp发票单ID; value: 发票单条目，条目标识=源头单据主ID + 付款要求 + 源头单据行ID，如果存在溢出一致，还需要加上溢出标志
     */
    private Map<Long, Map<String, DynamicObject>> srmInvoiceBillEntryMap = new HashMap<>(8);
    /**
     * key:erpInvoice单ID; value: erpInvoice单的价税控制标准
     */
    private Map<Long, Boolean> srmInvoiceLinetypecontrolcriterionMap = new HashMap<>(8);

    /**
     * Returns the field itself, not a copy, so a put on the result changes this holder; the other
     * three List-valued maps work the same way.
     */
    public Map<Long, List<String>> getPurinbillEntryIdListMap() {
        return purinbillEntryIdListMap;
    }

    /**
     * Replaces the whole map reference; passing null makes the matching getter return null instead
     * of the empty default.
     */
    public void setPurinbillEntryIdListMap(Map<Long, List<String>> purinbillEntryIdListMap) {
        this.purinbillEntryIdListMap = purinbillEntryIdListMap;
    }

    public Map<Long, List<String>> getPurinReturnbillEntryIdListMap() {
        return purinReturnbillEntryIdListMap;
    }

    public void setPurinReturnbillEntryIdListMap(Map<Long, List<String>> purinReturnbillEntryIdListMap) {
        this.purinReturnbillEntryIdListMap = purinReturnbillEntryIdListMap;
    }

    public Map<Long, List<String>> getReciveEntryIdListMap() {
        return reciveEntryIdListMap;
    }

    public void setReciveEntryIdListMap(Map<Long, List<String>> reciveEntryIdListMap) {
        this.reciveEntryIdListMap = reciveEntryIdListMap;
    }

    public Map<Long, List<String>> getReceiveacceptbillEntryIdListMap() {
        return receiveacceptbillEntryIdListMap;
    }

    public void setReceiveacceptbillEntryIdListMap(Map<Long, List<String>> receiveacceptbillEntryIdListMap) {
        this.receiveacceptbillEntryIdListMap = receiveacceptbillEntryIdListMap;
    }

    /**
     * The inner map is keyed by a composed String identifier, so two entries yielding the same
     * identifier collide and the later put overwrites the earlier DynamicObject.
     */
    public Map<Long, Map<String, DynamicObject>> getSrmInvoiceBillEntryMap() {
        return srmInvoiceBillEntryMap;
    }

    public void setSrmInvoiceBillEntryMap(Map<Long, Map<String, DynamicObject>> srmInvoiceBillEntryMap) {
        this.srmInvoiceBillEntryMap = srmInvoiceBillEntryMap;
    }

    /**
     * Values are boxed Boolean, so get returns null for an ID never stored, and unboxing that into
     * a boolean throws NullPointerException.
     */
    public Map<Long, Boolean> getSrmInvoiceLinetypecontrolcriterionMap() {
        return srmInvoiceLinetypecontrolcriterionMap;
    }

    public void setSrmInvoiceLinetypecontrolcriterionMap(Map<Long, Boolean> srmInvoiceLinetypecontrolcriterionMap) {
        this.srmInvoiceLinetypecontrolcriterionMap = srmInvoiceLinetypecontrolcriterionMap;
    }
}
