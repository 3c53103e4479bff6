/*
 * Produces processed PDF output for a session's documents and turns uploaded images into PDF
 * pages. Each processed output goes through writeProcessedDocument, which hands the session's
 * watermark, engine settings and transaction number to the sign engine. createEnvelope embeds
 * every processed document as an attachment in a given PDF, and getDocumentsZipped packs the
 * chosen documents into an optionally encrypted zip on disk. attachImage appends an image as a new
 * A4 page to an existing PDF document; otherwise it falls back to fillImagePdfInfos, which builds
 * a one-page PDF with createImagePDF and wraps it in a document from createNewUploadDocument.
 */
package de.is2.sign.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;

import de.is2.sign.engine.DocumentParser;
import de.is2.sign.engine.ISignEngine;
import de.is2.sign.engine.SignEngineException;
import de.is2.sign.engine.bipro.ITextFactory;
import de.is2.sign.engine.bipro.PDFAttachmentEngine;
import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.DocumentType;
import de.is2.sign.service.model.Product;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.exceptions.DocumentStoreException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class InSignDocumentService {

	@Autowired
	protected ISignEngine signEngine;

	@Autowired
	@Qualifier("PDFAttachmentEngine")
	private PDFAttachmentEngine attachmentEngine;

	/**
	 * Picks the attachment names in createEnvelope; getDocumentsZipped takes its own parameter of
	 * the same name instead of this field.
	 */
	@Value("${mail.usedocumentdisplayname}")
	private boolean useDisplayName;

	@Autowired
	@Qualifier("documentParser")
	private DocumentParser documentParser;

	@Autowired
	private InSignBaseService baseService;

	/**
	 * Used by attachImage to open a stamper on the stored PDF with the document's owner password
	 * and append-mode flag.
	 */
	@Autowired
	ITextFactory iTextfactory;

	/**
	 * Erzeugt einen Envelope, an den alle verarbeiteten Dokumente der Session als Attachments angehängt werden. Die
	 * Attachments werden je nach Konfiguration mit dem Display-Namen oder dem hochgeladenen Dateinamen benannt.
	 * 
	 * @param session
	 * @param inputStream
	 * @param outStream
	 * @param embedBioData
	 * @throws Exception
	 */
	public void createEnvelope(Session session, InputStream inputStream, OutputStream outStream, boolean embedBioData) throws Exception {

		// The stamper writes into memory, so outStream only receives bytes once the whole PDF has
		// been built.
		ByteArrayOutputStream returnstream = new ByteArrayOutputStream();
		PdfStamper stamper = new PdfStamper(new PdfReader(inputStream), returnstream);
		PdfWriter writer = stamper.getWriter();

		for (Document doc : session.getDocumentList()) {
			ByteArrayOutputStream outputstream = new ByteArrayOutputStream();
			try {
				// The final false means the flatten configuration of the session is honoured for
				// envelope attachments.
				writeProcessedDocument(outputstream, session, doc, embedBioData, false);
			} catch (SignEngineException e) {
				// The SignEngineException is wrapped with only its message, so its stack trace
				// appears only in this log entry.
				outputstream.close();
				Log.jlog.error("Fehler beim signieren des Dokuments!", e);
				throw new Exception("Fehler beim signieren des Dokuments: " + e.getLocalizedMessage());
			}

			String displayNameWithExtension = doc.getDisplayNameWithExtension();

			outputstream.close();
			// The attachment name is the display name with extension or the uploaded file name,
			// depending on the injected flag.
			attachmentEngine.addAttachment(writer, new ByteArrayInputStream(outputstream.toByteArray()),
					useDisplayName ? displayNameWithExtension : doc.getUploadedFileName());

		}
		// The stamper must be closed before returnstream is read, because the PDF is only
		// completed on close.
		stamper.close();
		returnstream.close();
		IOUtils.copy(new ByteArrayInputStream(returnstream.toByteArray()), outStream);
	}

	public void writeProcessedDocument(OutputStream out, Session session, Document document, boolean embedBioData,
			boolean ignoreflattenconfig) throws SignEngineException {
		// Passes the session's hidden-signature flag and a null final argument; the sign engine
		// writes its result straight into out.
		getSignEngine().getProcessedDocument(session.getSessionConfigMutable().getWaterMarkConfig(),
				session.getSignEngineConfig(), document, session.getTransaktionsnummer(), out, embedBioData, ignoreflattenconfig,
				session.getSessionConfigMutable().isShowHiddenSignatures(), null);
	}

	public ZipFile getDocumentsZipped(Session session, Collection<Document> documents, boolean embedBiometricData,
			String password, String encMethod, boolean useDisplayName, boolean formonly) throws ZipException, IOException,
			SignEngineException {

		// The temp file only reserves a unique path and is deleted at once, so the archive is
		// created fresh by the first addFile.
		ZipFile zipfile = new ZipFile(File.createTempFile("tmpzip", ".zip"));
		zipfile.getFile().delete();

		for (Document doc : documents) {
			File tempfile = null;
			FileOutputStream fileOut = null;
			try {
				tempfile = File.createTempFile("tmp", ".pdf");
				tempfile.deleteOnExit();
				fileOut = new FileOutputStream(tempfile);
				// The finally block closes the stream even if the engine throws; the exception
				// still leaves the method, and the zip may already hold earlier entries.
				writeProcessedDocument(fileOut, session, doc, embedBiometricData, formonly);
			} finally {
				if (fileOut != null)
					fileOut.close();
			}

			ZipParameters params = new ZipParameters();

			// Encryption is only set up for a non-empty password; any encMethod other than
			// trimmed, case-insensitive "pkzip", including null, takes the AES branch.
			if (password != null && password.length() > 0) {
				if (encMethod != null && encMethod.trim().equalsIgnoreCase("pkzip")) {
					// Standard-ZIP-Verschlüsselung
					params.setEncryptionMethod(0);
				} else {
					// AES mit 256 Bit
					params.setEncryptionMethod(99);
					params.setAesKeyStrength(3);
				}

				params.setEncryptFiles(true);
				params.setPassword(password);
			}

			params.setSourceExternalStream(true);
			params.setFileNameInZip(useDisplayName ? doc.getDisplayNameWithExtension() : doc.getUploadedFileName());
			zipfile.addFile(tempfile, params);
			// Failures when deleting the temp PDF are ignored; deleteOnExit above still marks it
			// for removal at JVM exit.
			if (tempfile != null)
				try {
					tempfile.delete();
				} catch (Exception e) {
				}
		}
		// The returned ZipFile refers to a file on disk that the caller is left to use and remove.
		return zipfile;

	}

	/**
	 * Only an existing PDF document is extended in place; for a null or non-PDF document a new
	 * document is built and returned instead of the one passed in.
	 */
	public Document attachImage(Session session, Document doc, byte[] attachThis, String filename, DocumentType docType)
			throws DocumentException, IOException, DocumentStoreException {
		// Prüfen, ob Dokument vorhanden und ob es sich um ein PDF Dokument handelt
		if (doc != null && doc.getDocumentStorage().getDocumentType().isPDF()) {

			// Locking on the document keeps concurrent attaches to it from interleaving the read
			// of its stored PDF with the write of the new bytes, ratios and page count.
			synchronized (doc) {
			InputStream input = doc.getDocumentStorage().createInputStream();

			// Foto als neue Seite an das PDF anhängen
			ByteArrayOutputStream returnstream = new ByteArrayOutputStream();
			PdfStamper stamper = iTextfactory.createStamper(0, 0, returnstream, input, doc.getDisplaynameNullAsEmpty(),
					session.getTransaktionsnummer(), doc.getOwnerPasswordForReading(), doc.isCanWriteInAppendMode());
			// One past the current page count serves both as the insert position after the last
			// page and as the new page count, e.g. 3 pages gives page 4 and a count of 4.
			int numberOfPages = stamper.getReader().getNumberOfPages() + 1;

			Image img = Image.getInstance(attachThis);
			img.setAlt(filename);
			// Portrait A4 only when the image is taller than wide; square images get landscape,
			// e.g. 800x600 pixels gives a 842x595 point page.
			Rectangle ps = img.getWidth() < img.getHeight() ? new Rectangle(PageSize.A4.getWidth(), PageSize.A4.getHeight())
					: new Rectangle(PageSize.A4.getHeight(), PageSize.A4.getWidth());

			stamper.insertPage(numberOfPages, ps);
			PdfContentByte content = stamper.getOverContent(numberOfPages);

			// The image is scaled into 97 percent of the page and centred, leaving a small margin
			// on each side.
			img.scaleToFit(ps.getWidth() * .97f, ps.getHeight() * .97f);
			img.setAbsolutePosition((ps.getWidth() - img.getScaledWidth()) / 2, (ps.getHeight() - img.getScaledHeight()) / 2);

			content.addImage(img);

			stamper.close();
			returnstream.close();
			synchronized (doc) {
				float[] pageRatioList;
				// Ratios are stored as a JSON float array with one width/height value per page; a
				// blank value starts a new list, and the new page adds e.g. 595/842 ≈ 0.707 for
				// portrait.
				if (StringUtils.isNotBlank(doc.getRatios())) {
					pageRatioList = new ObjectMapper().readValue(doc.getRatios(), float[].class);
				} else {
					pageRatioList = new float[] {};
				}
				pageRatioList = ArrayUtils.add(pageRatioList, ps.getWidth() / ps.getHeight());
				doc.setRatios(new ObjectMapper().writeValueAsString(pageRatioList));
				doc.getDocumentStorage().setFileImage(returnstream.toByteArray());
				doc.getDocumentStorage().setFileSize(new Long(returnstream.size()));
				doc.getDocumentStorage().setUploadedSize(new Long(returnstream.size()));
				doc.setNumberOfPages(numberOfPages);
				// The checksum is reset because the stored bytes were just replaced.
				doc.getDocumentStorage().resetCheckSum();
			}
			}
		} else {

			doc = fillImagePdfInfos(session, doc, attachThis, filename);

		}
		return doc;
	}

	/**
	 * The name is the message "photopdf.filename", the original base name and a yyyyMMddHHmmss
	 * timestamp, keeping the original extension, e.g. "scan.jpg" becomes
	 * "<message>-scan-<timestamp>.jpg"; a null oriFilename throws a NullPointerException at
	 * lastIndexOf.
	 */
	public Document fillImagePdfInfos(Session session, Document doc, byte[] attachThis, String oriFilename)
			throws DocumentStoreException, IOException, DocumentException {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		String timestamp = dateFormat.format(new Date());

		int lastDot = oriFilename.lastIndexOf(".");
		String oriFilenameWithoutDatatype = lastDot >= 0 ? oriFilename.substring(0, lastDot) : oriFilename;
		String datatype = lastDot >= 0 ? oriFilename.substring(lastDot) : "";

		String filename = baseService.getIs2MessageSource().getMessage("photopdf.filename") + "-" + oriFilenameWithoutDatatype + "-"
				+ timestamp + datatype;

		ImagePdf imagepdf = createImagePDF(attachThis, filename);
		doc = createNewUploadDocument(session, filename, DocumentType.PDF);
		doc.getDocumentStorage().setFileImage(imagepdf.getData());
		doc.getDocumentStorage().setFileSize((long) imagepdf.getData().length);
		doc.getDocumentStorage().setUploadedSize((long) imagepdf.getData().length);
		// A single ratio is stored because the image PDF has one page, matching the page count set
		// in createNewUploadDocument.
		doc.setRatios(new ObjectMapper().writeValueAsString(new float[] { imagepdf.getPageSize().getWidth()
				/ imagepdf.getPageSize().getHeight() }));
		return doc;
	}

	public Document createNewUploadDocument(Session session, String filename, DocumentType docType)
			throws DocumentStoreException, JsonProcessingException {
		Document doc = baseService.getSessionAccessor().createDocument(session);
		doc.setMaybedeletedbyuser(true);
		doc.setUploadedByUser(true);
		doc.setNumberOfPages(1);
		int lastdot = filename.lastIndexOf(".");
		// A display name already set on the new document is kept; otherwise the file name without
		// its last extension is used.
		if (doc.getDisplayname() == null || doc.getDisplayname().trim().length() == 0) {
			doc.setDisplayname(lastdot >= 0 ? filename.substring(0, lastdot) : filename);
		}
		if (!session.getProductList().isEmpty()) {
			// The first product of the session is assigned, if the session has any.
			doc.setProduct((Product) session.getProductList().iterator().next());
		}
		Log.jlog.info("Dokument '" + filename + "' wurde empfangen.");
		doc.getDocumentStorage().setUploadedFileName(filename);
		doc.getDocumentStorage().setDocumentType(docType);
		doc.setReadonly(!docType.isCanbesigned());
		// Form editing stays allowed only for signable types and only if it was not already set to
		// false.
		doc.setAllowFormEditing(docType.isCanbesigned() && (doc.getAllowFormEditing() == null || doc.getAllowFormEditing()));
		return doc;
	}

	/**
	 * Builds a standalone PDF whose single page is A4 in the image's orientation, with the image
	 * scaled and centred as in attachImage.
	 */
	public ImagePdf createImagePDF(byte[] attachThis, String imageFilename) throws DocumentException, IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		Image img = Image.getInstance(attachThis);
		img.setAlt(imageFilename);
		Rectangle ps = img.getWidth() < img.getHeight() ? new Rectangle(PageSize.A4.getWidth(), PageSize.A4.getHeight())
				: new Rectangle(PageSize.A4.getHeight(), PageSize.A4.getWidth());

		com.lowagie.text.Document document = new com.lowagie.text.Document(ps);
		PdfWriter writer = PdfWriter.getInstance(document, bos);

		document.addAuthor("Images");
		document.addSubject("Fotos");

		// These writer settings and the XMP metadata are applied before document.open, which iText
		// requires for the PDF/X conformance setting.
		writer.setPDFXConformance(3);
		document.addCreationDate();
		document.addCreator("iS2 inSign");
		document.addTitle("Foto");
		writer.setPdfVersion(PdfName.VERSION);
		writer.setTagged();
		writer.createXmpMetadata();
		document.open();

		img.scaleToFit(ps.getWidth() * .97f, ps.getHeight() * .97f);
		img.setAbsolutePosition((ps.getWidth() - img.getScaledWidth()) / 2, (ps.getHeight() - img.getScaledHeight()) / 2);

		document.add(img);
		document.close();
		writer.close();
		bos.close();

		// The page rectangle is returned with the bytes so callers can compute the page ratio.
		return new ImagePdf(bos.toByteArray(), ps);
	}

	public void setSignEngine(final ISignEngine signEngine) {
		this.signEngine = signEngine;
	}

	public ISignEngine getSignEngine() {
		return signEngine;
	}

	public void setAttachmentEngine(PDFAttachmentEngine attachmentEngine) {
		this.attachmentEngine = attachmentEngine;
	}

	public PDFAttachmentEngine getAttachmentEngine() {
		return attachmentEngine;
	}

	public void setDocumentParser(DocumentParser documentParser) {
		this.documentParser = documentParser;
	}

	public DocumentParser getDocumentParser() {
		return documentParser;
	}

	/**
	 * Non-static inner class, so each instance keeps a reference to the service; Lombok generates
	 * the all-arguments constructor and accessors.
	 */
	@AllArgsConstructor
	@Data
	public class ImagePdf {

		private byte[] data;
		private Rectangle pageSize;

	}

}
