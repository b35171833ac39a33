/*
 * Reshapes pushed-down bills using field values that a sub-plugin passes in a string map. The
 * public method reads the ispur and splitstrategy keys. Under splitrow, each entry whose
 * mainbillentryid is a map key gets one clone per element of the JSON list stored under that key.
 * Under splitbill, every entry has the whole map applied to it. setEntryProp sends each pair to
 * the entry or its header, setValue converts the string to the property's type, and getDesQtyConv
 * derives the base-unit quantity whenever qty is set.
 */
package kd.scm.pur.business;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 采购发货单下推接口，处理子插件传的值
 *
 */
public final class PurSalStockPushHelper {

    private static Log logger = LogFactory.getLog(PurSalStockPushHelper.class);

    /**
     * 发货单分录行，拆分生成多条分录行或分单，带入对应表头/分录行值
     *
     * @param entitys  业务数据
     * @param paramMap 业务参数
     * @return java.util.List<kd.bos.dataentity.entity.DynamicObject>
     */
    @Deprecated
    public static List<DynamicObject> pushAcceptBillByPurSaloutstock(List<DynamicObject> entitys, Map<String, String> paramMap) {
        // Null is returned both here and when ispur is not "true", so callers cannot tell these
        // two cases apart from the result alone.
        if (CollectionUtils.isEmpty(paramMap)) {
            return null;
        }
        // 接收单下推子插件传参数
        logger.info("协同下推采购验收单botp插件参数={}", SerializationUtils.toJsonString(paramMap));
        // The key set doubles as the list of entries to split: under splitrow an entry is split
        // only if its mainbillentryid string is one of these keys.
        Set<String> paramKeys = paramMap.keySet();
        // 是否需要需要拆分单据规则
        String ispur = paramMap.get("ispur");

        // Only the exact lowercase string "true" enables processing; values such as "TRUE" or "1"
        // fall through to the null return.
        if (!StringUtils.isBlank(ispur) && "true".equals(ispur)) {
            // 验收单拆分策略
            String splitStrategy = paramMap.get("splitstrategy");
            //格式化时间
            SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // One SimpleDateFormat serves all bills in this call; a date string must match its
            // pattern exactly, or setValue logs the error and leaves that field unchanged.
            for (DynamicObject bill : entitys) {
                //根据map中的值来确定是否要拆分当前源单
                DynamicObjectCollection billentrys = bill.getDynamicObjectCollection("billentry");
                DynamicObjectCollection splitBillEntrys = new DynamicObjectCollection();
                // seq restarts at 1 for each bill and advances only for clones, so the replacement
                // entries are numbered in creation order; two maps for the first entry and three
                // for the second give seq 1 to 5.
                long seq = 1;
                for (DynamicObject billentry : billentrys) {
                    String mainBillEntryId = billentry.getString("mainbillentryid");
                    // The value under the entry id is a JSON array of objects, each one a full set
                    // of field overrides for one new row: a list of two maps turns one entry into
                    // two clones.
                    if (paramKeys.contains(mainBillEntryId) && "splitrow".equals(splitStrategy)) {
                        //复制分录行，创建新的分录
                        String entryParamStr = paramMap.get(mainBillEntryId);
                        //将entryParamStr反序列化，生成list
                        List<Map<String, String>> entryParamList =
                                (List<Map<String, String>>) SerializationUtils.fromJsonString(entryParamStr, List.class);
                        //循环遍历entryParamList
                        for (Map<String, String> entryParamsMap : entryParamList) {
                            DynamicObject splitEntry = (DynamicObject) OrmUtils.clone(billentry, false, true);
                            // The clone is attached to its source's header so that it sits under
                            // the same bill once the new collection replaces the old one.
                            splitEntry.setParent(billentry.getParent());
                            setEntryProp(entryParamsMap, bill, splitEntry, sf);
                            splitEntry.set("seq", seq);
                            splitBillEntrys.add(splitEntry);
                            seq++;
                        }
                    } else {
                        // Under splitbill the entire parameter map, including control keys such as
                        // ispur and splitstrategy, is applied to each entry; a key is written only
                        // if a field with that name exists on the entry or the header.
                        if ("splitbill".equals(splitStrategy)) {
                            //拆单策略，按参数设置当前分录及表头值
                            setEntryProp(paramMap, bill, billentry, sf);
                        }
                    }
                }
                //这里需要改变当前bill中得的billentry分录值，保证后续源单的提交
                if (!splitBillEntrys.isEmpty()) {
                    // The entry collection is swapped only when at least one clone was made;
                    // otherwise the original entries stay, possibly changed in place.
                    bill.set("billentry", splitBillEntrys);
                }
            }
            return entitys;
        } else {
            //不用拆分单据
            return null;
        }
    }

