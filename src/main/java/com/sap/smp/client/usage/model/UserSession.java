package com.sap.smp.client.usage.model;

import com.sap.smp.client.usage.Timer;

/**
 * Timing behaviour comes from Timer. This subclass adds only two long flags and a String session
 * id.
 */
public class UserSession extends Timer {
    /**
     * boolean flag set to 1 if was backgrounded correctly.
     */
    private long   isBackgroundedCorrectly;
    /**
     * boolean flag set to 1 if this is current.
     */
    private long   isCurrent;
    /**
     * Id of the session.
     */
    private String userSessionId;

    /**
     * Creates a new instance of UserSession.
     */
    public UserSession() {
        // Every instance hands the same fixed name "UserSession" to the Timer constructor.
        super("UserSession");
    }

    /**
     * Reflects if the session was backgrounded correctly.
     */
    public long getIsBackgroundedCorrectly() {
        return isBackgroundedCorrectly;
    }

    /**
     * Sets if backgrounded correctly.
     * @param isBackgroundedCorrectly Flag set to 1 if backgrounded correctly.
     */
    public void setIsBackgroundedCorrectly(final long isBackgroundedCorrectly) {
        // Any long is accepted. The value stays 0 until this is called, and nothing enforces 0 or
        // 1.
        this.isBackgroundedCorrectly = isBackgroundedCorrectly;
    }

    /**
     * Reflect whether session is current.
     */
    public long getIsCurrent() {
        return isCurrent;
    }

    /**
     * Sets if this session is current.
     * @param isCurrent flag set to 1 if its current, otherwise 0.
     */
    public void setIsCurrent(final long isCurrent) {
        this.isCurrent = isCurrent;
    }

    /**
     * Gets the session id.
     * @return session Id.
     */
    public String getUserSessionId() {
        return userSessionId;
    }

    /**
     * Sets the session Id.
     * @param userSessionId the sessionId
     */
    public void setUserSessionId(final String userSessionId) {
        this.userSessionId = userSessionId;
    }
}
