/*
 * Contract for result objects that carry an optional error number, message and trace; the NON_NULL
 * setting asks Jackson to leave null properties out of the JSON.
 */
package de.is2.sign.service.rest.json;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Wrapper fuer JSON-Ergebnis-Objekte. Enthaelt optionale Nachricht und
 * Fehlernummer.
 * 
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public interface JSONResult {

    public Integer getError();

    public String getMessage();

    public void setError(Integer errorCode);

    public void setMessage(String message);
    
    public void setTrace(String trace);
    
    public String getTrace();

}
