/*
 * JPA entity with a product id and a display name. It is built empty for JPA or from a product id,
 * and it declares no setters.
 */
package de.is2.sign.service.model;

import de.is2.sign.service.Log;
import de.is2.sign.service.model.exceptions.ProductStoreException;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.validation.constraints.Size;

/**
 * A product of a session (Session.productList); documents that belong to it refer to it
 * (Document.product).
 */
@Entity
public class Product implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue
    private Long dbid;

    @Column(length = 200)
    @Size(max = 200)
    private String id;

    @Column(length = 500)
    @Size(max = 500)
    private String displayname;

    public Product() {
    }

    public Product(String productid) {
        this();
        this.id = productid;
    }

    /**
     * A product keeps no data outside its own row, which goes with the session (cascade), so
     * there is nothing else to release here.
     */
    public void delete() throws ProductStoreException {
        // Only writes a log line; the declared ProductStoreException is never thrown by this body.
        Log.jlog.info("Deleting product with id '" + getId() + "'");
    }

    /**
     * Example: a product without a display name gives '' here but null from getDisplayname.
     */
    public String getDisplaynameNullAsEmpty() {
        return displayname == null ? "" : displayname;
    }

    public String getId() {
        return id;
    }

    public String getDisplayname() {
        return displayname;
    }

}
