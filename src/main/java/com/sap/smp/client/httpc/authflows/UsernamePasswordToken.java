package com.sap.smp.client.httpc.authflows;

/**
 * User name and password for Basic authentication, as returned by a {@link UsernamePasswordProvider}.
 */
public class UsernamePasswordToken {
    public final String username;
    public final String password;

    public UsernamePasswordToken(String username, String password) {
        this.username = username;
        this.password = password;
    }
}
