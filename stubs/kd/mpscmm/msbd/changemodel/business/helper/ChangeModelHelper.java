// Stand-in for the change-model module's ChangeModelHelper: reads the stored change model (msbd_changemodel) of a bill type.
package kd.mpscmm.msbd.changemodel.business.helper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.changemodel.business.service.IXBillChangeService;

public class ChangeModelHelper {

    /** The change model whose source bill type is the given entity, or null. */
    public static DynamicObject getChangeModel4SrcBill(String srcBillEntity) {
        return BusinessDataServiceHelper.loadSingle("msbd_changemodel", new QFilter[] { new QFilter("srcbill", "=", srcBillEntity) });
    }

    /** The entry ops of the change service class the model names; empty when it names none. */
    public static Map<String, Map<String, String>> getXBillEntryAndOp(DynamicObject changeModel) {
        Object service = newInstance(changeModel.getString("changeservice"));
        return service == null ? Collections.emptyMap() : ((IXBillChangeService) service).getXBillEntryAndOp();
    }

    /** Fields of the head (or of the named entry) of a change bill type that its change model enables. */
    public static String[] getEnableProperty(IDataEntityType xBillType) {
        return getEnableProperty(xBillType, null);
    }

    public static String[] getEnableProperty(IDataEntityType xBillType, String entryName) {
        IDataEntityType type = xBillType;
        if (entryName != null) {
            type = getChildEntities(xBillType).stream().filter(e -> e.getName().equals(entryName)).findFirst().orElse(null);
        }
        DynamicObject model = BusinessDataServiceHelper.loadSingle("msbd_changemodel", new QFilter[] { new QFilter("xbill", "=", xBillType.getName()) });
        if (model == null || type == null) {
            return new String[0];
        }
        List<String> fields = new ArrayList<>();
        for (DynamicObject row : model.getDynamicObjectCollection("mappingentity")) {
            String field = row.getString("targetfield");
            if (row.getBoolean("enable") && type.getProperties().get(field) != null) {
                fields.add(field);
            }
        }
        return fields.toArray(new String[0]);
    }

    /** Runs the named method of the model's plug-in class, if it has one, on the bill. */
    public static void excutePluginMethod(DynamicObject changeModel, String methodName, DynamicObject bill) {
        Object plugin = newInstance(changeModel.getString("plugin"));
        if (plugin == null) {
            return;
        }
        try {
            Method method = plugin.getClass().getMethod(methodName, DynamicObject.class);
            method.invoke(plugin, bill);
        } catch (NoSuchMethodException e) {
            // the plug-in does not handle this event
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new KDBizException(e.getCause().getMessage());
        } catch (IllegalAccessException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /** Entry and sub-entry types of a bill type, entries before their sub-entries. */
    public static List<EntityType> getChildEntities(IDataEntityType type) {
        List<EntityType> result = new ArrayList<>();
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof EntryProp) {
                EntityType itemType = (EntityType) ((EntryProp) prop).getItemType();
                result.add(itemType);
                result.addAll(getChildEntities(itemType));
            }
        }
        return result;
    }

    /** The entity type whose display name is the alias, or null. */
    public static EntityType getChildEntitiesByAlias(List<EntityType> entities, String alias) {
        for (EntityType entity : entities) {
            if (entity.getDisplayName() != null && entity.getDisplayName().containsValue(alias)) {
                return entity;
            }
        }
        return null;
    }

    /** New multi-basedata rows naming the same basedata as the given rows. */
    public static DynamicObjectCollection copyNewMulBaseData(DynamicObjectCollection rows) {
        if (rows == null) {
            return null;
        }
        DynamicObjectCollection copies = new DynamicObjectCollection(rows.getDynamicObjectType(), null);
        for (DynamicObject row : rows) {
            copies.addNew().set("fbasedataid", row.get("fbasedataid"));
        }
        return copies;
    }

    private static Object newInstance(String className) {
        if (className == null || className.trim().isEmpty()) {
            return null;
        }
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
