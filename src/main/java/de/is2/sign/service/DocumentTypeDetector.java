/*
 * Identifies a document's kind from an input stream with Apache Tika's DefaultDetector, which is
 * created on first use and then reused. identify runs per-format probes in a fixed order (PDF,
 * PNG, JPEG, BMP, GIF, x-ms-bmp). Each probe passes the stream to the detector with its own MIME
 * type set as the declared content type in fresh Metadata. It accepts when the detected base type
 * starts with that MIME string. The two public wrappers turn any failure, including no match, into
 * null or an empty string.
 */
package de.is2.sign.service;

import de.is2.sign.service.model.DocumentType;
import de.is2.sign.service.model.exceptions.DocumentStoreException;

import java.io.IOException;
import java.io.InputStream;

import org.apache.tika.detect.DefaultDetector;
import org.apache.tika.detect.Detector;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;

@org.springframework.stereotype.Component
@org.springframework.context.annotation.Scope("singleton")
public class DocumentTypeDetector {

	/**
	 * Pairs the matched MIME string with the DocumentType reported for it; the x-ms-bmp probe also
	 * reports BMP, so two MIME strings share one type.
	 */
	protected class Detected {
		private DocumentType type = null;
		private String mime = null;

		protected Detected(String mime, DocumentType type) {
			this.type = type;
			this.mime = mime;
		}

		public DocumentType getType() {
			return type;
		}

		public String getMime() {
			return mime;
		}
	}

	/**
	 * If no probe matches, identify returns null and getType() throws a NullPointerException,
	 * which is caught here so the caller gets null; IO errors end the same way.
	 */
	public DocumentType getDocumentType(InputStream input) {
		try {
			return identify(input).getType();
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Same failure handling as getDocumentType, but the fallback is the empty string, e.g. an
	 * unrecognised stream yields "".
	 */
	public String getMimeType(InputStream input) {
		try {
			return identify(input).getMime();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * All probes read the same stream in turn; the first probe that accepts decides the result and
	 * the later ones are not called.
	 */
	protected Detected identify(InputStream input) throws IOException,
			DocumentStoreException {
		Detected detect = null;
		if (isPDFType(input)) {
			detect = new Detected(strMimeTypePDF, DocumentType.PDF);
		} else if (isPNGType(input)) {
			detect = new Detected(strMimeTypePNG, DocumentType.PNG);
		} else if (isJPEGType(input)) {
			detect = new Detected(strMimeTypeJPEG, DocumentType.JPEG);
		} else if (isBMPType(input)) {
			detect = new Detected(strMimeTypeBMP, DocumentType.BMP);
		} else if (isGIFType(input)) {
			detect = new Detected(strMimeTypeGIF, DocumentType.GIF);
		} else if (isMSBMPType(input)) {
			detect = new Detected(strMimeTypeMSBMP, DocumentType.BMP);
		}

		Log.jlog.info("Dokument-Type ist "
				+ (detect != null ? detect.getType().toString() : "null"));

		return detect;
	}

	/**
	 * The detector gets the stream together with a Metadata whose CONTENT_TYPE is preset to the
	 * PDF MIME type. Only the base type of its answer is compared, so parameters such as a charset
	 * do not block a match; the other probes follow the same pattern.
	 */
	protected boolean isPDFType(InputStream input) throws IOException {
		Metadata metadata = new Metadata();
		metadata.set(Metadata.CONTENT_TYPE, strMimeTypePDF);

		MediaType type = detect(input, metadata);
		if (type == null) {
			return false;
		}

		return asBaseTypeString(type).startsWith(strMimeTypePDF);
	}

	protected boolean isPNGType(InputStream input) throws IOException {
		Metadata metadata = new Metadata();
		metadata.set(Metadata.CONTENT_TYPE, strMimeTypePNG);

		MediaType type = detect(input, metadata);
		if (type == null) {
			return false;
		}

		return asBaseTypeString(type).startsWith(strMimeTypePNG);
	}

	protected boolean isJPEGType(InputStream input) throws IOException {
		Metadata metadata = new Metadata();
		metadata.set(Metadata.CONTENT_TYPE, strMimeTypeJPEG);

		MediaType type = detect(input, metadata);
		if (type == null) {
			return false;
		}

		return asBaseTypeString(type).startsWith(strMimeTypeJPEG);
	}

	protected boolean isBMPType(InputStream input) throws IOException {
		Metadata metadata = new Metadata();
		metadata.set(Metadata.CONTENT_TYPE, strMimeTypeBMP);

		MediaType type = detect(input, metadata);
		if (type == null) {
			return false;
		}

		return asBaseTypeString(type).startsWith(strMimeTypeBMP);
	}

	protected boolean isGIFType(InputStream input) throws IOException {
		Metadata metadata = new Metadata();
		metadata.set(Metadata.CONTENT_TYPE, strMimeTypeGIF);

		MediaType type = detect(input, metadata);
		if (type == null) {
			return false;
		}

		return asBaseTypeString(type).startsWith(strMimeTypeGIF);
	}

	protected boolean isTIFFType(InputStream input) throws IOException {
		Metadata metadata = new Metadata();
		metadata.set(Metadata.CONTENT_TYPE, strMimeTypeTIF);

		MediaType type = detect(input, metadata);
		if (type == null) {
			return false;
		}

		return asBaseTypeString(type).startsWith(strMimeTypeTIF);
	}

	protected boolean isMSBMPType(InputStream input) throws IOException {
		Metadata metadata = new Metadata();
		metadata.set(Metadata.CONTENT_TYPE, strMimeTypeMSBMP);

		MediaType type = detect(input, metadata);
		if (type == null) {
			return false;
		}

		return asBaseTypeString(type).startsWith(strMimeTypeMSBMP);
	}

	protected MediaType detect(InputStream input, Metadata metadata)
			throws IOException {
		return getDectector().detect(input, metadata);
	}

	/**
	 * getBaseType drops parameters, e.g. "text/plain; charset=UTF-8" becomes "text/plain".
	 */
	protected String asBaseTypeString(MediaType type) {
		return type.getBaseType().toString();
	}

	public static final String strMimeTypePDF = "application/pdf";
	public static final String strMimeTypePNG = "image/png";
	public static final String strMimeTypeJPEG = "image/jpeg";
	public static final String strMimeTypeBMP = "image/bmp";
	public static final String strMimeTypeGIF = "image/gif";
	public static final String strMimeTypeTIF = "image/tiff";
	public static final String strMimeTypeMSBMP = "image/x-ms-bmp";

	/**
	 * Created on the first call of getDectector and kept for the lifetime of this singleton bean.
	 */
	private Detector detector = null;

	protected Detector getDectector() {
		if (detector == null) {
			detector = new DefaultDetector();
		}
		return detector;
	}

}
