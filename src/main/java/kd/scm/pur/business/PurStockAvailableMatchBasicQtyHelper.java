/*
 * Works out, for each stock-bill entry, how much quantity and base quantity are still available
 * for matching. assembleMatchAvailableBasicQty loads the entries with queryStockData and passes
 * them to getErpMatchBasicQty. That method runs the manualcheckstockmatchqty scene through
 * ScMultiDataHandleServiceHelper and parses the JSON message into per-key quantities. Each entry
 * then takes the ERP figures found under its srcentryid, or else falls back to the bill's own
 * unmatched or total quantities. assembleJointBill flattens entry rows and their parent headers
 * into rows carrying id, billno, jointdatachannelid, srcentryid and srcbilltype, which include the
 * default key and channel fields that getErpMatchBasicQty reads.
 */
package kd.scm.pur.business;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.helper.SRMBillEntityTypeHelper;
import kd.scm.common.helper.multisystemjoint.MultiDataHandleResult;
import kd.scm.common.helper.multisystemjoint.ScMultiDataHandleServiceHelper;
import kd.scm.common.store.SRMStoreExceptionTraceHelper;
import kd.scm.common.util.CheckUtils;

/**
 * 获取入库单 可用于匹配基本数量 辅助类
 */
public final class PurStockAvailableMatchBasicQtyHelper {

    private static final Log log = LogFactory.getLog(PurStockAvailableMatchBasicQtyHelper.class);

