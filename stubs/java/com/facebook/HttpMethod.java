// Stand-in for the Facebook Android SDK 3.x (not served here): only the members this app calls,
// backed by a local sign-in service with no network.
package com.facebook;

/**
 * HTTP method of a Graph {@link Request}.
 */
public enum HttpMethod {
    GET,
    POST
}
