/*
 * Serialisable bean bound to XML as 'signaturmetadaten' that holds a SignatureData and a
 * SignatureConfig. Lombok @Data generates accessors, equals, hashCode and toString, and either
 * field may be null.
 */
package de.is2.sign.model.signature.helper;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

import de.is2.sign.model.signature.SignatureConfig;
import de.is2.sign.model.signature.SignatureData;
import lombok.Data;

/**
 * Metadaten einer Signatur: erfasste Daten und Konfiguration des Feldes.
 */
@Data
@XmlRootElement(name = "signaturmetadaten")
public class SignatureMetaData implements Serializable {

	private static final long serialVersionUID = 1L;

	private SignatureData data;

	private SignatureConfig config;
}
