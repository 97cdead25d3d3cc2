package im.xinda.youdu.sdk.lib.task;

/**
 * Runs tasks one after another, in posting order, on one background thread named after the executor.
 */
public class SerialTaskExecutor extends PoolTaskExecutor {

    public SerialTaskExecutor(String name) {
        // One thread, so posts run in order. An idle thread exits and a new one, with the next
        // number, replaces it.
        super(name, 1);
    }
}
