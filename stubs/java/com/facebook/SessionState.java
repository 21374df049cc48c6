// Stand-in for the Facebook Android SDK 3.x (not served here): only the members this app calls,
// backed by a local sign-in service with no network.
package com.facebook;

/**
 * Life cycle of a {@link Session}.
 */
public enum SessionState {
    /** Built, not opened yet. */
    CREATED,
    /** Built with a cached token. The stand-in caches no token, so it never reaches this state. */
    CREATED_TOKEN_LOADED,
    /** Open for the local identity. */
    OPENED
}