    /**
     * 获取入库单 可用于匹配基本数量
     *
     * @param entityNumber 单据类型
     * @param stockEntryIds 入库单分录id
     * @param customParamMap 自定义参数
     * @return java.util.Map<java.lang.String, java.util.Map < java.lang.String, java.math.BigDecimal>> 返回结果<入库单分录id, 可匹配数量>
     */
    public static Map<String, Map<String, BigDecimal>> assembleMatchAvailableBasicQty(String entityNumber,
                                                                                      Collection<Long> stockEntryIds,
                                                                                      Map<String, String> customParamMap) {
        // Null and empty id collections are rejected up front with a localized error instead of
        // producing an empty map.
        if (stockEntryIds == null || stockEntryIds.isEmpty()) {
            throw new RuntimeException(
                ResManager.loadKDString("参数:orderEntryIds不允许为空，请检查入参。",
                    "PurAvailableStockBasicQtyHelper_0",
                    "scm-pur-business"));
        }

        List<DynamicObject> queryStockData = queryStockData(entityNumber, stockEntryIds);
        // The same rows are sent to the ERP scene; if the scene fails, this map is empty and every
        // entry uses its local quantities.
        Map<String, Map<String, BigDecimal>> matchERPAvailableDataMap = getErpMatchBasicQty(queryStockData, customParamMap);

        Map<String, BigDecimal> stepBasicQty = null;
        Map<String, BigDecimal> rowMap = null;
        Map<String, Map<String, BigDecimal>> matchAvailableBasicQty = new HashMap<>(1024);
        for (DynamicObject bill : queryStockData) {
            // 入库单源单序列id
            String srcEntryId = bill.getString("srcentryid");
            String entryId = bill.getString("entryid");
            BigDecimal qty = bill.getBigDecimal("qty");
            BigDecimal unmatchqty = bill.getBigDecimal("unmatchqty");
            BigDecimal basicqty = bill.getBigDecimal("basicqty");
            BigDecimal unmatchbaseqty = bill.getBigDecimal("unmatchbaseqty");

            // Returns are held as negative quantities: a positive value is negated and a zero or
            // negative value is kept, so 10 becomes -10 and -10 stays -10. Three checks apply this
            // rule: the isreturn flag for entity numbers that CheckUtils.isPurReciept accepts, the
            // pur_return and scp_return types, and businessdirect "return" on pur_instock or
            // scp_instock.
            if (CheckUtils.isPurReciept(entityNumber)) {
                Boolean isreturn = bill.getBoolean("isreturn");
                if (isreturn) {
                    qty = qty.compareTo(BigDecimal.ZERO) > 0 ? qty.negate() : qty;
                    unmatchqty = unmatchqty.compareTo(BigDecimal.ZERO) > 0 ? unmatchqty.negate() : unmatchqty;
                    basicqty = basicqty.compareTo(BigDecimal.ZERO) > 0 ? basicqty.negate() : basicqty;
                    unmatchbaseqty = unmatchbaseqty.compareTo(BigDecimal.ZERO) > 0 ? unmatchbaseqty.negate() : unmatchbaseqty;
                }
            }

            if ("pur_return".equals(entityNumber) || "scp_return".equals(entityNumber)) {
                qty = qty.compareTo(BigDecimal.ZERO) > 0 ? qty.negate() : qty;
                unmatchqty = unmatchqty.compareTo(BigDecimal.ZERO) > 0 ? unmatchqty.negate() : unmatchqty;
                basicqty = basicqty.compareTo(BigDecimal.ZERO) > 0 ? basicqty.negate() : basicqty;
                unmatchbaseqty = unmatchbaseqty.compareTo(BigDecimal.ZERO) > 0 ? unmatchbaseqty.negate() : unmatchbaseqty;
            }

            if ("pur_instock".equals(entityNumber) || "scp_instock".equals(entityNumber)) {
                String businessDirect = bill.getString("businessdirect");
                if ("return".equals(businessDirect)) {
                    qty = qty.compareTo(BigDecimal.ZERO) > 0 ? qty.negate() : qty;
                    unmatchqty = unmatchqty.compareTo(BigDecimal.ZERO) > 0 ? unmatchqty.negate() : unmatchqty;
                    basicqty = basicqty.compareTo(BigDecimal.ZERO) > 0 ? basicqty.negate() : basicqty;
                    unmatchbaseqty = unmatchbaseqty.compareTo(BigDecimal.ZERO) > 0 ? unmatchbaseqty.negate() : unmatchbaseqty;
                }
            }

            // <序列id, <可匹配, 可匹配基本数量>>
            stepBasicQty = matchERPAvailableDataMap.get(srcEntryId);
            BigDecimal availableQty = BigDecimal.ZERO;
            BigDecimal availableBasicQty = BigDecimal.ZERO;
            // ERP figures take precedence and replace the signed local quantities, so the negation
            // above only affects the fallback. The lookup uses the source entry id, while the
            // result is keyed by the entry's own id.
            if (stepBasicQty != null) {
                availableQty = stepBasicQty.get("unverifyqty");
                availableBasicQty = stepBasicQty.get("unverifybaseqty");
            } else {
                // Without ERP data, the unmatched quantity is used when it is present, else the
                // full quantity: qty 10 with unmatchqty 4 gives 4, and with unmatchqty null it
                // gives 10.
                availableQty = unmatchqty == null ? qty : unmatchqty;
                availableBasicQty = unmatchbaseqty == null ? basicqty : unmatchbaseqty;
            }

            rowMap = new HashMap<>(2);
            rowMap.put("unverifyqty", availableQty);
            rowMap.put("unverifybaseqty", availableBasicQty);
            // Only ids that the query returned appear in the result; a later row with the same
            // entryid would overwrite an earlier one.
            matchAvailableBasicQty.put(entryId, rowMap);
        }
        // The ERP map is serialized only when debug logging is on, which avoids the JSON cost
        // otherwise.
        if (log.isDebugEnabled()) {
            log.debug("PurAvailableStockBasicQtyService#getOrderStockBasicQty#orderAvailableDataMap:{}",
                SerializationUtils.toJsonString(matchERPAvailableDataMap));
        }

        return matchAvailableBasicQty;
    }


