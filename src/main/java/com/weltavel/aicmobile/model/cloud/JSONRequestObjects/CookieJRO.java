/*
 * Carries one session's id, client address, user agent and last-activity text; the constructor
 * sets the values and only toString reads them back.
 */
package com.weltavel.aicmobile.model.cloud.JSONRequestObjects;

import java.io.Serializable;

public class CookieJRO implements Serializable {
    private static final int serialVersionUID = 9515150;

    /**
     * This is an int, while the other fields are Strings that toString wraps in single quotes, so
     * a null String prints as 'null'.
     */
    private int session_id;
    private String ip_address;
    private String user_agent;
    private String last_activity;

    public CookieJRO(int session_id, String ip_address, String user_agent, String last_activity) {
        this.session_id = session_id;
        this.ip_address = ip_address;
        this.user_agent = user_agent;
        this.last_activity = last_activity;
    }

    @Override
    public String toString() {
        return "CookieJRO{" +
                "session_id=" + session_id +
                ", ip_address='" + ip_address + '\'' +
                ", user_agent='" + user_agent + '\'' +
                ", last_activity='" + last_activity + '\'' +
                '}';
    }
}
