// Stand-in for the platform's transaction handle (no real transaction in memory).
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
    }
}