    /**
     * 获取入库单可用数量
     *
     * @param executeBills   要执行的单据
     * @param customParamMap 自定义参数
     * @return java.util.Map<java.lang.String, java.util.Map < java.lang.String, java.math.BigDecimal>>
     */
    public static Map<String, Map<String, BigDecimal>> getErpMatchBasicQty(List<DynamicObject> executeBills, Map<String, String> customParamMap) {
        // Parsed scene message: each outer key names a row, and each inner map holds unverifyqty
        // and unverifybaseqty as strings.
        Map<String, Map<String, String>> messageMap = new HashMap<>(1024);
        // 主数据标识字段名，用于从DynamicObject中取出主数据标识值
        String keyField = customParamMap.getOrDefault("keyField", "id");
        // 协同数据渠道字段名，用于从DynamicObject中取出协同数据渠道值
        String jointChannelField = customParamMap.getOrDefault("jointChannelField", "jointdatachannelid");
        // customParamMap must not be null, since getOrDefault is called on it; its keyField and
        // jointChannelField entries choose which bill fields identify a row and its channel,
        // defaulting to id and jointdatachannelid.
        try {
            MultiDataHandleResult dataHandleResult = ScMultiDataHandleServiceHelper.executeManualSceneHandle(
                "manualcheckstockmatchqty"
                , executeBills
                , keyField
                , jointChannelField
                , customParamMap
            );
            String messageJsonString = dataHandleResult.getMessage();
            // If parsing throws before putAll runs, messageMap stays empty and the method returns
            // an empty result.
            messageMap.putAll(SerializationUtils.fromJsonString(messageJsonString, Map.class));
            if (log.isDebugEnabled()) {
                log.debug("PurAvailableStockBasicQtyHelper#getErpStockBasicQty#messageMap:{}",
                    SerializationUtils.toJsonString(messageMap));
            }
        } catch (RuntimeException runtimeException) {
            // Runtime failures from the scene or from parsing are recorded as warnings and not
            // rethrown, so assembleMatchAvailableBasicQty falls back to local quantities.
            SRMStoreExceptionTraceHelper.saveWarnData(runtimeException);
        }

        Map<String, Map<String, BigDecimal>> stockQtyMap = new HashMap<>(1024);
        if (!messageMap.isEmpty()) {
            Map<String, BigDecimal> stepBasicQty = null;

            for (Map.Entry<String, Map<String, String>> entry : messageMap.entrySet()) {
                String entryKey = entry.getKey();
                Map<String, String> entryValue = entry.getValue();

                String unVerifyQtyString = entryValue.get("unverifyqty");
                String unVerifyBaseQtyString = entryValue.get("unverifybaseqty");

                BigDecimal unVerifyQty = BigDecimal.ZERO;
                BigDecimal unVerifyBaseQty = BigDecimal.ZERO;

                // A missing string becomes zero, not null, so a key that comes back without a
                // quantity yields 0 instead of the local fallback; a non-numeric string throws
                // here, outside the try.
                if (unVerifyQtyString != null) {
                    unVerifyQty = new BigDecimal(unVerifyQtyString);
                }

                if (unVerifyBaseQtyString != null) {
                    unVerifyBaseQty = new BigDecimal(unVerifyBaseQtyString);
                }

                stepBasicQty = new HashMap<>(2);
                stepBasicQty.put("unverifyqty", unVerifyQty);
                stepBasicQty.put("unverifybaseqty", unVerifyBaseQty);
                stockQtyMap.put(entryKey, stepBasicQty);
            }
        }

        return stockQtyMap;
    }

    /**
     * 查询入库单数据
     * @param entityNumber 单据类型
     * @param stockEntryIds 入库单分录Ids
     * @return java.util.List<kd.bos.dataentity.entity.DynamicObject>
     */
    public static List<DynamicObject> queryStockData(String entityNumber, Collection<Long> stockEntryIds) {
        Collection<String> properties = assembleMustProperties();

        // assembleMustProperties builds a new set on each call, so adding isreturn for receipts
        // does not carry over into other queries.
        if (CheckUtils.isPurReciept(entityNumber)) {
            properties.add("isreturn");
        }

        String entityFields = SRMBillEntityTypeHelper.getEntityFields(entityNumber, properties);

        QFilter filter = new QFilter("materialentry.id", "in", stockEntryIds);
        // The entryid alias put in front of the select list is the key that
        // assembleMatchAvailableBasicQty reads to store each result.
        return queryData(entityNumber, filter, "materialentry.id entryid," + entityFields, null);
    }

