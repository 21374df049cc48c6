/*
 * Immutable record of a new account's four values, all fixed by the constructor and only read
 * afterwards. Nothing here checks them, so null or empty values pass through as given. Since all
 * four are Strings, swapped constructor arguments still compile.
 */
package com.velrero.ecardflow.dto;

/**
 * The data of a new account: full name, user name, password and e-mail address.
 */
public class UserSignIn {

    private final String name;
    private final String username;
    private final String password;
    private final String email;

    public UserSignIn(String name, String username, String password, String email) {
        this.name = name;
        this.username = username;
        this.password = password;
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getEmail() {
        return email;
    }
}
