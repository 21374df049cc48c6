// Stand-in for the Facebook Android SDK 3.x (not served here): only the members this app calls,
// backed by a local sign-in service with no network.
package com.facebook;

/**
 * Why a Graph {@link Request} failed.
 */
public class FacebookRequestError {

    private final String errorMessage;
    private final Exception exception;

    FacebookRequestError(String errorMessage, Exception exception) {
        this.errorMessage = errorMessage;
        this.exception = exception;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /** The cause, or null when the request itself was refused. */
    public Exception getException() {
        return exception;
    }

    @Override
    public String toString() {
        // Unlike the SDK's, this text omits the HTTP status, error code and type.
        return "{FacebookRequestError: errorMessage: " + errorMessage + ", exception: " + exception + "}";
    }
}
