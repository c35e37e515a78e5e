/*
 * Stand-in for the nspyre commons threading library (outside code that cannot be had):
 * a serial queue that runs its tasks one after another on its own named thread.
 */
package nl.nspyre.commons.threading;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

public class NamedQueue implements Executor {
    private final String mName;
    private final ExecutorService mExecutor;

    public NamedQueue(final String name) {
        mName = name;
        mExecutor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        });
    }

    public String getName() {
        return mName;
    }

    /** Queues the task; it runs after every task queued before it. Tasks after shutdown are dropped. */
    @Override
    public void execute(Runnable task) {
        try {
            mExecutor.execute(task);
        } catch (RejectedExecutionException shutDown) {
            // dropped, as the queue takes no more
        }
    }

    /** Lets the queued tasks finish and takes no more. */
    public void shutdown() {
        mExecutor.shutdown();
    }

    public boolean isShutdown() {
        return mExecutor.isShutdown();
    }

    /** Waits until the queue has shut down and its tasks have run; true when they did in time. */
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return mExecutor.awaitTermination(timeout, unit);
    }
}
