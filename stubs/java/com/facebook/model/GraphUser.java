// Stand-in for the Facebook Android SDK 3.x (not served here): only the members this app calls,
// backed by a local sign-in service with no network.
package com.facebook.model;

/**
 * The signed-in user, as the "me" request answers it.
 */
public class GraphUser {

    /**
     * The SDK's GraphUser is an interface over GraphObject, not a class.
     */
    private final String id;
    private final String name;

    public GraphUser(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The local identity has no vanity name, so its id serves (facebook.com/&lt;id&gt; resolves too). */
    public String getUsername() {
        return id;
    }

    @Override
    public String toString() {
        return "{id: " + id + ", name: " + name + "}";
    }
}
