/*
 * Turns a stored PDF, captured signatures and form values into signed PDF bytes using iText, with
 * BIPRO user entries in each signature dictionary. Each pass opens a stamper on the previous
 * pass's byte array and writes into a fresh ByteArrayOutputStream. signPdf and addSignature chain
 * annotation stamping, each signature and an optional certification signature in that order. The
 * key pair in certkeydata is loaded by init and shared by every signing call of this singleton.
 * Form fields may be filled, made read-only or flattened, and signature drawings of other roles
 * can be blanked out of an already signed result.
 */
package de.is2.sign.engine.bipro;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.InsignAcroFields;
import com.lowagie.text.pdf.InsignPdfReader;
import com.lowagie.text.pdf.InsignPdfSignatureAppearance;
import com.lowagie.text.pdf.InsignPdfStamper;
import com.lowagie.text.pdf.InsignPdfTemplate;
import com.lowagie.text.pdf.PRIndirectReference;
import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfAnnotation;
import com.lowagie.text.pdf.PdfAppearance;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfFileSpecification;
import com.lowagie.text.pdf.PdfFormField;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.RadioCheckField;
import com.lowagie.text.pdf.TextField;

import de.is2.Version;
import de.is2.properties.internal.PropertyReloadingWatcher;
import de.is2.sign.engine.ColorConverter;
import de.is2.sign.engine.ISignEngine;
import de.is2.sign.engine.JavaScriptRemover;
import de.is2.sign.engine.KeyData;
import de.is2.sign.engine.PagePositionConverter;
import de.is2.sign.engine.SignEngineConfigException;
import de.is2.sign.engine.SignEngineException;
import de.is2.sign.engine.SignMetaDataEncoder;
import de.is2.sign.engine.parser.MetadataParser;
import de.is2.sign.engine.pdf2bmp.Signature2Image;
import de.is2.sign.engine.watermark.WatermarkStamper;
import de.is2.sign.model.signature.GPSData;
import de.is2.sign.model.signature.PagePosition;
import de.is2.sign.model.signature.SignatureConfig;
import de.is2.sign.model.signature.SignatureData;
import de.is2.sign.model.signature.helper.SignatureMetaData;
import de.is2.sign.service.Log;
import de.is2.sign.service.model.AnnotationConfiguration;
import de.is2.sign.service.model.AnnotationData;
import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.FormFlatteningMode;
import de.is2.sign.service.model.ISignEngineConfig;
import de.is2.sign.service.model.WaterMarkConfig;
import de.is2.sign.service.model.exceptions.DocumentStoreException;
import de.is2.sign.util.Base64;
import de.is2.sign.util.TimeUtil;
import de.is2.sign.utils.KeystoreUtils;
import de.is2.sign.utils.PdfUtils;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Stamper, der Signaturen mit BIPRO-Benutzerfeldern im Signaturdictionary in PDFs einbettet.
 *
 * <ul>
 * <li>Angabe von Firma und Produktname des Erstellers.</li>
 * <li>Benutzerfelder für Metadaten werden in mehrere Fragmente aufgeteilt, wenn sie größer als 16000 Byte werden.</li>
 * </ul>
 */
@Component
@Scope("singleton")
public class SignEngineBIPRO262 implements ISignEngine, PropertyReloadingWatcher {
	/**
	 * When true, metadata bytes go through the encryptor before embedding, and the resulting
	 * PdfString fragments are written in hex form.
	 */
	@Value("${encrypt.metadata}")
	private boolean encryptMetaData;

	@Value("${pdf.password.user}")
	private String userPasswordForEncryption;

	@Value("${pdf.password.owner}")
	private String ownerPasswordForEncryption;

	/**
	 * Forces Acrobat 6 layer appearances for every visible signature, not only for PDF/A input.
	 */
	@Value("${pdf.allwaysUseAcro6Layers}")
	private boolean allwaysUseAcro6Layers;

	@Value("${certification.keystore.password}")
	private String certificationKeystorePassword;
	@Value("${certification.privatekey.password}")
	private String certificationPrivateKeyPassword;

	@Value("${certification.keystore.path}")
	private String certificationKeystorePath;
	/**
	 * Written unchanged into the bPRO_sigSoftwareVersion entry of each signature dictionary.
	 */
	@Value("${pdf.signaturesoftware.version}")
	private String softwareVersion;

	/**
	 * A non-blank value overrides the signer's own contact data in addSignatureMetaInfos.
	 */
	@Value("${pdf.signature.contact}")
	private String signatureContact;

	/**
	 * Only set as the signature reason when non-blank; otherwise no reason is written.
	 */
	@Value("${pdf.signature.reason}")
	private String signatureReason;

	/**
	 * Compared case-insensitively with "flat". Together with a request without biometric data, it
	 * switches to image-only stamping and forced form flattening.
	 */
	@Value("${pdf.embedBiometricData.type}")
	private String noBioDataType;

	/**
	 * Key and certificate chain used for every signature. It is set by init and can be replaced
	 * through setCertkeydata, so all later calls pick up the new key.
	 */
	protected KeyData certkeydata;

	@Autowired
	@Qualifier("signature2Image")
	private Signature2Image signature2Image;

	@Autowired
	@Qualifier("PDFProblemReporter")
	private PDFProblemReporter pDFProblemReporter;

	@Autowired
	@Qualifier("signMetaDataEncoder")
	private SignMetaDataEncoder encoder;

	@Autowired
	@Qualifier("signMetaDataEncryptorBIPRO262")
	private SignMetaDataEncryptorBIPRO262 encryptor;

	@Autowired
	@Qualifier("watermarkStamper")
	private WatermarkStamper watermarkStamper;
	@Autowired
	@Qualifier("javaScriptRemover")
	private JavaScriptRemover javaScriptRemover;

	@Autowired
	@Qualifier("keystoreUtils")
	private KeystoreUtils keyutils;

	@Autowired
	@Qualifier("pagePositionConverter")
	private PagePositionConverter pagePositionConverter;

	@Autowired
	@Qualifier("pdfUtils")
	private PdfUtils pdfUtils;

	@Autowired
	@Qualifier("TSATimeStamper")
	protected TSATimeStamper tsaTimeStamper;

	@Autowired
	@Qualifier("colorConverter")
	private ColorConverter colorConverter;

	@Autowired
	@Qualifier("metadataParser")
	MetadataParser metadataParser;

	@Autowired
	private ITextFactory iTextFactory;

	/**
	* Startet Events nachdem das Objekt erzeugt wurde
	* Liest Zertifikate und alles was nicht wirklich zur Laufzeit passieren
	* muss.
	*/
	@PostConstruct
	public void init() {
		// Failures are only logged, so the bean still starts. A keystore that cannot be read
		// leaves certkeydata at its previous value, which is null on first start, and later
		// signing needs a non-null value.
		try {
			// The loaded value is assigned before the key checks. A keystore lacking a key
			// therefore still ends up in certkeydata, even though the checks below throw and only
			// an error is logged.
			certkeydata = loadSignCert();
			if (certkeydata != null) {
				// The first certificate of the chain is taken as the signer's certificate.
				PublicKey publicKey = certkeydata.getChain()[0].getPublicKey();
				PrivateKey privateKey = certkeydata.getKey();

				if (publicKey == null) {
					throw new java.lang.IllegalArgumentException("Das für certification.keystore.path angebene Zertifikat enthält keinen Public-Key!");
				}

				if (privateKey == null) {
					throw new java.lang.IllegalArgumentException("Das für certification.keystore.path angebene Zertifikat enthält keinen Private-Key!");
				}

				Log.jlog.info("public key used for pdf signing: " + publicKey.getFormat() + " " + publicKey.getAlgorithm());
				Log.jlog.info("private key used for pdf signing: " + privateKey.getFormat() + " " + privateKey.getAlgorithm());
			}
		} catch (Exception e) {
			Log.jlog.error("Error loading Keystore from '" + certificationKeystorePath + "': " + e.getLocalizedMessage());
		}

	}

	/**
	 * Delegates to KeystoreUtils with the configured path and both passwords; runs again on every
	 * property reload through init.
	 */
	public KeyData loadSignCert() throws IOException {
		return keyutils.loadKeystore(certificationKeystorePath, certificationKeystorePassword, certificationPrivateKeyPassword);
	}

