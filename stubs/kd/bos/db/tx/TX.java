// Stand-in for the platform's transactions.
package kd.bos.db.tx;

public class TX {
    public static TXHandle required(String name) {
        return new TXHandle();
    }
}
