package de.is2.sign.service.model;

import de.is2.sign.service.Log;
import de.is2.sign.service.model.exceptions.DocumentStoreException;
import de.is2.sign.util.SHA256Checksum;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Embedded;
import javax.persistence.Lob;
import javax.persistence.Transient;
import javax.validation.constraints.Size;

import org.apache.commons.io.FileUtils;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Equals, hashCode and toString leave out fileImage, so comparing or printing an instance does not
 * touch the document bytes.
 */
@NoArgsConstructor
@EqualsAndHashCode (exclude = {"fileImage"})
@ToString (exclude = {"fileImage"})
@Embeddable
public class DocumentStorage {

	/** Name der Datei wie sie vom Nutzer hochgeladen wurde. */
	@Column (length = 1000)
	@Size (max = 1000)
	@Getter
	@Setter
	private String uploadedFileName;

	// Starts as DocumentType.MISSING rather than null.
	@Getter @Setter @Embedded private DocumentType documentType = DocumentType.MISSING;

	@Getter @Setter private Long fileSize;

	@Getter @Setter private Long uploadedSize;

	@Getter
	@Setter
	@Lob
	@Column (length = 50000000)
	@Size (max = 50000000)
	private byte[] fileImage;

	// Cached checksum, neither serialized nor persisted, so it is recomputed after loading.
	@Getter @Transient private transient String checksum;

	// Call this after changing fileImage. Otherwise getChecksum keeps returning the old value.
	public void resetCheckSum() {
		this.checksum = null;
	}

	/**
	 * Berechnet die Checksumme und merkt sie sich
	 *
	 * @return SHA-256 Checksumme
	 */
	public String getChecksum() {
		// Computed once and cached. If the document is incomplete or hashing fails, the error is
		// logged, null is returned, and the next call tries again.
		if (this.checksum == null) {
			try {
				this.checksum = null;
				String md5Checksum = SHA256Checksum.getChecksum(this.createInputStream());
				this.checksum = md5Checksum;
			} catch (NoSuchAlgorithmException e) {
				Log.jlog.fatal("Error generating checksum.", e);
			} catch (IOException e) {
				Log.jlog.fatal("Error generating checksum.", e);
			} catch (DocumentStoreException e) {
				Log.jlog.fatal("Error generating checksum.", e);
			}
		}

		return this.checksum;
	}

	// Hashes the given bytes instead of fileImage, but returns an already cached value unchanged.
	// A new result is cached for later getChecksum calls.
	public String getChecksum(byte[] input) {
		if (this.checksum == null) {
			try {
				this.checksum = null;
				String md5Checksum = SHA256Checksum.getChecksum(new ByteArrayInputStream(input));
				this.checksum = md5Checksum;
			} catch (NoSuchAlgorithmException e) {
				Log.jlog.fatal("Error generating checksum.", e);
			} catch (IOException e) {
				Log.jlog.fatal("Error generating checksum.", e);
			}
		}
		return this.checksum;
	}

	/**
	 * Fortschritt bis das Dokument vollstaendig uebertragen ist (0 bis 100)
	 * 
	 * @return Fortschritt in Prozent
	 */
	public double getProgress() {
		// Alle Schreibweisen wegen moeglicher NullPointerException
		if (this.fileSize != null && this.uploadedSize != null && this.fileSize > 0 && this.uploadedSize > 0) {
			// Example: 250 of 1000 bytes uploaded gives 25.0. The result is clamped to 0..100, so
			// an overshoot reads as 100.
			double percent = ((double) this.uploadedSize / this.fileSize.longValue()) * 100.0;
			return Math.max(Math.min(percent, 100.0), 0.0);
		} else {
			// A missing or zero size reports 0, which also avoids dividing by zero.
			return 0.0;
		}
	}

	/**
	 * Liefert InputStream mit dem Inhalt des Dokuments.
	 * 
	 * @throws DocumentStoreException wenn das Dokument nicht vollstaendig ist
	 */
	public InputStream createInputStream() throws DocumentStoreException {
		// Only a complete document can be read, so a partly uploaded one cannot be streamed.
		if (!this.isComplete()) { throw new DocumentStoreException("Fehler beim lesen des Dokuments. Dokument ist noch nicht fertiggestellt (complete)!"); }
		return new ByteArrayInputStream(this.fileImage);
	}

	/**
	 * @return Anzahl der abgespeicherten Bytes
	 * @throws DocumentStoreException
	 */
	public long getRealSize() throws DocumentStoreException {
		if (!this.isComplete()) { throw new DocumentStoreException("Fehler beim lesen des Dokuments. Dokument ist noch nicht fertiggestellt (complete)!"); }
		try {
			return this.fileImage.length;
		} catch (Exception e) {
			throw new DocumentStoreException("Fehler beim lesen des Dokuments!", e);
		}
	}

	/**
	 * @return true, if document is complete (uploaded & stored)
	 */
	public boolean isComplete() {
		// Both sizes must be set and positive, and uploadedSize must be at least fileSize. For
		// example, 1000 of 1000 is complete and 999 of 1000 is not.
		return this.getUploadedSize() != null && this.getFileSize() != null && this.getUploadedSize() >= this.getFileSize() && this.getUploadedSize() > 0 && this.getFileSize() > 0;
	}

	// Afterwards isComplete is false. documentType and any cached checksum are kept.
	public void delete() throws DocumentStoreException {
		this.fileImage = null;
		this.uploadedSize = null;
		this.fileSize = null;
		this.uploadedFileName = null;
	}

	/**
	 * Liest den Inhalt der Datei unter dem angegebenen Pfad ein
	 * @param canonicalPath Pfad der einzulesenden Datei
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws DocumentStoreException
	 */
	public void setFile(String canonicalPath) throws FileNotFoundException, IOException, DocumentStoreException {
		// Reads the whole file into memory and sets both sizes to its length, which marks the
		// document complete. An empty file leaves it incomplete.
		this.fileImage = FileUtils.readFileToByteArray(new File(canonicalPath));
		this.uploadedSize = (long) this.fileImage.length;
		this.fileSize = (long) this.fileImage.length;
		// The full path given is stored as the uploaded file name.
		this.uploadedFileName = canonicalPath;
	}

}