	/**
	* Startet den kompletten Signierprozess
	*
	* @param watermarkConfig
	* @param engineCfg
	* @param outstream
	* @param transaktionsnummer
	* @param embedBioData
	* @param doc
	* @param formonly
	* @param showHiddenSignatures
	* @param putFieldRefsIntoModel
	* @throws Exception
	*/
	public void signPdf(
		WaterMarkConfig watermarkConfig,
		ISignEngineConfig engineCfg,
		OutputStream outstream,
		String transaktionsnummer,
		boolean embedBioData,
		Document doc,
		boolean formonly,
		boolean showHiddenSignatures,
		boolean putFieldRefsIntoModel) throws Exception {
		// Each stage reads from source and writes to a new in-memory stream, whose bytes then
		// become the next source, so the stages below must run in this order.
		InputStream source = doc.createInputStream();
		int count = 0;
		int version = 0;
		boolean noSignedField = true;
		ByteArrayOutputStream dest = new ByteArrayOutputStream();
		// Nur wenn noch keine Signaturen existieren
		if (!doc.isHasSignedSignatureFields()) {
			// count stays 0 here, because stampTANAndAnnotations returns the count it was given.
			count = stampTANAndAnnotations(watermarkConfig, engineCfg, transaktionsnummer,
				source, dest, count, version,
				doc, formonly, putFieldRefsIntoModel, embedBioData);
			source = new ByteArrayInputStream(dest.toByteArray());
			dest = new ByteArrayOutputStream();
		}

		// Unsignierte Signaturen signieren
		if (doc.getSignatureMap().size() > 0) {
			// Entries are signed in collection order, one pass each; empty entries are skipped and
			// do not advance count.
			for (SignatureData entry : doc.getSignatureMap()) {
				if (!entry.isEmpty()) {
					SignatureConfig cfg = findConfigForSignature(doc.getSignatureConfigMap(), entry);
					// count is the step number for the stamper. isLast compares it with the size
					// of the whole map, empty entries included: with 3 entries of which 2 are
					// filled, counts 1 and 2 both give isLast false.
					count++;
					stampSignature(engineCfg, doc.getDisplaynameNullAsEmpty(), cfg,
						doc.getOwnerPasswordForReading(), transaktionsnummer, source,
						count, count == doc.getSignatureMap().size(), version, dest, entry, embedBioData, showHiddenSignatures);
					dest.close();
					source = new ByteArrayInputStream(dest.toByteArray());
					dest = new ByteArrayOutputStream();
					noSignedField = false;
				}
			}
		}

		// Wenn keine Signaturfelder ausgefüllt wurden brauchen wir nur das
		// Zertifiakt im PDF
		if (noSignedField && !formonly && embedBioData) {
			// Only reached when no entry was signed; a certification signature is then added so
			// the output still carries the certificate.
			stampCertificate(engineCfg, doc.getDisplaynameNullAsEmpty(), transaktionsnummer, doc
				.getOwnerPasswordForReading(), source, count, version, dest);
			source = new ByteArrayInputStream(dest.toByteArray());
		}

		dest.close();
		// The last stage's output is copied to the caller's stream, which is closed here.
		IOUtils.copy(source, outstream);
		outstream.close();
	}

	/**
	 * Returns the first config whose id equals the signature id, or null if none matches; later
	 * duplicates are ignored.
	 */
	protected SignatureConfig findConfigForSignature(Collection<SignatureConfig> signatureConfigMap,
	SignatureData entry) {
		SignatureConfig cfg = null;
		for (SignatureConfig elem : signatureConfigMap) {
			if (elem.getId().equals(entry.getId())) {
				cfg = elem;
				break;
			}
		}
		return cfg;
	}

	/**
	 * Same first-match-by-id lookup for annotation configs; a null result makes callers fall back
	 * to the annotation's own position.
	 */
	public AnnotationConfiguration findConfigForTextAnnotation(
		Collection<AnnotationConfiguration> textAnnotationConfigMap, AnnotationData entry) {
		AnnotationConfiguration cfg = null;
		for (AnnotationConfiguration elem : textAnnotationConfigMap) {
			if (elem.getId().equals(entry.getId())) {
				cfg = elem;
				break;
			}
		}
		return cfg;
	}

	/**
	* Unterscheidet ob eine komplette Signatur mit BioDaten oder nur eine
	* Unterschriftenzeichnung im PDF eingebettet werden soll
	*
	* @param engineCfg
	* @param filename
	* @param cfg
	* @param ownerPasswordForReading
	* @param transaktionsnummer
	* @param source
	* @param count
	* @param isLast
	* @param version
	* @param dest
	* @param data
	* @param embedBioData
	* @param showHiddenSignatures
	* @throws Exception
	*/
	protected void stampSignature(ISignEngineConfig engineCfg, String filename,
		SignatureConfig cfg, String ownerPasswordForReading, String transaktionsnummer,
		InputStream source, int count, boolean isLast, int version,
		OutputStream dest, SignatureData data, boolean embedBioData, boolean showHiddenSignatures) throws Exception {
		// Entscheiden ob Prüfsignatur oder nur einbetten der Unterschriftenzeichnung
		if (noBioDataType.equalsIgnoreCase("flat") && !embedBioData) {
			// Image-only path: no cryptographic signature is created, only the drawing in the page
			// content.
			stampImageOnlySignatureInternal(engineCfg, filename, cfg, ownerPasswordForReading, transaktionsnummer, source,
				count, isLast, version, dest, data, showHiddenSignatures);
		} else {
			stampSignatureInternal(engineCfg, filename, cfg, ownerPasswordForReading, transaktionsnummer, source,
				count, isLast, version, dest, data, embedBioData, showHiddenSignatures);
		}
	}

	/**
	* Zeichnet nur die Signaturzeichnung ein
	*
	* @param engineCfg
	* @param filename
	* @param cfg
	* @param ownerPasswordForReading
	* @param transaktionsnummer
	* @param source
	* @param count
	* @param isLast
	* @param version
	* @param dest
	* @param data
	* @param showHiddenSignatures
	* @throws Exception
	*/
	protected void stampImageOnlySignatureInternal(ISignEngineConfig engineCfg, String filename,
		SignatureConfig cfg, String ownerPasswordForReading, String transaktionsnummer, InputStream source, int count,
		boolean isLast, int version, OutputStream dest, SignatureData data, boolean showHiddenSignatures) throws Exception {
		// The last argument is false here, the same value stampTANAndAnnotations passes in flat
		// mode.
		InsignPdfStamper stamper = iTextFactory.createStamper(count, version, dest, source, filename, transaktionsnummer, ownerPasswordForReading, false);
		SignatureData sign = data;
		PagePosition position = null;

		if (cfg == null) {
			// Ohne Config die Position aus der Signatur verwenden
			position = data.getPosition();
			Log.jlog.debug("No config not found, using signature position (signid:" + sign.getId() + ")");
		} else {
			position = cfg.getPosition();
		}

		// Alle signaturfelder entfernen
		AcroFields fields = stamper.getAcroFields();
		// Signed and blank signature fields are both removed, so the result holds no signature
		// fields and the drawing is the only trace of the signature.
		for (Object name : fields.getSignatureNames()) {
			fields.removeField(name.toString());
		}

		for (Object name : fields.getBlankSignatureNames()) {
			fields.removeField(name.toString());
		}

		// Drops objects left without references after the fields were removed.
		stamper.getReader().removeUnusedObjects();

		// With no position the stamper is still closed, so dest receives the PDF without signature
		// fields and without a drawing.
		if (position == null) {
			Log.jlog.warn("Position invalid! singid:" + sign.getId());
			stamper.close();
			return;
		}

		// Positions count pages from zero while iText counts from one, so page 0 becomes page 1. A
		// missing page falls back to 1 here but is rejected below.
		int page = position.getPage() != null ? position.getPage().intValue() + 1 : 1;

		PdfContentByte content = stamper.getOverContent(page);
		// pagerect is where the drawing goes; rect is only checked for null in this method.
		Rectangle pagerect = getPagePositionConverter().toiTextPageRectSig(position, stamper.getReader(), page);
		Rectangle rect = getPagePositionConverter().getAdjustedRectangle(position);

		if (rect == null) {
			throw new SignEngineConfigException("Position Rect invalid! singid:" + sign.getId());
		}

		if (position.getPage() == null) {
			throw new SignEngineConfigException("Page invalid! singid:" + sign.getId());
		}

		// Bei gesetzter Rolle die Zeichnung in ein Template mit Rolle und Anzeigename einbetten
		if (cfg != null && StringUtils.isNotBlank(cfg.getRole())) {
			// The bitmap is first scaled to fill the template's own box at 0,0, and the template
			// is then placed on the page.
			Image image = new Signature2Image().decodeToImageLOWAGIE(sign.getSignatureBitmap(), false);
			image.setAbsolutePosition(0, 0);
			image.scaleAbsolute(pagerect.getWidth(), pagerect.getHeight());
			PdfTemplate template = new InsignPdfTemplate(stamper.getWriter(), cfg.getRole(), cfg.getDisplayname(), image, pagerect);
			stamper.addDirectTemplateSimple(template, null);
			Image img = Image.getInstance(template);
			// Anchored at the left and top value of pagerect and scaled with a negative height, so
			// the image spans the rectangle's height measured from that top edge.
			img.setAbsolutePosition(pagerect.getLeft(), pagerect.getTop());
			img.scaleAbsolute(pagerect.getWidth(), -pagerect.getHeight());
			content.addImage(img);
		} else {
			// Without a role, the decoded bitmap goes straight onto the over-content, anchored and
			// scaled like the template branch.
			Image image = getSignature2Image().decodeToImageLOWAGIE(sign.getSignatureBitmap(), pdfUtils.isPdfA1(stamper.getReader()));
			image.setAbsolutePosition(pagerect.getLeft(), pagerect.getTop());
			image.scaleAbsolute(pagerect.getWidth(), -pagerect.getHeight());
			content.addImage(image);
		}

		// Closing the stamper writes the result into dest.
		stamper.close();
	}

