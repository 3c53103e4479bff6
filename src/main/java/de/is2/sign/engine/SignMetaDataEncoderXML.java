/*
 * Encodes and decodes signature metadata and lists as XML through an injected Spring OXM
 * Marshaller and Unmarshaller. Each encode marshals into an in-memory buffer and returns its
 * bytes; each decode unmarshals from the byte array and casts to the expected type.
 */
package de.is2.sign.engine;

import de.is2.sign.model.signature.helper.SignatureList;
import de.is2.sign.model.signature.helper.SignatureMetaData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.annotation.PostConstruct;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.oxm.Marshaller;
import org.springframework.oxm.Unmarshaller;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives every injection point its own encoder, while the injected marshaller
 * objects may still be shared between them.
 */
@Component
@Scope(value = "prototype")
public class SignMetaDataEncoderXML implements SignMetaDataEncoder {

	@Autowired
	Marshaller marshaller;

	@Autowired
	Unmarshaller unmarshaller;

	@PostConstruct
	private void configureMarshaller() {

	}

	@Override
	public byte[] encode(SignatureMetaData data) throws IOException {

		ByteArrayOutputStream out = new ByteArrayOutputStream();

		StreamResult xmlFileResult = new StreamResult(out);

		// Marshalling is serialised on the marshaller object itself, so encoders sharing one
		// instance never marshal concurrently.
		synchronized (marshaller) {
			marshaller.marshal(data, xmlFileResult);
		}

		out.close();
		byte[] byteArray = out.toByteArray();

		return byteArray;
	}

	@Override
	public byte[] encode(SignatureList data) throws IOException {

		ByteArrayOutputStream out = new ByteArrayOutputStream();

		StreamResult xmlFileResult = new StreamResult(out);

		synchronized (marshaller) {
			marshaller.marshal(data, xmlFileResult);
		}

		out.close();
		byte[] byteArray = out.toByteArray();

		return byteArray;
	}

	@Override
	public SignatureMetaData decode(byte[] data) throws IOException {
		// The cast throws ClassCastException when the XML root maps to another type, such as a
		// SignatureList document.
		return (SignatureMetaData) unmarshaller.unmarshal(new StreamSource(new ByteArrayInputStream(data)));

	}

	@Override
	public SignatureList decodeAll(byte[] data) throws IOException {
		return (SignatureList) unmarshaller.unmarshal(new StreamSource(new ByteArrayInputStream(data)));

	}

	public Marshaller getMarshaller() {
		return marshaller;
	}

	public void setMarshaller(Marshaller marshaller) {
		this.marshaller = marshaller;
	}

	public Unmarshaller getUnmarshaller() {
		return unmarshaller;
	}

	public void setUnmarshaller(Unmarshaller unmarshaller) {
		this.unmarshaller = unmarshaller;
	}

}
