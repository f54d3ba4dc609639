/*
 * Holds the flags and error list from a cloud login response, shaped like the sample JSON kept in
 * the class. Fields are set once in the constructor and, with no getters, are exposed only through
 * toString.
 */
package com.weltavel.aicmobile.model.cloud.JSONRequestObjects;

import java.io.Serializable;
import java.util.ArrayList;

public class CloudLoginJRO implements Serializable {
    private static final int serialVersionUID = 9149914;

    //{"login_by_username":false,"login_by_email":true,"use_recaptcha":false,"errors":[],"show_recaptcha":false}
    private boolean login_by_username;
    private boolean login_by_email;
    private boolean use_recaptcha;
    /**
     * The element type is Object, so entries of any kind are kept. The list passed to the
     * constructor is stored as the same reference, not copied.
     */
    private ArrayList<Object> errors;
    private boolean show_recaptcha;

    public CloudLoginJRO(boolean login_by_username, boolean login_by_email, boolean use_recaptcha, ArrayList<Object> errors, boolean show_recaptcha) {
        this.login_by_username = login_by_username;
        this.login_by_email = login_by_email;
        this.use_recaptcha = use_recaptcha;
        this.errors = errors;
        this.show_recaptcha = show_recaptcha;
    }

    @Override
    public String toString() {
        return "CloudLoginJRO{" +
                "login_by_username=" + login_by_username +
                ", login_by_email=" + login_by_email +
                ", use_recaptcha=" + use_recaptcha +
                ", errors=" + errors +
                ", show_recaptcha=" + show_recaptcha +
                '}';
    }
}