	/**
	* Zeichnet die Signatur ein und versieht diese mit biometrischen Daten und TSA
	*
	* @param engineCfg
	* @param filename
	* @param cfg
	* @param ownerPasswordForReading
	* @param transaktionsnummer
	* @param source
	* @param count
	* @param isLast
	* @param version
	* @param dest
	* @param data
	* @param embedBioData
	* @param showHiddenSignatures
	* @throws Exception
	*/
	protected void stampSignatureInternal(ISignEngineConfig engineCfg, String filename,
		SignatureConfig cfg, String ownerPasswordForReading, String transaktionsnummer, InputStream source, int count,
		boolean isLast, int version, OutputStream dest, SignatureData data, boolean embedBioData, boolean showHiddenSignatures) throws Exception {
		// createSignature tries append mode first, so earlier revisions of the input remain as an
		// incremental update when possible.
		InsignPdfStamper stamper = createSignature(count, version, dest, source, filename, transaktionsnummer, ownerPasswordForReading);
		InsignPdfSignatureAppearance sap = (InsignPdfSignatureAppearance) stamper.getSignatureAppearance();
		AcroFields acros = stamper.getAcroFields();
		Map<String, AcroFields.Item> items = acros.getFields();
		// Whether a field already carries the signature id decides below if that field is reused
		// or a new one is created.
		AcroFields.Item item = items.get(data.getId());

		// Every signature uses the one key pair from certkeydata with the self-signed filter.
		sap.setCrypto(certkeydata.getKey(), certkeydata.getChain(), null,
			PdfSignatureAppearance.SELF_SIGNED);
		SignatureData sign = data;
		PagePosition position = null;

		if (cfg == null) {
			position = data.getPosition();
			Log.jlog.debug("No config not found, using signature position (signid:" + sign.getId() + ")");
		} else {
			position = cfg.getPosition();
		}

		// Without a position, the image and dictionary entries are skipped, but location, contact,
		// reason and the final signing below still run.
		if (position == null) {
			Log.jlog.warn("Position invalid! singid:" + sign.getId());
		} else {
			// Sets the field's annotation flags to print only, which clears a hidden flag. The
			// field is looked up by fieldref, or by signature id when no fieldref is set.
			if (showHiddenSignatures) {
				AcroFields acro = stamper.getAcroFields();
				acro.setFieldProperty(position.getFieldref() != null ? position.getFieldref() : sign.getId(), "flags", PdfAnnotation.FLAGS_PRINT, null);
			}

			// Description rendering with empty layer-2 text leaves the image set below as the
			// visible content.
			sap.setRender(PdfSignatureAppearance.SignatureRenderDescription);

			sap.setLayer2Font(pdfUtils.getFont(stamper.getReader(), Color.black));
			sap.setLayer2Text("");

			// PDF/A input always gets Acrobat 6 layers; other input only when
			// allwaysUseAcro6Layers is set.
			if (pdfUtils.isPdfA(stamper.getReader()) || allwaysUseAcro6Layers) {
				sap.setAcro6Layers(true);
			}

			// With a fieldref, the existing form field is signed in place and sized from its
			// widget; otherwise the configured page rectangle is used.
			if (position.getFieldref() != null && position.getFieldref().trim().length() > 0) {
				sap.setVisibleSignature(position.getFieldref());

				Image image;
				// With no bitmap, an image is rendered from the signature data at a size derived
				// from the field.
				if ((null == sign.getSignatureBitmap()) || (sign.getSignatureBitmap().length() == 0)) {
					Log.jlog.warn("Signaturebitmap is empty!");
					// getFieldPositions returns page, lower-left x and y, and upper-right x and y,
					// hence pos[0] as page and pos[3]-pos[1] and pos[4]-pos[2] as width and
					// height.
					float pos[] = stamper.getReader().getAcroFields().getFieldPositions(position.getFieldref());
					int page = (int) pos[0];
					// A4 is the fallback when the reader throws NullPointerException for the crop
					// box.
					Rectangle cropBox = PageSize.A4;
					try {
						cropBox = stamper.getReader().getCropBox(page);
					} catch (NullPointerException n) {
						// NOOP
					}

					// Multiplying the height fraction by height/width makes both pixel sizes
					// relative to page width. A 150×50 field on a 595×842 page with quality scale
					// 1 gives 150/595·1500 ≈ 378 and 50/595·1500 ≈ 126 pixels.
					double pagesizeratio = cropBox.getHeight() / cropBox.getWidth();
					double scale = engineCfg.getQualityscale() * 1500.0;

					image = getSignature2Image().createSignatureImageLOWAGIE(sign,
						((pos[3] - pos[1]) / cropBox.getWidth()) * scale,
						((pos[4] - pos[2]) / cropBox.getHeight()) * scale * pagesizeratio,
						pdfUtils.isPdfA1(stamper.getReader()));
				} else {
					image = getSignature2Image().decodeToImageLOWAGIE(sign.getSignatureBitmap(),
						pdfUtils.isPdfA1(stamper.getReader()));
				}

				sap.setImage(image);
			} else {

				int page = position.getPage() != null ? position.getPage().intValue() + 1 : 1;
				Rectangle pagerect = getPagePositionConverter().toiTextPageRectSig(position, stamper.getReader(), page);
				Rectangle rect = getPagePositionConverter().getAdjustedRectangle(position);

				if (rect == null) {
					throw new SignEngineConfigException("Position Rect invalid! singid:" + sign.getId());
				}

				if (position.getPage() == null) {
					throw new SignEngineConfigException("Page invalid! singid:" + sign.getId());
				}

				// An existing field with the signature id is signed as it is; otherwise a new
				// field with that name is created on pagerect.
				if (item != null) {
					sap.setVisibleSignature(sign.getId());
				} else {
					sap.setVisibleSignature(pagerect, page, sign.getId());
				}

				// Signaturbitmap in ein Bild umwandeln
				Image image;
				if ((null == sign.getSignatureBitmap()) || (sign.getSignatureBitmap().length() == 0)) {
					// Same A4 fallback and size formula as the fieldref branch, but width and
					// height come from the adjusted rectangle instead of the widget.
					Rectangle cropBox = PageSize.A4;
					try {
						cropBox = stamper.getReader().getCropBox(page);
					} catch (NullPointerException n) {
						// NOOP
					}

					double pagesizeratio = cropBox.getHeight() / cropBox.getWidth();
					double scale = engineCfg.getQualityscale() * 1500.0;

					image = getSignature2Image().createSignatureImageLOWAGIE(sign,
						rect.getWidth() * scale, rect.getHeight() * scale * pagesizeratio, pdfUtils.isPdfA1(stamper.getReader()));
				} else {
					image = getSignature2Image().decodeToImageLOWAGIE(sign.getSignatureBitmap(), pdfUtils.isPdfA1(stamper.getReader()));
				}

				sap.setImage(image);
			}

			// Entries collected here are merged into the signature dictionary through the event
			// below, once iText builds that dictionary.
			PdfDictionary signdict = new PdfDictionary();
			if (embedBioData) {

				byte[] biodata;
				// Data that arrives already encrypted is Base64 and is embedded without encrypting
				// again. Otherwise the metadata is encoded from signature and config, then
				// encrypted only if encryptMetaData is set.
				if (sign.getSignatureDataEncrypted() != null && sign.getSignatureDataEncrypted().length() > 0) {
					// Metadaten wurden schon verschlüsselt
					biodata = Base64.decode(sign.getSignatureDataEncrypted());
				} else {
					byte[] metadataraw = createSignatureMetaData(sign, cfg);
					biodata = encryptMetaData ? encryptor.encrypt(metadataraw) : metadataraw;
				}

				int maxFieldLength = 16000;
				Log.jlog.debug("BioDataLength: " + biodata.length);
				ByteArrayInputStream bis = new ByteArrayInputStream(biodata);
				byte buffer[] = new byte[maxFieldLength];
				int readbytes = 0;
				int index = 0;
				// Each read fills up to 16000 bytes, and copyOf trims the last fragment. 40000
				// bytes give bPRO_sigBioData0 and bPRO_sigBioData1 with 16000 bytes each and
				// bPRO_sigBioData2 with 8000; empty data writes no fragment.
				while ((readbytes = bis.read(buffer)) > 0) {
					PdfString bio = new PdfString(Arrays.copyOf(buffer, readbytes));
					// Hex writing is only used for encrypted bytes; plain metadata stays a literal
					// string.
					bio.setHexWriting(encryptMetaData);
					signdict.put(new PdfName("bPRO_sigBioData" + index++), bio);
				}

				// Reference to the encryption certificate, written whenever biometric data is
				// embedded, even if encryption is off.
				PdfString biocertref = new PdfString(encryptor.getCertificateMetaData());
				signdict.put(new PdfName("bPRO_sigBioCertRef"), biocertref);
			}

			// Fixed maker name and contact, written into every signature.
			signdict.put(new PdfName("bPRO_sigSoftwareMaker"), new PdfString("Beispiel Software GmbH, Musterstadt"));
			signdict.put(new PdfName("bPRO_sigSoftwareMakerContact"), new PdfString("www.vendor.example"));

			signdict.put(new PdfName("bPRO_sigSoftwareVersion"), new PdfString(this.softwareVersion));

			// Device maker, model and version all repeat the client platform, or empty text when
			// it is null.
			signdict.put(new PdfName("bPRO_sigDeviceMaker"), new PdfString(sign.getClientplatform() != null ? sign.getClientplatform() : ""));
			signdict.put(new PdfName("bPRO_sigDeviceMakerContact"), new PdfString(""));
			signdict.put(new PdfName("bPRO_sigDeviceId"), new PdfString(sign.getDeviceId()));
			signdict.put(new PdfName("bPRO_sigDeviceModel"), new PdfString(sign.getClientplatform() != null ? sign.getClientplatform() : ""));
			signdict.put(new PdfName("bPRO_sigDeviceVersion"), new PdfString(sign.getClientplatform() != null ? sign.getClientplatform() : ""));

			// A blank application version is recorded as "Entwicklung".
			String versionStr = Version.getAppVersion();
			if (versionStr == null || versionStr.trim().length() == 0) {
				versionStr = "Entwicklung";
			}
			signdict.put(new PdfName("bPRO_sigVersion"), new PdfString(versionStr));
			signdict.put(new PdfName("bPRO_iS2_HashCheckPossible"), new PdfString("true"));

			// The anonymous event captures signdict and merges it into the dictionary iText
			// creates when the signature is written.
			sap.setSignatureEvent(new PdfSignatureAppearance.SignatureEvent() {
				@Override
				public void getSignatureDictionary(PdfDictionary sig) {
					sig.merge(signdict);
				}
			});
		}

		// Location, contact, reason and timestamp are set even when the position was missing.
		GPSData location = sign.getLocation();

		// Signer, Contact, Lokation und Date
		if (null != location && location.getLatitude() != null && location.getLongitude() != null) {
			// Written as "latitude,longitude" and skipped unless both coordinates are present.
			sap.setLocation(location.getLatitude() + "," + location.getLongitude());
		}

		addSignatureMetaInfos(sap, sign);

		// With TSA on, a missing server timestamp is filled with the current UTC time and stored
		// back on the signature data. sap, key data and that time then go to tsaTimeStamper. This
		// method closes the stamper itself only when TSA is off.
		if (engineCfg.isTsaEnabled()) {
			if (sign.getServertimestamp() == null) {
				sign.setServertimestamp(TimeUtil.getUTCTimeStamp());
			}

			tsaTimeStamper.timestamp(
				sap, certkeydata, TimeUtil.parseUTCTimeStamp(sign.getServertimestamp()));
		} else {
			stamper.close();
		}
	}

