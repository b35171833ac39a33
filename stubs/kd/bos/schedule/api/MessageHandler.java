// Stand-in for the scheduler's message handler.
package kd.bos.schedule.api;

public interface MessageHandler {
}
