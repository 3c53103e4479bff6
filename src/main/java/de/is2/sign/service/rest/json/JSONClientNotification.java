/*
 * Carries a notification for a signing client, with its type, text, ID, lifetime and a ready flag.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import lombok.Data;

/**
 * Benachrichtigung für einen Signatur-Client
 *
 * 
 */
@Data
public class JSONClientNotification  implements Serializable {
    private static final long serialVersionUID = 1L;

    private String clienttype;
    private String notification;
    private String notificationid;
    private long lifetime;
    /**
     * Starts false until set, and as a primitive it can never be null.
     */
    private boolean ready = false;
}