	/**
	* Erstellt eine PDF Prüfsignatue
	*
	* @param engineCfg
	* @param filename
	* @param transaktionsnummer
	* @param ownerPasswordForReading
	* @param source
	* @param count
	* @param version
	* @param dest
	* @throws Exception
	* @throws IllegalAccessException
	* @throws NoSuchFieldException
	* @throws DocumentException
	* @throws IOException
	*/
	protected void stampCertificate(ISignEngineConfig engineCfg, String filename, String transaktionsnummer,
		String ownerPasswordForReading, InputStream source, int count,
		int version, OutputStream dest) throws Exception, IllegalAccessException, NoSuchFieldException, DocumentException, IOException {
		// Opened the same way as a signature pass, with append mode tried first.
		InsignPdfStamper stamper = createSignature(count, version, dest, source, filename, transaktionsnummer, ownerPasswordForReading);
		InsignPdfSignatureAppearance sap = (InsignPdfSignatureAppearance) stamper.getSignatureAppearance();
		// Certification level that still allows form filling and annotations after signing.
		sap.setCertificationLevel(PdfSignatureAppearance.CERTIFIED_FORM_FILLING_AND_ANNOTATIONS);
		sap.setCrypto(certkeydata.getKey(), certkeydata.getChain(), null,
			PdfSignatureAppearance.SELF_SIGNED);

		// The timestamp uses the current date, since no signature data supplies one here.
		if (engineCfg.isTsaEnabled()) {
			tsaTimeStamper.timestamp(
				sap, certkeydata, new Date());
		} else {
			stamper.close();
		}

		// dest is closed here in both branches.
		dest.close();
	}

	/**
	* Stempelt Textannotaions und Formularfelder
	*
	* @param watermarkConfig
	* @param engineCfg
	* @param transaktionsnummer
	* @param source
	* @param dest
	* @param count
	* @param version
	* @param doc
	* @param formonly
	* @param putFieldRefsIntoModel
	* @param includebiodata
	* @return
	* @throws Exception
	*/
	protected int stampTANAndAnnotations(WaterMarkConfig watermarkConfig,
		ISignEngineConfig engineCfg, String transaktionsnummer, InputStream source,
		OutputStream dest, int count,
		int version, Document doc, boolean formonly, boolean putFieldRefsIntoModel, boolean includebiodata) throws Exception {
		// Flat mode applies when the caller wants no biometric data and noBioDataType is "flat".
		boolean flatBioData = noBioDataType.equalsIgnoreCase("flat") && !includebiodata;
		// The last argument is false in flat mode. Otherwise it is true only when flattening is
		// not configured, formonly is off and the document allows append writing.
		PdfStamper stamper = iTextFactory.createStamper(count, version, dest, source, doc.getDisplaynameNullAsEmpty(),
			transaktionsnummer, doc.getOwnerPasswordForReading(),
			flatBioData ? false : (engineCfg.getFormflattening() != FormFlatteningMode.flatten && !formonly  && doc.isCanWriteInAppendMode()));

		// Flat mode forces flattening and formonly disables it; otherwise the configured mode
		// applies.
		stampAnnotations(doc, stamper, 
			flatBioData ? FormFlatteningMode.flatten : (formonly ? FormFlatteningMode.none : engineCfg.getFormflattening()), putFieldRefsIntoModel);

		// Watermarks are stamped only for full processing, never for formonly.
		if (!formonly) {
			getWatermarkStamper().stampWatermarks(stamper, watermarkConfig, transaktionsnummer, doc.getId());
		}

		if (engineCfg.isRemoveScripts()) {
			getJavaScriptRemover().removeJavaScripts(stamper);
		}

		stamper.close();
		dest.close();
		// count is returned unchanged.
		return count;
	}

