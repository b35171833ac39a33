// Stand-in for the sibling module's multi-system data handling result: the ERP's answer as a JSON text.
package kd.scm.common.helper.multisystemjoint;

public class MultiDataHandleResult {
    private final String message;

    public MultiDataHandleResult(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
