/*
 * Immutable value carrying an external login's session, user, recipient, password and two flags.
 * Lombok's Data generates getters, equals, hashCode and toString over all six fields but no
 * setters, since every field is final.
 */
package de.is2.sign.service.model;

import java.beans.ConstructorProperties;
import java.io.Serializable;

/**
 * Holds login data aka session id, user id, recipient, password and access type for extern access (TAN, etc.)
 */
@lombok.Data
public class ExternTokenData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String sessionid;

    private final String userid;

    private final String recipient;

    private final String password;

    private final Boolean singleSignOnEnabled;

    private final Boolean tokenused;

    /**
     * Names the parameters so bean-based tools can map properties to this constructor; the Boolean
     * flags may be passed as null.
     */
    @ConstructorProperties({"sessionid", "userid", "recipient", "password", "singleSignOnEnabled", "tokenused"})
    public ExternTokenData(String sessionid, String userid, String recipient, String password,
            Boolean singleSignOnEnabled, Boolean tokenused) {
        this.sessionid = sessionid;
        this.userid = userid;
        this.recipient = recipient;
        this.password = password;
        this.singleSignOnEnabled = singleSignOnEnabled;
        this.tokenused = tokenused;
    }
}