	/**
	* Stempelt Textannotaions und Formularfelder
	*
	* @param doc
	* @param stamper
	* @param formFlattening
	* @param putFieldRefsIntoModel
	* @throws DocumentException
	* @throws IOException
	* @throws SignEngineConfigException
	*/
	@Override
	public void stampAnnotations(Document doc, PdfStamper stamper, FormFlatteningMode formFlattening, boolean putFieldRefsIntoModel) throws DocumentException,
	IOException, SignEngineConfigException {

		// Text annotations and form values are handled first, so flattening and read-only settings
		// act before blank signature fields are added.
		if (doc.getAnnotationMap() != null) {
			stampTextAnnotations(stamper, doc.getAnnotationConfigMap(), doc.getAnnotationMap(), formFlattening, doc.hasBeenSigned(), doc);
		}

		// Leere Signaturfelder anlegen
		if (doc.getSignatureMap() != null) {
			createEmptySignatureFields(stamper, doc.getSignatureConfigMap(), doc.getSignatureMap(), putFieldRefsIntoModel);
		}
	}

	/**
	* Erstellt einen Stamper für eine Signatur
	*
	* @param step
	* @param version
	* @param dest
	* @param in
	* @param filename
	* @param transaktionsnummer
	* @param ownerPasswordForReading
	* @return
	* @throws Exception
	*/
	protected InsignPdfStamper createSignature(int step, int version, OutputStream dest, InputStream in, String filename,
	String transaktionsnummer, String ownerPasswordForReading) throws Exception {
		InsignPdfStamper stamper = null;
		// The whole input is buffered, so the PDF can be reopened for the fallback and handed to
		// the problem reporter.
		byte[] pdfBytes = IOUtils.toByteArray(in);
		// Append mode is tried first. It is dropped when the document contains JavaScript, or when
		// opening it or creating the stamper throws.
		boolean appendmode = true;
		if (appendmode) {
			try {
				// A null password stays null; otherwise its bytes in the platform default charset
				// are passed.
				InsignPdfReader reader = new InsignPdfReader(new ByteArrayInputStream(pdfBytes), ownerPasswordForReading == null ? null : ownerPasswordForReading.getBytes());

				if (javaScriptRemover.hasJavaScripts(reader)) {
					appendmode = false;
				} else {
					// version is cast to char for the PDF version argument, and true selects
					// append mode.
					stamper = InsignPdfStamper.createSignature(reader, dest, (char) version, null, true);
				}
			} catch (Exception oExp) {
				// The failure is reported with the raw bytes and step number, then the non-append
				// attempt follows.
				getPDFProblemReporter().reportPDFProblem(new ByteArrayInputStream(pdfBytes), oExp, filename, transaktionsnummer,
					"File cannot be opened in append mode. Opening in non-append mode. (step" + step + ")");
				appendmode = false;
			}
		}

		if (!appendmode) {

			try {
				InsignPdfReader reader = new InsignPdfReader(new ByteArrayInputStream(pdfBytes), ownerPasswordForReading == null ? null : ownerPasswordForReading.getBytes());

				// Without append mode the stamper rewrites the whole file.
				stamper = InsignPdfStamper.createSignature(reader, dest, (char) version, null, false);
			} catch (Exception oExp2) {
				getPDFProblemReporter().reportPDFProblem(new ByteArrayInputStream(pdfBytes), oExp2, filename, transaktionsnummer,
					"File cannot be opened. (step" + step + ")");
				// A failure in the second attempt is reported and rethrown to the caller.
				throw oExp2;
			}
		}

		return stamper;
	}

	/**
	* Fügt Contact und Reason der Signatur metadaten hinzu
	*
	* @param sap
	* @param sign
	*/
	protected void addSignatureMetaInfos(PdfSignatureAppearance sap, SignatureData sign) {
		// A configured contact wins over the signer's contact data, and a reason only comes from
		// configuration.
		if (StringUtils.isNotBlank(signatureContact)) {
			sap.setContact(signatureContact);
		} else {
			sap.setContact(sign.getSignerContactData());
		}

		if (StringUtils.isNotBlank(signatureReason)) {
			sap.setReason(signatureReason);
		}
	}

