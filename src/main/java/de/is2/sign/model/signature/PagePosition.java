/*
 * Holds a rectangle on a numbered page (origin x0/y0, width w, height h) and a field reference
 * string. It can be embedded in JPA entities and bound to XML as element "position", and Lombok
 * @Data generates its accessors, equals, hashCode and toString.
 */
package de.is2.sign.model.signature;

import java.io.Serializable;

import javax.persistence.Embeddable;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

@Embeddable
@Data
@XmlRootElement(name = "position")
public class PagePosition implements Serializable {
    private static final long serialVersionUID = 1L;

    private Double x0;
    private Double y0;
    private Double w;
    private Double h;
    private String fieldref;
    private Integer page;

    /**
     * JPA and JAXB need this no-argument constructor; every field stays null.
     */
    public PagePosition() {
    }

    public PagePosition(int page, double x0, double y0, double w, double h, String fieldref) {
        this.x0 = x0;
        this.y0 = y0;
        this.w = w;
        this.h = h;
        this.fieldref = fieldref;
        this.page = page;
    }

    /**
     * Each float widens to double, so 0.1f is stored as 0.10000000149011612, not 0.1.
     */
    public PagePosition(int page, float x0, float y0, float w, float h, String fieldref) {
        this.x0 = (double) x0;
        this.y0 = (double) y0;
        this.w = (double) w;
        this.h = (double) h;
        this.fieldref = fieldref;
        this.page = page;
    }

    /**
     * All fields are immutable wrappers or String, so this field-by-field copy shares no mutable
     * state with the source.
     */
    public PagePosition(final PagePosition pagePosition) {
        this.fieldref = pagePosition.fieldref;
        this.h = pagePosition.h;
        this.page = pagePosition.page;
        this.w = pagePosition.w;
        this.x0 = pagePosition.x0;
        this.y0 = pagePosition.y0;
    }

    public PagePosition deepcopy() {
        return new PagePosition(this);
    }

}
