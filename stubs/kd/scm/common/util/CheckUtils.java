// Stand-in for the sibling module's check utilities: which bill types are purchase in-stocks (with returns) and receipts.
package kd.scm.common.util;

public class CheckUtils {
    public static boolean isPurInstock(String billType) {
        return "pur_instock".equals(billType) || "scp_instock".equals(billType) || "pur_return".equals(billType) || "scp_return".equals(billType);
    }

    public static boolean isPurReciept(String billType) {
        return "pur_receipt".equals(billType) || "scp_receipt".equals(billType);
    }
}