	/**
	* Setzt Formularfelder und Annotationen in das Formular
	*
	* @param stamper
	* @param textAnnotationConfigMap
	* @param textAnnotationData
	* @param formFlattening
	* @param hasBenSigned
	* @param doc
	* @throws DocumentException
	* @throws IOException
	*/
	@SuppressWarnings("unchecked")
	protected void stampTextAnnotations(PdfStamper stamper, Collection<AnnotationConfiguration> textAnnotationConfigMap,
		Collection<AnnotationData> textAnnotationData, FormFlatteningMode formFlattening, boolean hasBenSigned, Document doc) throws DocumentException, IOException {
		// PDF/A decides below how checkboxes are filled and drawn.
		boolean isPDFA = pdfUtils.isPdfA(stamper.getReader());
		// Radio Buttons die Angeschaltet sind
		Map<String, String> fieldrefmap = new HashMap<>();
		// The first pass records, for each radio group fieldref, the option to select.
		for (AnnotationData txt : textAnnotationData) {
			AnnotationConfiguration cfg = findConfigForTextAnnotation(textAnnotationConfigMap, txt);

			// Radiobuttons analysieren, da die nicht über Constraint sondern
			// direkt über den Wert gesteuert werden
			if (cfg != null && cfg.getType().equals("radio")) {
				String fieldref = cfg.getPosition().getFieldref();
				// Der Wert ist true, fieldname#Option
				if (txt.getText().equals("true")) {
					// Fieldref "gender" and config id "gender#2.female" give the quoted name plus
					// "#\d+\.(.*)", and group 1 yields "female".
					String strRegEx = Pattern.quote(fieldref) + "#\\d+\\.(.*)";
					Pattern oPattern = Pattern.compile(strRegEx);
					Matcher oMatcher = oPattern.matcher(cfg.getId());

					if (oMatcher.find()) {
						fieldrefmap.put(fieldref, oMatcher.group(1));
					} else {
						Log.jlog.warn("cannot stamp field " + fieldref + " because " + cfg.getId() + " did not match fieldref#index.value");
						continue;
					}
				}
			}
		}

		// The second pass fills or creates one field per annotation; markers are skipped.
		for (AnnotationData txt : textAnnotationData) {

			if (txt.getType().equals("marker")) {
				continue;
			}

			AnnotationConfiguration cfg = findConfigForTextAnnotation(textAnnotationConfigMap, txt);

			PagePosition position = null;

			if (cfg == null) {
				// Prüfannotationen
				position = txt.getPosition();

				Log.jlog.debug("No config not found, using textannotations position (textannotationid:" + txt.getId() + ")");
			} else {
				position = cfg.getPosition();
			}

			// A null position is only logged, and fieldref is then treated as absent.
			if (position == null) {
				Log.jlog.warn("Position invalid! textannotationid:" + txt.getId());
			}

			String fieldref = position != null ? position.getFieldref() : null;

			if (fieldref != null && fieldref.trim().length() > 0) {
				String strTranslated = stamper.getAcroFields().getTranslatedFieldName(fieldref);
				// A radio fieldref recorded in the first pass takes its selected option as value
				// instead of the annotation text.
				String strValue = fieldrefmap.containsKey(fieldref) ? fieldrefmap.get(fieldref) : txt.getText();
				stamper.getAcroFields().setField(strTranslated, strValue);
				// For PDF/A checkboxes with a single widget, the appearance state is set directly:
				// "yes" in any case becomes "Ja", and any other value is used as the state name.
				if (txt.getType().equals("checkbox") && isPDFA) {
					AcroFields.Item item = stamper.getAcroFields().getFieldItem(strTranslated);
					if (item != null && item.size() == 1) {
						item.getValue(0).put(PdfName.AS, new PdfName(strValue.equalsIgnoreCase("yes") ? "Ja" : strValue));
					}
				}
			} else {
				// Without a fieldref, a new field or drawing is created on the zero-based page
				// plus one.
				int pageNumber = position.getPage().intValue() + 1;

				// Diese Feldkombinationen sollten keinen Inhalt haben!
				if (txt.getType().equals("checkbox")) {
					// For PDF/A no form field is added; an "X" is drawn into the page content
					// instead.
					if (isPDFA) {
						PdfContentByte overContent = stamper.getOverContent(pageNumber);
						overContent.beginText();
						Rectangle pos = pagePositionConverter.toiTextPageRect(position, stamper.getReader(), pageNumber);
						BaseFont font = pdfUtils.getBaseFont(stamper.getReader(), Color.black);
						float fsize = 0;

						// Berechnen des Schriftgröße, wenn X die ganze Breite des Feldes ausfüllen soll
						float bw = font.getWidthPoint("X", 1);
						if (bw == 0) {
							fsize = 12;
						} else {
							fsize = Math.abs(pos.getWidth()) / bw;
						}

						float nfsize = Math.abs(pos.getHeight()) / font.getFontDescriptor(BaseFont.ASCENT, 1);
						fsize = Math.min(fsize, nfsize);
						overContent.setFontAndSize(font, fsize);
						// Alignment 1 centres the X between the left and right edges, with its
						// baseline at the rectangle's top value.
						overContent.showTextAligned(1, "X", (pos.getRight() + pos.getLeft()) / 2, pos.getTop(), 0);
						overContent.endText();
					} else {
						// Outside PDF/A, a checkbox field named by the annotation id is added with
						// export value "Yes". It is checked only when the text equals "true",
						// ignoring case.
						RadioCheckField field = new RadioCheckField(stamper.getWriter(), pagePositionConverter.toiTextPageRect(position, stamper.getReader(), pageNumber), txt.getId(), "Yes");
						// The widget takes the page's rotation so it lines up on rotated pages.
						field.setRotation(stamper.getReader().getPageRotation(pageNumber));
						field.setChecked(txt.getText().equalsIgnoreCase("true"));
						field.setAlignment(Element.ALIGN_LEFT);
						field.setCheckType(RadioCheckField.TYPE_CHECK);
						PdfFormField checkfield = field.getCheckField();
						InsignAcroFields fields = (InsignAcroFields) stamper.getAcroFields();
						// Added through InsignAcroFields together with the annotation's position
						// index.
						fields.addField(stamper, checkfield, pageNumber, txt.getId(), txt.getPosindex());
					}
				} else if (txt.getType().equals("radio")) {
					// Dieser Teil wird von der Gruppe erzeugt

				} else {
					// Any other type becomes a text field with the annotation text as its value,
					// plus metadata written by the parser.
					BaseFont baseFont = pdfUtils.getBaseFont(stamper.getReader(), Color.black);
					TextField field = new TextField(stamper.getWriter(), pagePositionConverter.toiTextPageRect(position, stamper.getReader(), pageNumber), txt.getText());
					field.setRotation(stamper.getReader().getPageRotation(pageNumber));
					field.setFont(baseFont);
					metadataParser.writeFieldMetadata(field, txt);
					PdfFormField txtField = field.getTextField();
					InsignAcroFields fields = (InsignAcroFields) stamper.getAcroFields();
					fields.addField(stamper, txtField, pageNumber, txt.getId(), txt.getPosindex());
				}
			}
		}

		// The chosen mode applies to all fields in the stamper, not only those set above;
		// signature locks are removed afterwards in every case.
		switch (formFlattening) {
		case flatten:
			// Formulardaten einfrieren
			flattenFormFieldsExceptSignatures(stamper);
			break;
		case makereadonly:
			setFormFieldsReadOnly(stamper);
			break;
		case readonlywhensigned:
			// readonlywhensigned locks fields only once the document has been signed.
			if (hasBenSigned) {
				setFormFieldsReadOnly(stamper);
			}
			break;
		default:
			break;
		}
		// Signatursperren entfernen
		removeSignatureLocks(stamper);
	}

	/**
	* <p>Creates blank signature fields for all empty signatures that are not taken from the PDF.</p>
	*
	* @param stamper
	* @param signatureConfigs
	* @param signatures
	* @param putFieldRefsIntoModel
	* @throws DocumentException
	* @throws IOException
	* @throws SignEngineConfigException
	*/
	protected void createEmptySignatureFields(PdfStamper stamper, Collection<SignatureConfig> signatureConfigs, Collection<SignatureData> signatures, boolean putFieldRefsIntoModel) throws DocumentException,
	IOException, SignEngineConfigException {

		// Only empty signatures are handled, and among them those whose config is missing or not
		// marked as coming from the PDF.
		for (SignatureData signature : signatures) {

			SignatureConfig findConfigForSignature = findConfigForSignature(signatureConfigs, signature);

			if (signature.isEmpty() && (findConfigForSignature == null || !findConfigForSignature.isFromPDF())) {
				PdfFormField sig = PdfFormField.createSignature(stamper.getWriter());

				// A missing position on the signature is copied from its config and stored back on
				// the signature.
				if (signature.getPosition() == null) {
					signature.setPosition(findConfigForSignature.getPosition());
				}

				PagePosition position = signature.getPosition() != null ? signature.getPosition() : findConfigForSignature
				!= null ? findConfigForSignature.getPosition() : null;
				int page = position.getPage().intValue() + 1;
				// normalize orders the corners so width and height are positive for the
				// appearance.
				Rectangle pagerect = getPagePositionConverter().toiTextPageRect(position, stamper.getReader(), page);
				pagerect.normalize();

				if (position.getPage() == null) {
					throw new SignEngineConfigException("Page invalid! singid:" + signature.getId());
				}

				// The appearance is an empty box of the field's size.
				PdfAppearance appearance = PdfAppearance.createAppearance(stamper
					.getWriter(), pagerect.getWidth(), pagerect.getHeight());
				sig.setAppearance(PdfAnnotation.APPEARANCE_NORMAL, appearance);
				sig.setWidget(pagerect, null);
				sig.setFlags(PdfAnnotation.FLAGS_PRINT);

				// Required only when getRequired is Boolean.TRUE; null counts as not required.
				if (BooleanUtils.isTrue(signature.getRequired())) {
					sig.setFieldFlags(PdfFormField.FF_REQUIRED);
				}

				// Default appearance: Helvetica at size 0, which means automatic size, with black
				// fill.
				sig.put(PdfName.DA, new PdfString("/Helv 0 Tf 0 g"));
				sig.setFieldName(signature.getId());
				sig.setPage(page);

				// Storing the id as fieldref lets a later signing pass find this field through the
				// fieldref branch of stampSignatureInternal.
				if (putFieldRefsIntoModel) {
					signature.getPosition().setFieldref(signature.getId());
				}
				stamper.addAnnotation(sig, page);
			}
		}
	}

	/**
	* Signatursperren entfernen
	*
	* @param stamper
	*/
	@SuppressWarnings("unchecked")
	protected void removeSignatureLocks(PdfStamper stamper) {
		Log.jlog.debug("removing signature locks...");
		AcroFields acroFields = stamper.getAcroFields();
		// Only blank signature fields are handled. Without their Lock entry, signing them later no
		// longer locks the fields that entry listed.
		ArrayList fields = acroFields.getBlankSignatureNames();

		for (Object fieldname : fields) {
			AcroFields.Item item = acroFields.getFieldItem(fieldname.toString());
			// Every widget dictionary of the field is checked.
			for (int i = 0; i < item.size(); i++) {
				PdfDictionary signdict = item.getValue(i);
				PdfObject lock = signdict.get(PdfName.LOCK);
				if (lock != null) {
					signdict.remove(PdfName.LOCK);
					Log.jlog.debug("removed Lock from field " + fieldname.toString());
				}
			}
		}
	}

