package de.is2.sign.service.rest.json;

import java.io.Serializable;
import java.util.Map;

import lombok.Data;

/**
 * Sync- and Pairing-Information, die zum Starten einer Offline-Sitzung
 * gebraucht werden.
 * 
 */

@Data
public class JSONOfflineSyncInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String pairingToken;
    private String user;
    /**
     * Sessions keyed by string; Jackson writes the map as a JSON object, not an array.
     */
    private Map<String, JSONSessionData> sessionList;
}
