/*
 * Serializable holder for two strings, a display name and a customer display name, with
 * Lombok-generated getters, setters, equals, hashCode and toString.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@EqualsAndHashCode
public class JSONSessionDisplay implements Serializable {

    private static final long serialVersionUID = 1L;

    @Getter
    @Setter
    @DocumentedType("Displayname")
    private String displayname;

    @Getter
    @Setter
    @DocumentedType("Displayname des Kunden")
    private String displaycustomer;

}
