// Stand-in for the Facebook Android SDK 3.x (not served here): only the members this app calls,
// backed by a local sign-in service with no network.
package com.facebook;

/**
 * Answer to a Graph {@link Request}: either a result object or an error.
 */
public class Response {

    /** The answer of a successful request; null on error. */
    final Object graphObject;
    private final FacebookRequestError error;

    /**
     * A photo post passes a String as graphObject, where the SDK holds a GraphObject.
     */
    Response(Object graphObject, FacebookRequestError error) {
        this.graphObject = graphObject;
        this.error = error;
    }

    /** Null when the request succeeded. */
    public FacebookRequestError getError() {
        return error;
    }

    @Override
    public String toString() {
        return "{Response: graphObject: " + graphObject + ", error: " + error + "}";
    }
}
