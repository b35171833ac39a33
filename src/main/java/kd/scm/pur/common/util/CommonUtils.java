package kd.scm.pur.common.util;

/**
 * 采购通用工具
 */
public class CommonUtils {

    /**
     * null or a blank string counts as null.
     */
    public static boolean isNull(Object obj) {
        return obj == null || (obj instanceof String && ((String) obj).trim().isEmpty());
    }
}
