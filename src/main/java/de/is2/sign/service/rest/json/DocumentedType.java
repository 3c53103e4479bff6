package de.is2.sign.service.rest.json;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation um Dokumentation zu einem Objekt, einem Feld oder einem Parameter zu speichern
 */
@Documented
@Target( {ElementType.METHOD, ElementType.FIELD, ElementType.TYPE, ElementType.ANNOTATION_TYPE, ElementType.PARAMETER })
@Retention(RetentionPolicy.RUNTIME)
public @interface DocumentedType {
	/**
	 * Der (kurze) Doc-String zu diesem Objekt/Feld/Parameter
	 */
	String value();
	/**
	 * Ab welcher Release-Version dieses Feld/Parameter verfuegbar ist.
	 */
	String since() default "";
	/**
	 * gibt an, ob dieses Objekt Teil des offiziellen
	 * REST-API ist, oder ob es sich um ein internes/technisches Objekt ist. 
	 */
	boolean publicapi() default false;
	
	
}