    /**
     * 查询单据数据
     *
     * @param entityNumber 单据字段
     * @param qFilter 过滤条件
     * @param entityFields 字段串
     * @param orderBysParam 排序方式
     * @return java.util.List<kd.bos.dataentity.entity.DynamicObject>
     */
    public static List<DynamicObject> queryData(String entityNumber, QFilter qFilter, String entityFields, String orderBysParam) {
        ORM orm = ORM.create();
        List<DynamicObject> jointBills = new ArrayList<>(1024);
        // The class name serves as the query's algo key; queryStockData passes null for
        // orderBysParam, which means no ordering.
        try (DataSet dataSet =
            QueryServiceHelper.queryDataSet(PurStockAvailableMatchBasicQtyHelper.class.getName(), entityNumber, entityFields, new QFilter[] {qFilter}, orderBysParam)) {
            // The DataSet is fully converted into plain objects inside try-with-resources, so the
            // returned rows outlive the closed DataSet.
            jointBills.addAll(orm.toPlainDynamicObjectCollection(dataSet));
        }
        return jointBills;
    }

    /**
     * 组装必须字段
     * @return java.util.Collection<java.lang.String>
     */
    public static Collection<String> assembleMustProperties(){
        // A HashSet drops duplicate names but keeps no order, so the field order of the built
        // select string is not fixed; callers may add names to the returned set.
        Collection<String> properties = new HashSet<>(64);
        properties.add("billno");
        properties.add("businessdirect");
        properties.add("businesstype");
        properties.add("material");
        properties.add("basicunit");
        properties.add("unit");
        properties.add("unmatchqty");
        properties.add("unmatchbaseqty");
        properties.add("srcentryid");
        properties.add("qty");
        properties.add("basicqty");
        properties.add("srcbilltype");
        properties.add("jointdatachannelid");
        return properties;
    }

    /**
     * 将单据数据组装成联调DynamicObject的格式
     * @param allRows 执行单据数据
     * @return java.util.List<kd.bos.dataentity.entity.DynamicObject>
     */
    public static List<DynamicObject> assembleJointBill(Collection<DynamicObject> allRows){
        // Each element must be an entry row with a parent header, because id and billno are read
        // from that parent; the iterator is single-pass and is read once, when the DataSet is
        // consumed.
        Iterator<DynamicObject> allRowsIterator = allRows.iterator();
        List<DynamicObject> jointBills = new ArrayList<>(1024);
        // These names and types define the output objects' fields, id as a long and the rest as
        // strings, and they match getErpMatchBasicQty's default keyField and jointChannelField.
        RowMeta rowMeta = new RowMeta(
            new Field[] {
                    new Field("id", DataType.LongType),
                    new Field("billno", DataType.StringType),
                    new Field("jointdatachannelid", DataType.StringType),
                    new Field("srcentryid", DataType.StringType),
                    new Field("srcbilltype", DataType.StringType)
            });

        try (DataSet dataSet = Algo.create("PurStockAvailableMatchBasicQtyHelperAlgo")
                .createDataSet(new Iterator<Object[]>() {
                    @Override
                    public boolean hasNext() {
                        return allRowsIterator.hasNext();
                    }
                    @Override
                    public Object[] next() {
                        DynamicObject row = allRowsIterator.next();
                        // A row without a parent fails at the getLong call below.
                        DynamicObject bill = (DynamicObject)row.getParent();
                        Long id = bill.getLong("id");
                        String billNo = bill.getString("billno");
                        String jointdatachannelid = row.getString("jointdatachannelid");
                        String srcentryid = row.getString("srcentryid");
                        String srcbilltype = row.getString("srcbilltype");
                        return new Object[] {id, billNo, jointdatachannelid, srcentryid, srcbilltype};
                    }
                }, rowMeta)) {
            ORM orm = ORM.create();
            // The conversion reads the iterator to its end before the try block closes the
            // DataSet.
            jointBills.addAll(orm.toPlainDynamicObjectCollection(dataSet));
        }
        return jointBills;
    }
}
