// Stand-in for the platform's save service: writes the objects into the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.InMemoryStore;
import kd.bos.entity.operate.result.OperationResult;

/**
 * Writes each object straight into an in-memory store, with no database or transaction behind it,
 * unlike the platform's save.
 */
public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            InMemoryStore.save(object);
        }
        return objects;
    }

    public static void update(DynamicObject[] objects) {
        save(objects);
    }

    public static void update(DynamicObject object) {
        save(new DynamicObject[] {object});
    }

    public static OperationResult saveOperate(String operationKey, String entity, DynamicObject[] objects, OperateOption option) {
        return OperationServiceHelper.executeOperate(operationKey, entity, objects, option);
    }
}