    /**
     * 根据传过来的参数和当前分录行值，对当前分录值和上级表头值进行设置
     *
     * @param paramMap  参数
     * @param bill      上级表头
     * @param entry     当前分录行
     * @param sf        日期格式
     */
    private static void setEntryProp(Map<String, String> paramMap, DynamicObject bill, DynamicObject entry
            , SimpleDateFormat sf) {
        //采购验收单分录id
        String mainBillEntryId = entry.getString("mainbillentryid");
        //采购验收单分录
        IDataEntityType loadEntryDataEntityType = entry.getDataEntityType();
        DataEntityPropertyCollection loadEntryProperties = loadEntryDataEntityType.getProperties();
        //采购验收单
        IDataEntityType loadBillDataEntityType = bill.getDataEntityType();
        DataEntityPropertyCollection loadBillProperties = loadBillDataEntityType.getProperties();
        for (Map.Entry<String, String> param : paramMap.entrySet()) {
            String key = param.getKey();
            // Removing the substring "_" plus the entry id gives the field name: with
            // mainbillentryid 987, key qty_987 becomes qty, while a plain key such as remark stays
            // as it is.
            String propKey = key.replace("_" + mainBillEntryId, "");
            String value = param.getValue();
            // Blank values are skipped, so a parameter can set a field but never clear it.
            if (StringUtils.isNotBlank(value)) {
                //设置基础字段值
                if ("qty".equals(propKey)) {
                    //set qty baseqty
                    BigDecimal qty = new BigDecimal(value);
                    //物料
                    DynamicObject material = entry.getDynamicObject("material");
                    DynamicObject baseUnit = entry.getDynamicObject("baseUnit");
                    DynamicObject unit = entry.getDynamicObject("unit");
                    //基本单位数量
                    BigDecimal baseqty = getDesQtyConv(material, unit, qty, baseUnit);
                    //采购验收单数量
                    entry.set(propKey, qty);
                    // baseqty is rewritten together with qty so the two stay consistent; a
                    // non-numeric qty throws from the BigDecimal constructor above, and no catch
                    // in this method handles it.
                    entry.set("baseqty", baseqty);
                } else {
                    // Entry fields win over header fields with the same name; a key that matches
                    // neither is ignored.
                    if (entry.containsProperty(propKey)) {
                        setValue(entry, sf, loadEntryProperties, key, propKey, value);
                    } else if (bill.containsProperty(propKey)) {
                        setValue(bill, sf, loadBillProperties, key, propKey, value);
                    }
                }
            }
        }
    }

    /**
     * Converts the string by the property's metadata type: DateTimeProp through the shared
     * pattern, BooleanProp through Boolean.valueOf (anything but a case-insensitive "true" gives
     * false), DecimalProp through BigDecimal, and anything else is stored as the raw string. Parse
     * or set failures are logged and swallowed, leaving the field as it was.
     */
    private static void setValue(DynamicObject entry, SimpleDateFormat sf, DataEntityPropertyCollection loadProperties, String key, String propKey, String value) {
        IDataEntityProperty loadProperty = loadProperties.get(propKey);
        try {
            if (loadProperty instanceof DateTimeProp) {
                entry.set(propKey, sf.parse(value));
            } else if (loadProperty instanceof BooleanProp) {
                entry.set(propKey, Boolean.valueOf(value));
            } else if (loadProperty instanceof DecimalProp) {
                entry.set(propKey, new BigDecimal(value));
            } else {
                entry.set(propKey, value);
            }
        } catch (Exception e) {
            logger.error("发货单下推字段设置值异常",e);
        }
    }

    /**
     * 基本单位数量转换
     *
     * @param material 物料
     * @param srcUnit  原单位
     * @param srcQty   原单位数量
     * @param desUnit  目标单位
     * @return java.math.BigDecimal
     */
    private static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal srcQty, DynamicObject desUnit) {
        // Zero is the result whenever the conversion can't be done: a null argument, no conversion
        // record, a zero numerator, or a target unit whose precisionaccount is blank.
        BigDecimal qty = BigDecimal.ZERO;
        //校验
        if ((material == null) || (srcUnit == null) || (desUnit == null) || (srcQty == null)) {
            qty = BigDecimal.ZERO;
        } else {
            //同一个单位，目标单位数量=原单位数量
            if (srcUnit.getPkValue().equals(desUnit.getPkValue())) {
                qty = srcQty;
            } else {
                // The conversion lookup uses the material's master id, read through masterid.id.
                Long materialId = material.getLong("masterid.id");
                //从物料单位中获取单位换算率
                DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, (Long) srcUnit.getPkValue(), (Long) desUnit.getPkValue());
                if (muConv != null && muConv.getInt("numerator") != 0) {
                    // The rate is denominator/numerator rounded to 10 places; a zero rate gives
                    // zero. The result is srcQty times numerator over denominator, rounded once:
                    // numerator 12 and denominator 1 turn 2 units into 24.
                    BigDecimal unitRate = new BigDecimal(muConv.getInt("denominator"))
                            .divide(new BigDecimal(muConv.getInt("numerator")), 10, RoundingMode.HALF_UP);
                    if (unitRate != null && unitRate.compareTo(BigDecimal.ZERO) != 0) {
                        int unitPrecision = desUnit.getInt("precision");
                        if (StringUtils.isNotBlank(desUnit.getString("precisionaccount"))) {
                            int account = desUnit.getInt("precisionaccount");
                            RoundingMode unitPrecisionType = RoundingMode.HALF_UP;
                            // precisionaccount 2 rounds down, 3 rounds up and any other value
                            // rounds half-up; with numerator 1, denominator 3 and precision 2, a
                            // quantity of 5 gives 1.67 half-up and 1.66 down, and 4 gives 1.34 up.
                            if (account == 2) {
                                unitPrecisionType = RoundingMode.DOWN;
                            } else if (account == 3) {
                                unitPrecisionType = RoundingMode.UP;
                            }
                            qty = srcQty.multiply(new BigDecimal(muConv.getInt("numerator")))
                                    .divide(new BigDecimal(muConv.getInt("denominator")), unitPrecision, unitPrecisionType);
                        }
                    }
                }
            }
        }
        return qty;
    }
}
