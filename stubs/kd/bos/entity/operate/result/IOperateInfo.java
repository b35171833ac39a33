// Stand-in for the platform's operation message (an error or validation message on one bill).
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    String getMessage();

    Object getPkValue();
}