	/**
	 * Sets the read-only flag on every field of the four fillable types; signature fields and
	 * other types keep their flags.
	 */
	@SuppressWarnings("unchecked")
	protected void setFormFieldsReadOnly(final PdfStamper stamper) {
		Log.jlog.debug("flattening form field...");
		AcroFields acroFields = stamper.getAcroFields();
		Collection fields = acroFields.getFields().keySet();
		for (Object field : fields) {
			singleFieldReadonly(acroFields, field);
		}
	}

	protected void singleFieldReadonly(final AcroFields acroFields, Object field) {
		String fieldname = field.toString();
		int fieldtype = acroFields.getFieldType(fieldname);
		switch (fieldtype) {
		case AcroFields.FIELD_TYPE_CHECKBOX:
		case AcroFields.FIELD_TYPE_COMBO:
		case AcroFields.FIELD_TYPE_RADIOBUTTON:
		case AcroFields.FIELD_TYPE_TEXT:
			// "setfflags" adds the flag to the existing field flags rather than replacing them.
			acroFields.setFieldProperty(fieldname, "setfflags", PdfFormField.FF_READ_ONLY, null);
			break;
		default:
			break;
		}
	}

	/**
	* Friert alle Formularfelder außer den Signaturfeldern ein
	*
	* @param stamper
	*/
	protected void flattenFormFieldsExceptSignatures(final PdfStamper stamper) {
		Log.jlog.debug("flattening form field...");
		AcroFields acroFields = stamper.getAcroFields();
		Collection<String> fields = acroFields.getFields().keySet();
		// Each fillable field is registered for partial flattening; signature fields are never
		// registered, so they stay when the stamper closes.
		for (String field : fields) {
			partialFlatten(stamper, acroFields, field);
		}
	}

	private void partialFlatten(final PdfStamper stamper, final AcroFields acroFields, String fieldName) {
		String fieldname = fieldName.toString();
		int fieldtype = acroFields.getFieldType(fieldName);
		switch (fieldtype) {
		case AcroFields.FIELD_TYPE_CHECKBOX:
		case AcroFields.FIELD_TYPE_COMBO:
		case AcroFields.FIELD_TYPE_RADIOBUTTON:
		case AcroFields.FIELD_TYPE_TEXT:
			stamper.partialFormFlattening(acroFields.getTranslatedFieldName(fieldname));
			// Together with the partial list, this limits flattening to the registered fields when
			// the stamper closes; setting it once per field has the same effect as setting it
			// once.
			stamper.setFormFlattening(true);
			break;
		default:
			break;
		}
	}

	/**
	* Metadaten aus Metadatenobjekt holen
	*
	* @param sign
	* @param cfg
	* @return
	*/
	protected byte[] createSignatureMetaData(SignatureData sign, SignatureConfig cfg) throws IOException {
		// Signature and config are wrapped in one object, so the encoder serialises both into the
		// bytes embedded as bPRO_sigBioData fragments.
		SignatureMetaData data = new SignatureMetaData();
		data.setData(sign);
		data.setConfig(cfg);
		return encoder.encode(data);
	}

	/**
	* Attachment hinzufügen
	*
	* @param writer
	* @param data
	* @param name
	* @throws IOException
	*/
	protected void addAttachment(PdfWriter writer, byte[] data, String name) throws IOException {
		// Embeds the bytes as an XML file attachment whose name includes the given name.
		PdfFileSpecification fs = PdfFileSpecification.fileEmbedded(writer, null, "inSign Signaturdaten " + name + ".xml", data);
		writer.addFileAttachment("Erweiterte InSign Signaturdaten", fs);
	}

	@Override
	public String getName() {
		// Engine identifier returned to callers.
		return "SignEngineBIPRO262";
	}

	@Override
	public void getProcessedDocument(WaterMarkConfig watermarkConfig, ISignEngineConfig engineCfg, Document doc, String tan, OutputStream outputstream, boolean embedBioData, boolean formonly,
	boolean showHiddenSignatures, Set<String> roles) throws SignEngineException {
		try {
			// hol ein komplett unsigniertes pdf mit allen unbedingt notwendigen infos
			if (doc.isReadonly()) {
				// Read-only documents are copied unchanged from storage while holding the
				// document's monitor.
				synchronized (doc) {
					IOUtils.copy(doc.getDocumentStorage().createInputStream(), outputstream);
				}
			} else if (false == doc.hasSignedDocument()) {
				// With no cached signed result, the whole pipeline runs from the original
				// document, without writing field refs into the model.
				signPdf(watermarkConfig, engineCfg, outputstream, tan, embedBioData, doc, formonly, showHiddenSignatures, false);
			} else {
				// Otherwise the cached results from addSignature are returned: either with
				// biometric data, or without it and optionally filtered by role.
				if (embedBioData) {
					IOUtils.write(doc.getSignedDocument(), outputstream);
				} else {
					if (roles != null) {
						IOUtils.write(removenotinRoleSignatures(roles, doc.getSignedDocumentWithoutBioData()), outputstream);
					} else {
						IOUtils.write(doc.getSignedDocumentWithoutBioData(), outputstream);
					}

				}
			}
		} catch (Exception e) {
			// An empty exception message is replaced by the exception's simple class name.
			throw new SignEngineException("Fehler beim PDF-Signieren: " + (StringUtils.isEmpty(e.getLocalizedMessage()) ? e.getClass().getSimpleName() : e.getLocalizedMessage()), e);
		}
	}

	/**
	* Ersetzt alle Signaturzeichnungen, die nicht einer bestimmten Rolle gehören mit einer
	* transparent gif.
	*
	* @param roles
	* @param bs
	* @return
	* @throws IOException
	* @throws DocumentException
	*/
	@SuppressWarnings("unchecked")
	protected byte[] removenotinRoleSignatures(Set<String> roles, byte[] bs) throws IOException, DocumentException {
		// Replacement image bytes for drawings of roles that were not requested.
		byte[] emptygif = Base64.decode("R0lGODlhAQABAIABAP///wAAACH5BAEKAAEALAAAAAABAAEAAAICTAEAOw==");

		@SuppressWarnings("resource")
		PdfReader reader = new PdfReader(bs);

		ByteArrayOutputStream returnstream = new ByteArrayOutputStream();
		PdfStamper stamper = new PdfStamper(reader, returnstream);

		// Pages are read one-based through i+1; only XObject streams carrying an INSI_Meta
		// dictionary are considered.
		for (int i = 0; i < stamper.getReader().getNumberOfPages(); i++) {
			PdfDictionary page = reader.getPageN(i + 1);
			PdfDictionary resources = page.getAsDict(PdfName.RESOURCES);
			PdfDictionary xobjects = resources.getAsDict(PdfName.XOBJECT);

			if (xobjects != null) {
				for (PdfName name : (Collection<PdfName>) xobjects.getKeys()) {
					PdfObject xobj = xobjects.getDirectObject(name);
					if (xobj != null && xobj.isStream()) {
						PdfObject meta = ((PRStream) xobj).getDirectObject(new PdfName("INSI_Meta"));
						if (meta != null && meta.isDictionary()) {
							PdfObject role = ((PdfDictionary) meta).getDirectObject(new PdfName("INSI_Role"));
							boolean removerole = true;
							// A role matches when a requested role equals the role object's string
							// form.
							for (String inputrole : roles) {
								if (inputrole.equals(role.toString())) {
									removerole = false;
									Log.jlog.debug("Signatureen von Rolle: " + role.toString() + " bleiben erhalten.");
									break;
								}
							}

							if (removerole) {
								Log.jlog.debug("Signaturen von Rolle: " + role.toString() + " werden entfernt.");
								PdfDictionary resforName = ((PRStream) xobj).getAsDict(PdfName.RESOURCES);
								PdfDictionary xobjectsforName = resforName.getAsDict(PdfName.XOBJECT);
								for (PdfName subImageName : (Collection<PdfName>) xobjectsforName.getKeys()) {
									PdfObject imgobj = xobjectsforName.get(subImageName);
									// Each indirectly referenced image inside the matched XObject
									// is killed and rewritten under the same reference with the
									// replacement image, so every use of that reference shows the
									// replacement.
									if (imgobj.isIndirect()) {
										PdfReader.killIndirect(imgobj);
										stamper.getWriter().addDirectImageSimple(Image.getInstance(emptygif),
											(PRIndirectReference) imgobj);
									}
								}
							}
						}
					}
				}
			}
		}

		stamper.close();
		return returnstream.toByteArray();
	}

