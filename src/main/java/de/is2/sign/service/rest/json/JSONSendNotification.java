/*
 * Holds a request that ties a notification to a session and a client type, with an optional
 * pairing token. Session id and client type must be non-empty under @NotEmpty, while the
 * notification object and the token carry only DocumentedType labels. equals, hashCode and
 * toString each read all four fields through the getters, so a new field must be added to all
 * three.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import org.hibernate.validator.constraints.NotEmpty;

public class JSONSendNotification implements Serializable {

    private static final long serialVersionUID = 1L;

    @NotEmpty
    @DocumentedType("Session-ID")
    private String sessionid;

    /**
     * Only emptiness is checked: the label names smartphone or pc, but any non-empty text passes
     * validation.
     */
    @NotEmpty
    @DocumentedType("Type des Clients. smartphone oder pc")
    private String clienttype;
    
    @DocumentedType("Nachricht")
    private JSONClientNotification notification;
    
    /**
     * Optional and may be null; two requests without a token compare equal on this field.
     */
    @DocumentedType("Pairing Token")
    private String pairingToken;

    public String getSessionid() {
        return sessionid;
    }

    public String getClienttype() {
        return clienttype;
    }

    public JSONClientNotification getNotification() {
        return notification;
    }

    public String getPairingToken() {
        return pairingToken;
    }

    public void setSessionid(String sessionid) {
        this.sessionid = sessionid;
    }

    public void setClienttype(String clienttype) {
        this.clienttype = clienttype;
    }

    public void setNotification(JSONClientNotification notification) {
        this.notification = notification;
    }

    public void setPairingToken(String pairingToken) {
        this.pairingToken = pairingToken;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof JSONSendNotification)) {
            return false;
        }
        JSONSendNotification other = (JSONSendNotification) o;
        // Asks the other object whether it accepts this type, so a subclass overriding canEqual
        // cannot be equal to a base instance in one direction only.
        if (!other.canEqual(this)) {
            return false;
        }
        Object this$sessionid = getSessionid();
        Object other$sessionid = other.getSessionid();
        if (this$sessionid == null ? other$sessionid != null : !this$sessionid.equals(other$sessionid)) {
            return false;
        }
        Object this$clienttype = getClienttype();
        Object other$clienttype = other.getClienttype();
        if (this$clienttype == null ? other$clienttype != null : !this$clienttype.equals(other$clienttype)) {
            return false;
        }
        Object this$notification = getNotification();
        Object other$notification = other.getNotification();
        // Equality of the nested notification is whatever JSONClientNotification.equals defines,
        // and hashCode below likewise relies on its hashCode.
        if (this$notification == null ? other$notification != null : !this$notification.equals(other$notification)) {
            return false;
        }
        Object this$pairingToken = getPairingToken();
        Object other$pairingToken = other.getPairingToken();
        if (this$pairingToken == null ? other$pairingToken != null : !this$pairingToken.equals(other$pairingToken)) {
            return false;
        }
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof JSONSendNotification;
    }

    /**
     * Starts at 1 and adds result * 59 + hash for each field, null adding 0; with all four fields
     * null the result is 59 to the fourth power, 12117361.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        Object $sessionid = getSessionid();
        result = result * PRIME + ($sessionid == null ? 0 : $sessionid.hashCode());
        Object $clienttype = getClienttype();
        result = result * PRIME + ($clienttype == null ? 0 : $clienttype.hashCode());
        Object $notification = getNotification();
        result = result * PRIME + ($notification == null ? 0 : $notification.hashCode());
        Object $pairingToken = getPairingToken();
        result = result * PRIME + ($pairingToken == null ? 0 : $pairingToken.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Prints the pairing token and session id in full, and the notification through its own
        // toString.
        return "JSONSendNotification(sessionid=" + getSessionid() + ", clienttype=" + getClienttype() + ", notification=" + getNotification() + ", pairingToken=" + getPairingToken() + ")";
    }

   
}
