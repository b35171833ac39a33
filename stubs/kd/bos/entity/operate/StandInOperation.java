// Stand-in for a platform operation other than the built-in ones (registered in OperationServiceHelper).
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public interface StandInOperation {
    OperationResult execute(String entity, DynamicObject[] bills, OperateOption option);
}