	@Override
	@SuppressWarnings("resource")
	public void addSignature(WaterMarkConfig watermarkConfig, ISignEngineConfig engineCfg, final Document doc, final SignatureData data, final String tan,
	boolean showHiddenSignatures, boolean putFieldRefsIntoModel) throws SignEngineException {
		try {

			// Two outputs are kept in parallel, one with biometric data and one without; both are
			// cached on the document for getProcessedDocument.
			int count = 0;
			int version = 0;
			ByteArrayOutputStream destBio = new ByteArrayOutputStream();
			ByteArrayOutputStream destNo = new ByteArrayOutputStream();
			InputStream sourceBio;
			InputStream sourceNo;

			// Later signatures build on the cached results; the first one starts from the original
			// document.
			if (doc.hasSignedDocument()) {
				sourceBio = new ByteArrayInputStream(doc.getSignedDocument());
				sourceNo = new ByteArrayInputStream(doc.getSignedDocumentWithoutBioData());
			} else {
				sourceBio = doc.createInputStream();
				sourceNo = doc.createInputStream();

				// Annotation stamping runs once for each output; the output without biometric data
				// may use flat mode.
				if (false == doc.isHasSignedSignatureFields()) {
					count = stampTANAndAnnotations(watermarkConfig, engineCfg, tan, sourceBio, destBio, count, version,
						doc, false, putFieldRefsIntoModel, true);

					stampTANAndAnnotations(watermarkConfig, engineCfg, tan, sourceNo, destNo, 0, version,
						doc, false, putFieldRefsIntoModel, false);

					destNo.close();
					destBio.close();
					sourceNo = new ByteArrayInputStream(destNo.toByteArray());
					sourceBio = new ByteArrayInputStream(destBio.toByteArray());
					destBio = new ByteArrayOutputStream();
					destNo = new ByteArrayOutputStream();
				}
			}

			SignatureConfig cfg = findConfigForSignature(doc.getSignatureConfigMap(), data);
			// count becomes the number of signatures in the map and serves as the step number for
			// both passes.
			count += doc.getSignatureMap().size();
			stampSignature(engineCfg, doc.getDisplaynameNullAsEmpty(), cfg, doc.getOwnerPasswordForReading(), tan, sourceBio, count, false, version, destBio, data, true, showHiddenSignatures);
			// This pass passes embedBioData false, so with noBioDataType "flat" it stamps only the
			// image.
			stampSignature(engineCfg, doc.getDisplaynameNullAsEmpty(), cfg, doc.getOwnerPasswordForReading(), tan, sourceNo, count, false, version, destNo, data, false, showHiddenSignatures);
			destBio.close();
			destNo.close();
			doc.setSignedDocument(destBio.toByteArray());
			doc.setSignedDocumentWithoutBioData(destNo.toByteArray());

		} catch (Exception e) {
			throw new SignEngineException("Fehler beim PDF-Signieren: " + e.getLocalizedMessage(), e);
		}
	}

	@Override
	public void stampWatermarks(WaterMarkConfig watermarkConfig, String transaktionsnummer, Document document,
	ISignEngineConfig signEngineConfig, OutputStream out) throws IOException, DocumentStoreException, DocumentException {

		// A single pass writes watermarks, and optionally removes scripts, into out. The append
		// flag follows stampTANAndAnnotations but without the formonly and flat conditions.
		PdfStamper stamper = iTextFactory.createStamper(0, 0, out, document.createInputStream(), document.getDisplaynameNullAsEmpty(), transaktionsnummer, document.getOwnerPasswordForReading(),
			signEngineConfig.getFormflattening() != FormFlatteningMode.flatten && document.isCanWriteInAppendMode());

		getWatermarkStamper().stampWatermarks(stamper, watermarkConfig, transaktionsnummer, document.getId());

		if (signEngineConfig.isRemoveScripts()) {
			getJavaScriptRemover().removeJavaScripts(stamper);
		}
		stamper.close();
	}

	/**
	* Nachdem Aktualisieren der Properties Config neu setzten
	*/
	public void propertiesRealoded() {
		// Reloads the keystore so changed keystore properties take effect; the @Value fields are
		// not reassigned here.
		init();
	}

	// -----------------------------
	// GETTER & SETTER
	//

	public String getSoftwareVersion() {
		return softwareVersion;
	}

	public void setSoftwareVersion(String softwareVersion) {
		this.softwareVersion = softwareVersion;
	}

	public String getSignatureContact() {
		return signatureContact;
	}

	public void setSignatureContact(String signatureContact) {
		this.signatureContact = signatureContact;
	}

	public String getSignatureReason() {
		return signatureReason;
	}

	public void setSignatureReason(String signatureReason) {
		this.signatureReason = signatureReason;
	}

	public String getNoBioDataType() {
		return noBioDataType;
	}

	public void setNoBioDataType(String noBioDataType) {
		this.noBioDataType = noBioDataType;
	}

	public void setCertkeydata(KeyData certkeydata) {
		// The new key is used by every later signature and certification pass.
		this.certkeydata = certkeydata;
	}

	public KeyData getCertkeydata() {
		return certkeydata;
	}

	public void setSignature2Image(Signature2Image signature2Image) {
		this.signature2Image = signature2Image;
	}

	public Signature2Image getSignature2Image() {
		return signature2Image;
	}

	public void setPDFProblemReporter(PDFProblemReporter pDFProblemReporter) {
		this.pDFProblemReporter = pDFProblemReporter;
	}

	public PDFProblemReporter getPDFProblemReporter() {
		return pDFProblemReporter;
	}

	public void setEncoder(SignMetaDataEncoder encoder) {
		this.encoder = encoder;
	}

	public SignMetaDataEncoder getEncoder() {
		return encoder;
	}

	public void setEncryptor(SignMetaDataEncryptorBIPRO262 encryptor) {
		this.encryptor = encryptor;
	}

	public SignMetaDataEncryptorBIPRO262 getEncryptor() {
		return encryptor;
	}

	public void setWatermarkStamper(WatermarkStamper watermarkStamper) {
		this.watermarkStamper = watermarkStamper;
	}

	public WatermarkStamper getWatermarkStamper() {
		return watermarkStamper;
	}

	public void setJavaScriptRemover(JavaScriptRemover javaScriptRemover) {
		this.javaScriptRemover = javaScriptRemover;
	}

	public JavaScriptRemover getJavaScriptRemover() {
		return javaScriptRemover;
	}

	public void setKeyutils(KeystoreUtils keyutils) {
		this.keyutils = keyutils;
	}

	public KeystoreUtils getKeyutils() {
		return keyutils;
	}

	public void setPagePositionConverter(PagePositionConverter pagePositionConverter) {
		this.pagePositionConverter = pagePositionConverter;
	}

	public PagePositionConverter getPagePositionConverter() {
		return pagePositionConverter;
	}

	public void setPdfUtils(PdfUtils pdfUtils) {
		this.pdfUtils = pdfUtils;
	}

	public PdfUtils getPdfUtils() {
		return pdfUtils;
	}

	public void setTsaTimeStamper(TSATimeStamper tsaTimeStamper) {
		this.tsaTimeStamper = tsaTimeStamper;
	}

	public TSATimeStamper getTsaTimeStamper() {
		return tsaTimeStamper;
	}

	public void setColorConverter(ColorConverter colorConverter) {
		this.colorConverter = colorConverter;
	}

	public ColorConverter getColorConverter() {
		return colorConverter;
	}

	public void setMetadataParser(MetadataParser metadataParser) {
		this.metadataParser = metadataParser;
	}

	public MetadataParser getMetadataParser() {
		return metadataParser;
	}

}
