package com.lantatra.f4.bbm.an.billing;

/**
 * Outcome of an in-app billing operation: a store response code (0 and up) or
 * one of IabHelper's own codes (-1001 and down), with a message.
 */
public class IabResult {
    private final int response;
    private final String message;

    /**
     * The message is fixed here. new IabResult(7, "Unable to buy item.") reads "Unable to buy
     * item. (response 7: store: item already owned)".
     */
    public IabResult(final int response, final String message) {
        this.response = response;
        this.message = message + " (response " + response + ": " + IabHelper.describe(response) + ")";
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Only code 0 is success, so every helper code is a failure.
     */
    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message;
    }
}
