/*
 * Persists one binary blob as an entity row with a generated id.
 */
package de.is2.sign.service.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.validation.constraints.Size;

/**
 * Binary data storage
 *
 * Holds a byte array representing a binary image.
 *
 */
@Entity
@lombok.Data
@lombok.EqualsAndHashCode(of = "dbid")
@lombok.ToString(of = "dbid")
public class ImageStorage {

    public Long getDbid() {
        return dbid;
    }

    public void setDbid(Long dbid) {
        this.dbid = dbid;
    }

    public byte[] getBinarydata() {
        return binarydata;
    }

    public void setBinarydata(byte[] binarydata) {
        this.binarydata = binarydata;
    }
    /**
     * Equality, hash and toString use only dbid, so two unsaved instances with null ids compare
     * equal and the bytes are never printed.
     */
    @Id
    @GeneratedValue
    private Long dbid;

    /**
     * Capped at 50,000,000 bytes, both in the column definition and by validation of the array
     * length.
     */
    @Lob
    @Column(length = 50000000)
    @Size(max = 50000000)
    private byte[] binarydata;

}
