/*
 * Plain holder pairing a session ID with a photo ID through hand-written getters and setters, with
 * @DocumentedType attaching a label to each field.
 */
package de.is2.sign.service.rest.json;

public class JSONInsignPhotoMetadata {

    @DocumentedType("Session-ID")
    private String sessionid;


    @DocumentedType("Photo-ID")
    private String photoid;

    public String getSessionid() {
        return sessionid;
    }

    public void setSessionid(String sessionid) {
        this.sessionid = sessionid;
    }

    public String getPhotoid() {
        return photoid;
    }

    public void setPhotoid(String photoid) {
        this.photoid = photoid;
    }
}
