/*
 * Builds a change bill from an existing source bill, following the change model configured for the
 * source entity. The array overload calls the single-bill overload for each source bill. The
 * single-bill path loads the source bill and runs the model's before-change hook. It then creates
 * an empty bill of the model's change entity and copies fields as the model's mapping rows direct.
 * Finally it sets status, numbering and audit fields and runs the after-change hook. The first
 * mapping that reaches an empty entry or sub-entry creates its rows, and later mappings reuse
 * them, so change row i always lines up with source row i.
 */
package kd.scm.pur.business.changemodel.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelHelper;
import kd.mpscmm.msbd.changemodel.common.consts.ChangeTypeEnum;
import kd.mpscmm.msbd.changemodel.common.enums.BizCancelStatusEnum;
import kd.mpscmm.msbd.changemodel.common.enums.BizChangeStatusEnum;
import kd.mpscmm.msbd.changemodel.common.enums.BizValidStatusEnum;
import kd.scm.pur.common.util.CommonUtils;

/**
 * The unqualified calls to getChildEntities, getChildEntitiesByAlias, copyNewMulBaseData and
 * excutePluginMethod are not declared here and resolve through this superclass.
 */
public class PurChangeModelHelper extends ChangeModelHelper {
    private static final Log LOGGER = LogFactory.getLog(PurChangeModelHelper.class);

    /**
     * Returns one change bill for each source bill that yields a non-null result, in input order.
     * Bills with no change model, or that can no longer be loaded, are dropped. An all-empty
     * result is returned as null, not as an empty array, so callers must check for null.
     */
    public static DynamicObject[] generateXBill(DynamicObject[] srcBills) {
        List<DynamicObject> xBills = new ArrayList<>();
        for (DynamicObject srcBill : srcBills) {
            // The key is cast to Long and unboxed into the long parameter, so a non-Long key
            // throws ClassCastException and a null key throws NullPointerException. The bill is
            // reloaded by id, so unsaved edits on the passed object are not seen.
            DynamicObject xBill = generateXBill(srcBill.getDataEntityType().getName(), (Long) srcBill.getPkValue());
            if (!CommonUtils.isNull(xBill)) {
                xBills.add(xBill);
            }
        }
        if (xBills.isEmpty()) {
            return null;
        }
        return xBills.toArray(new DynamicObject[0]);
    }

