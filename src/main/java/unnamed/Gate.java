/*
 * Boolean flag guarded by this object's monitor: signal sets it and wakes every waiter, close
 * clears it without waking anyone, and awaitSignal blocks until it is set.
 */
package unnamed;

public final class Gate {
    private boolean open;

    public Gate(boolean initialOpen) {
        this.open = initialOpen;
    }

    public final synchronized void close() {
        this.open = false;
    }

    public final synchronized void signal() {
        this.open = true;
        notifyAll();
    }

    public final synchronized void awaitSignal() {
        while (!this.open) {
            try {
                wait();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Waits the whole maxMs whatever the flag, since a notify only recomputes elapsed and resumes
     * waiting for the remainder; maxMs of zero or less returns at once.
     */
    public final synchronized void waitFor(long maxMs) {
        long startTime = System.currentTimeMillis();
        long elapsed = 0L;

        while (elapsed < maxMs) {
            try {
                wait(maxMs - elapsed);
            } catch (Exception e) {
            }
            elapsed = System.currentTimeMillis() - startTime;
        }
    }
}
