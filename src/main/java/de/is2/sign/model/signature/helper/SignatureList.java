/*
 * Serializable JAXB root element "signaturen" wrapping signature metadata entries; Lombok
 * generates its accessors.
 */
package de.is2.sign.model.signature.helper;

import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

@Data
@XmlRootElement(name = "signaturen")
public class SignatureList implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Each entry marshals as a repeated element named after this property.
	 */
	private ArrayList<SignatureMetaData> signature;
}