    /**
     * Returns null when the source entity has no change model, when the id cannot be loaded, or
     * when the model has no xbill entity. In the last case the before-change hook has already run.
     */
    public static DynamicObject generateXBill(String srcBillEntity, long srcBillId) {

        DynamicObject changeModel = ChangeModelHelper.getChangeModel4SrcBill(srcBillEntity);
        if (changeModel == null)
            return null;
        // Maps each change-bill entry name to the names of its change-type field and source-row-id
        // field. Entries missing from this map get no rows.
        Map<String, Map<String, String>> entryAndOp = ChangeModelHelper.getXBillEntryAndOp(changeModel);
        DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(srcBillId, srcBillEntity);
        if (CommonUtils.isNull(srcBill))
            return null;
        // The hook runs before any copying, so whatever it sets on the loaded source bill is what
        // the mappings read.
        excutePluginMethod(changeModel, "beforeSrcBillChange", srcBill);
        // The primary key of the model's xbill reference is cast to String and used as the
        // change-bill entity name.
        if (changeModel.getDynamicObject("xbill") != null && changeModel.getDynamicObject("xbill").getPkValue() != null) {
            String xBillEntityName = (String) changeModel.getDynamicObject("xbill").getPkValue();
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(xBillEntityName);
            List<EntityType> xBillEntryEntities = getChildEntities(dataEntityType);
            IDataEntityType srcBillET = srcBill.getDataEntityType();
            List<EntityType> srcBillEntryEntities = getChildEntities(srcBillET);

            DynamicObject xBill = new DynamicObject(dataEntityType);
            DynamicObjectCollection mappingEntities = changeModel.getDynamicObjectCollection("mappingentity");
            // A mapping counts as a header mapping when its first path segment equals any locale
            // value of this resource string. A path written in any configured language therefore
            // matches.
            LocaleString headTitle = ResManager.getLocaleString("单据头", "PurChangeModelHelper_0", "scm-pur-business");
            DataEntityPropertyCollection headProps = xBill.getDynamicObjectType().getProperties();
            for (DynamicObject mappingEntity : mappingEntities) {
                String targetFieldName = mappingEntity.getString("targetfieldname");
                String sourceFieldName = mappingEntity.getString("sourcefieldname");
                if (CommonUtils.isNull(sourceFieldName)) {
                    continue;
                }
                // Target and source names are dotted paths. Routing uses only the first segment
                // and the segment count. The values themselves are read through the targetfield
                // and sourcefield keys.
                String[] targetItems = targetFieldName.split("\\.");
                String[] sourceItems = sourceFieldName.split("\\.");
                if (headTitle.containsValue(targetItems[0])) {
                    xBill.set(mappingEntity.getString("targetfield"), srcBill.get(mappingEntity.getString("sourcefield")));
                    IDataEntityProperty prop = headProps.get(mappingEntity.getString("targetfield"));
                    // Large-text fields also carry a companion property with a _tag suffix. It is
                    // copied from the source property with the same suffix.
                    if (prop instanceof LargeTextProp) {
                        xBill.set(mappingEntity.getString("targetfield") + "_tag",
                                srcBill.get(mappingEntity.getString("sourcefield") + "_tag"));
                    }
                    // The value assigned just above is replaced with the collection that
                    // copyNewMulBaseData returns for the source rows.
                    if (prop instanceof MulBasedataProp) {
                        DynamicObjectCollection rows = (DynamicObjectCollection) srcBill.get(mappingEntity.getString("sourcefield"));
                        DynamicObjectCollection xRows = copyNewMulBaseData(rows);
                        xBill.set(mappingEntity.getString("targetfield"), xRows);
                    }
                } else if ((targetItems.length == 3 && sourceItems.length == 3) || (targetItems.length == 2 && sourceItems.length == 2)) {
                    if (headTitle.containsValue(targetItems[0])) {
                        continue;
                    } else {
                        EntityType xBillEntryType = getChildEntitiesByAlias(xBillEntryEntities, targetItems[0]);
                        EntityType srcBillEntryType = getChildEntitiesByAlias(srcBillEntryEntities, sourceItems[0]);
                        if (xBillEntryType == null || srcBillEntryType == null) {
                            continue;
                        }
                        // A three-segment mapping is kept only when the change entry type is
                        // exactly EntryType or SubEntryType, not a subclass, and its target field
                        // is a DateTimeProp. Every other three-segment mapping is dropped here.
                        if (targetItems.length == 3) {
                            if (xBillEntryType.getClass() == EntryType.class || xBillEntryType.getClass() == SubEntryType.class) {
                                DataEntityPropertyCollection entryProps = xBillEntryType.getProperties();
                                IDataEntityProperty targetProp = entryProps.get(mappingEntity.getString("targetfield"));
                                if (!(targetProp instanceof DateTimeProp)) {
                                    continue;
                                }
                            } else {
                                continue;
                            }
                        }
                        // Entries without a change-type and source-id configuration are skipped
                        // before any row is created for them.
                        String entryTypeName = xBillEntryType.getName();
                        if (entryAndOp.get(entryTypeName) == null) {
                            continue;
                        }
                        String entryChangeType = entryAndOp.get(xBillEntryType.getName()).get("changetype");
                        String entrySrcId = entryAndOp.get(xBillEntryType.getName()).get("srcid");
                        // Routing uses exact class comparison. EntryType is a direct entry of the
                        // bill and SubEntryType is nested inside entry rows. A subclass of either
                        // reaches the final continue.
                        if (xBillEntryType.getClass() == EntryType.class) {

                            DynamicObjectCollection xBillEntries = xBill.getDynamicObjectCollection(xBillEntryType.getName());
                            DynamicObjectCollection srcBillEntries = srcBill.getDynamicObjectCollection(srcBillEntryType.getName());
                            // entryAndOp 为null
                            if (entryAndOp.get(xBillEntryType.getName()) == null) {
                                continue;
                            }

                            // Only the first mapping that meets an empty change entry creates
                            // rows: one per source row, linked to the source row id and marked
                            // UPDATE, where the entry has those fields. For example, a source
                            // entry with 3 rows gives 3 change rows. Later mappings find the entry
                            // non-empty and only fill fields.
                            if (!srcBillEntries.isEmpty() && xBillEntries.isEmpty()) {
                                for (DynamicObject srcBillEntry : srcBillEntries) {
                                    DynamicObject xBillEntry = xBillEntries.addNew();
                                    if (xBillEntry.containsProperty(entrySrcId)) {
                                        xBillEntry.set(entrySrcId, srcBillEntry.getPkValue());
                                    }
                                    if (xBillEntry.containsProperty(entryChangeType)) {
                                        xBillEntry.set(entryChangeType, ChangeTypeEnum.UPDATE.getValue());
                                    }
                                }
                            }

                            DataEntityPropertyCollection entryProps = xBillEntryType.getProperties();
                            // Rows are paired by index. This needs at least as many change rows as
                            // source rows, which holds when the rows were created above.
                            for (int i = 0; i < srcBillEntries.size(); i++) {
                                DynamicObject srcBillEntry = srcBillEntries.get(i);
                                DynamicObject xBillEntry = xBillEntries.get(i);
                                // A mapping may never overwrite the change-type or source-id
                                // field, so the UPDATE marker and the source link set at creation
                                // survive. A target field the change row lacks is skipped without
                                // error.
                                if (mappingEntity.containsProperty("targetfield") && mappingEntity.containsProperty("sourcefield") && xBillEntry.containsProperty(mappingEntity.getString("targetfield"))
                                        && !mappingEntity.getString("targetfield").equals(entryChangeType) && !mappingEntity.getString("targetfield").equals(entrySrcId)) {
                                    xBillEntry.set(mappingEntity.getString("targetfield"), srcBillEntry.get(mappingEntity.getString("sourcefield")));
                                    IDataEntityProperty prop = entryProps.get(mappingEntity.getString("targetfield"));
                                    if (prop != null) {
                                        if (prop instanceof LargeTextProp) {
                                            xBillEntry.set(mappingEntity.getString("targetfield") + "_tag",
                                                    srcBillEntry.get(mappingEntity.getString("sourcefield") + "_tag"));

                                        }
                                        if (prop instanceof MulBasedataProp) {
                                            DynamicObjectCollection rows = (DynamicObjectCollection) srcBillEntry.get(mappingEntity.getString("sourcefield"));
                                            DynamicObjectCollection xRows = copyNewMulBaseData(rows);
                                            xBillEntry.set(mappingEntity.getString("targetfield"), xRows);
                                        }
                                    }
                                }
                            }
                        } else if (xBillEntryType.getClass() == SubEntryType.class) {
                            // Both parent collections are looked up by the name of the source
                            // sub-entry's parent. The change bill's parent entry must therefore
                            // have that same name.
                            DynamicObjectCollection xBillEntries = xBill.getDynamicObjectCollection(((EntryType) srcBillEntryType.getParent()).getName());
                            DynamicObjectCollection srcBillEntries = srcBill.getDynamicObjectCollection(((EntryType) srcBillEntryType.getParent()).getName());
                            // Parent rows in the change bill are created here, as the
                            // entry branch creates them, when no mapping to the parent
                            // entry has run earlier in mappingentity.
                            Map<String, String> parentOp = entryAndOp.get(xBillEntries.getDynamicObjectType().getName());
                            // If the parent entry has no entryAndOp configuration, parentOp is
                            // null. The parent rows are still created so that sub rows have a
                            // place to go, but they get no change type or source id.
                            if (!srcBillEntries.isEmpty() && xBillEntries.isEmpty()) {
                                for (DynamicObject srcBillEntry : srcBillEntries) {
                                    DynamicObject xBillEntry = xBillEntries.addNew();
                                    if (parentOp != null && xBillEntry.containsProperty(parentOp.get("srcid"))) {
                                        xBillEntry.set(parentOp.get("srcid"), srcBillEntry.getPkValue());
                                    }
                                    if (parentOp != null && xBillEntry.containsProperty(parentOp.get("changetype"))) {
                                        xBillEntry.set(parentOp.get("changetype"), ChangeTypeEnum.UPDATE.getValue());
                                    }
                                }
                            }
                            // For each parent pair at the same index, sub rows are created on
                            // first use and then filled by index. This is the entry-branch logic
                            // one level down.
                            for (int i = 0; i < srcBillEntries.size(); i++) {
                                DynamicObject srcBillEntry = srcBillEntries.get(i);
                                DynamicObject xBillEntry = xBillEntries.get(i);
                                DynamicObjectCollection subSrcBillEntries = srcBillEntry.getDynamicObjectCollection(srcBillEntryType.getName());
                                DynamicObjectCollection subXBillEntries = xBillEntry.getDynamicObjectCollection(xBillEntryType.getName());
                                // New sub rows copy seq from their source rows. Their change-type
                                // and source-id fields come from the sub-entry's own
                                // configuration, not the parent's.
                                if (!subSrcBillEntries.isEmpty() && subXBillEntries.isEmpty()) {
                                    for (DynamicObject subSrcBillEntry : subSrcBillEntries) {
                                        DynamicObject subXBillEntry = subXBillEntries.addNew();
                                        if (subXBillEntry.containsProperty("seq")) {
                                            subXBillEntry.set("seq", subSrcBillEntry.get("seq"));
                                        }
                                        if (subXBillEntry.containsProperty(entrySrcId)) {
                                            subXBillEntry.set(entrySrcId, subSrcBillEntry.getPkValue());
                                        }
                                        if (subXBillEntry.containsProperty(entryChangeType)) {
                                            subXBillEntry.set(entryChangeType, ChangeTypeEnum.UPDATE.getValue());
                                        }
                                    }
                                }
                                // The property type is looked up by the target field
                                // name in the change bill's sub-entry type. The
                                // large-text and multi-basedata handling below applies
                                // only when that type has a property with this name.
                                DataEntityPropertyCollection subEntryProps = subXBillEntries
                                        .getDynamicObjectType().getProperties();
                                for (int j = 0; j < subSrcBillEntries.size(); j++) {
                                    DynamicObject subSrcBillEntry = subSrcBillEntries.get(j);
                                    DynamicObject subXBillEntry = subXBillEntries.get(j);
                                    // As at entry level, the sub-entry's change-type and source-id
                                    // fields keep the values set when the rows were created.
                                    if (mappingEntity.containsProperty("targetfield") && mappingEntity.containsProperty("sourcefield") && subXBillEntry.containsProperty(mappingEntity.getString("targetfield"))
                                            && !mappingEntity.getString("targetfield").equals(entryChangeType) && !mappingEntity.getString("targetfield").equals(entrySrcId)) {
                                        subXBillEntry.set(mappingEntity.getString("targetfield"), subSrcBillEntry.get(mappingEntity.getString("sourcefield")));
                                        IDataEntityProperty prop = subEntryProps.get(mappingEntity.getString("targetfield"));

                                        if (prop instanceof LargeTextProp) {
                                            subXBillEntry.set(mappingEntity.getString("targetfield") + "_tag",
                                                    subSrcBillEntry.get(mappingEntity.getString("sourcefield") + "_tag"));
                                        }
                                        if (prop instanceof MulBasedataProp) {
                                            DynamicObjectCollection rows = (DynamicObjectCollection) subSrcBillEntry.get(mappingEntity.getString("sourcefield"));
                                            DynamicObjectCollection xRows = copyNewMulBaseData(rows);
                                            subXBillEntry.set(mappingEntity.getString("targetfield"), xRows);
                                        }
                                    }
                                }
                            }
                        } else {
                            continue;
                        }
                    }
                } else {
                    continue;
                }
            }
            // With isnotupdateversion set, the number includes the sub-version: billno PO-01,
            // version 2 and subversion 1 give PO-01_2_1. Without it the result is PO-01_2.
            if (changeModel.getBoolean("isnotupdateversion")) {
                xBill.set("changebillno", srcBill.get("billno") + "_" + srcBill.get("version") + "_" + srcBill.get("subversion"));
            } else {
                xBill.set("changebillno", srcBill.get("billno") + "_" + srcBill.get("version"));
            }
            // These header values are set after the mapping loop, so they replace anything a
            // mapping copied into the same fields. The bill starts in status A, not valid and
            // unchanged, with no validator and no valid date.
            xBill.set("billstatus", "A");
            xBill.set("changebizdate", new Date(System.currentTimeMillis()));
            xBill.set("sourcebillid", srcBill.getPkValue());
            xBill.set("sourcebillentity", srcBill.getDataEntityType().getName());
            xBill.set("validstatus", BizValidStatusEnum.UNVALID.getValue());
            xBill.set("valider", null);
            xBill.set("validdate", null);
            // The change entity may lack changecancelstatus, so it is set only when declared. The
            // other header fields here are set unconditionally.
            if (xBill.getDynamicObjectType().getProperty("changecancelstatus") != null) {
                xBill.set("changecancelstatus", BizCancelStatusEnum.UNCANCEL.getValue());
            }
            xBill.set("changestatus", BizChangeStatusEnum.UNCHANGE.getValue());
            xBill.set("validstatus", BizValidStatusEnum.UNVALID.getValue());
            // One cached user object serves as creator, modifier and last updater. Each timestamp
            // is a separate Date, so the three times can differ by milliseconds.
            DynamicObject currentUserDO = BusinessDataServiceHelper.loadSingleFromCache(UserServiceHelper.getCurrentUserId(), "bos_user");
            xBill.set("creator", currentUserDO);
            xBill.set("createtime", new Date(System.currentTimeMillis()));
            xBill.set("modifier", currentUserDO);
            xBill.set("modifytime", new Date(System.currentTimeMillis()));
            xBill.set("lastupdateuser", currentUserDO);
            xBill.set("lastupdatetime", new Date(System.currentTimeMillis()));
            // The after-change hook runs last and receives the source bill, not the change bill.
            // This method returns the change bill without saving it.
            ChangeModelHelper.excutePluginMethod(changeModel, "afterSrcBillChange", srcBill);
            return xBill;
        }
        return null;
    }

}
