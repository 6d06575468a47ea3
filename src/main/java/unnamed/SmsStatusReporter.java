package unnamed;

/**
 * Reports SMS send results to the associated MenuScreen by
 * triggering navigation to the configured success or failure menu.
 */
public final class SmsStatusReporter {
    private int successCode;
    private int failureCode;
    private MenuScreen handler;

    /**
     * Creates a reporter with success and failure menu codes.
     *
     * @param handler The menu screen to navigate
     * @param successCode The menu code for success
     * @param failureCode The menu code for failure
     */
    public SmsStatusReporter(MenuScreen handler, int successCode, int failureCode) {
        this.handler = handler;
        this.successCode = successCode;
        this.failureCode = failureCode;
    }

    /** Navigate to the success menu after a message is sent. */
    public final void onSmsSent() {
        Log.write("smsSent");
        // Both callbacks pass their code to showMenu unchecked, so success and failure may target
        // the same menu.
        handler.showMenu(successCode);
    }

    /** Navigate to the failure menu after a message send fails. */
    public final void onSmsFailed() {
        Log.write("smsFailed");
        handler.showMenu(failureCode);
    }
}
