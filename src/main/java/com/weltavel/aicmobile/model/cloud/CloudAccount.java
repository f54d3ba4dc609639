package com.weltavel.aicmobile.model.cloud;

import java.io.Serializable;

/**
 * An account on the cloud service, shown by its owner's email. The id is kept as a String and
 * parsed to an int when the locations are requested.
 */
public class CloudAccount implements Serializable {

    private static final int serialVersionUID = 517204;

    private String accountId;
    private String ownerEmail;

    @Override
    public String toString() {
        return "CloudAccount{" +
                "accountId='" + accountId + '\'' +
                ", ownerEmail='" + ownerEmail + '\'' +
                '}';
    }

    public String getAccountId() {
        return accountId;
    }

    public String getOwnerEmail() {
        return ownerEmail;
    }
}
