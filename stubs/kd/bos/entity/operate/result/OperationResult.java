// Stand-in for the platform's operation result: the bills done and the errors of those refused.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> errors = new ArrayList<>();
    private String message;

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void addSuccessPkId(Object pkId) {
        successPkIds.add(pkId);
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    public void addErrorInfo(IOperateInfo info) {
        errors.add(info);
    }

    public String getMessage() {
        if (message == null && !errors.isEmpty()) {
            return errors.size() + " bill(s) failed: " + errors.get(0).getMessage();
        }
        return message == null ? "" : message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
