/*
 * Builds parts of a PDF for signing on a caller-supplied PdfWriter: document info and XMP
 * metadata, a signature form field with BiPRO keys and optional signer data, and PDF/A-1b
 * conformance with an sRGB output intent. The singleton bean keeps no state, and each method works
 * only on the writer and document it is given. createPDFA1B opens the document itself, because the
 * conformance level must be set before opening.
 */
package de.is2.sign.engine.bipro;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfAnnotation;
import com.lowagie.text.pdf.PdfAppearance;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfBoolean;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfFormField;
import com.lowagie.text.pdf.PdfICCBased;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfNumber;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.color.ICC_Profile;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_SINGLETON)
public class BiPRO262DocumentCreator {

	/**
	 * Fills the Info dictionary with fixed strings first, because createXmpMetadata builds the XMP
	 * packet from the Info entries present when it is called.
	 */
	public void createBiPROMetadata(PdfWriter writer) {
		// etwas reichhaltigere Meta-Daten hinzufügen
		writer.getInfo().put(PdfName.PRODUCER, new PdfString("Beispiel GmbH"));
		writer.getInfo().put(PdfName.TITLE,
				new PdfString("Versicherungsvertrag"));
		writer.getInfo().put(PdfName.AUTHOR,
				new PdfString("Eine Versicherungsgesellschaft"));
		writer.getInfo().put(PdfName.SUBJECT,
				new PdfString("Versicherungsvertrag"));
		writer.getInfo().put(PdfName.CREATOR,
				new PdfString("Tarifierungssoftware Version 1.2.3"));
		writer.createXmpMetadata();
	}

	/**
	 * Adds an unsigned signature field on page 1 at rect, with tu as its TU text and an empty
	 * appearance sized to rect, so viewers have a normal appearance to show before anything is
	 * signed.
	 */
	public void createBioProSignatureField(PdfWriter writer, String tu, Rectangle rect,
			String fieldname, BiPRO262Extension ext) {
		PdfFormField sig = PdfFormField.createSignature(writer);
		sig.setWidget(rect, null);
		sig.setFlags(PdfAnnotation.FLAGS_PRINT);
		// Default appearance: Helvetica at size 0, which means auto-size, with black fill.
		sig.put(PdfName.DA, new PdfString("/Helv 0 Tf 0 g"));
		/*
		 * leere Appearance in Feldgröße
		 */
		PdfAppearance app = PdfAppearance.createAppearance(writer,
				rect.getWidth(), rect.getHeight());
		sig.setAppearance(PdfName.N, app);
		sig.setFieldName(fieldname);
		sig.setPage(1);
		sig.put(PdfName.TU, new PdfString(tu));
		// The Ff value 6 is 2 (Required) plus 4 (NoExport).
		sig.put(PdfName.FF, new PdfNumber(6));
		sig.put(new PdfName(BiPRO262Const.SHOW_SIG_SUB_TEXT), new PdfBoolean(true));
		sig.put(new PdfName(BiPRO262Const.SHOW_SIG_SUB_DATE), new PdfBoolean(true));
		sig.put(new PdfName(BiPRO262Const.SHOW_SIG_SUB_LOCATION),
				new PdfBoolean(true));
		sig.put(new PdfName(BiPRO262Const.SIG_VERSION), new PdfString("2.1.2"));

		
		// With ext null, the field carries only the fixed keys above.
		if(ext != null) {
			// Each text value is written only if it is non-null and not blank after trimming, but
			// the untrimmed string is stored, so " Max " keeps its spaces.
			if (ext.getVorname() != null && !ext.getVorname().trim().isEmpty()) {
				sig.put(new PdfName(BiPRO262Const.Vorname), new PdfString(ext.getVorname()));
			}
			if (ext.getNachname() != null && !ext.getNachname().trim().isEmpty()) {
				sig.put(new PdfName(BiPRO262Const.Nachname), new PdfString(ext.getNachname()));
			}
			if (ext.getGeburtsdatum() != null && !ext.getGeburtsdatum().trim().isEmpty()) {
				sig.put(new PdfName(BiPRO262Const.Geburtsdatum), new PdfString(ext.getGeburtsdatum()));
			}
			if (ext.getAdresse() != null && !ext.getAdresse().trim().isEmpty()) {
				sig.put(new PdfName(BiPRO262Const.Adresse), new PdfString(ext.getAdresse()));
			}
			if (ext.getTelefonFestnetz() != null && !ext.getTelefonFestnetz().trim().isEmpty()) {
				sig.put(new PdfName(BiPRO262Const.TelefonFestnetz), new PdfString(ext.getTelefonFestnetz()));
			}
			if (ext.getTelefonMobil() != null && !ext.getTelefonMobil().trim().isEmpty()) {
				sig.put(new PdfName(BiPRO262Const.TelefonMobil), new PdfString(ext.getTelefonMobil()));
			}	
			if (ext.getAnrede() != null && !ext.getAnrede().trim().isEmpty()) {
				sig.put(new PdfName(BiPRO262Const.Anrede), new PdfString(ext.getAnrede()));
			}		
			if (ext.getGeschlecht() != null && !ext.getGeschlecht().trim().isEmpty()) {
				sig.put(new PdfName(BiPRO262Const.Geschlecht), new PdfString(ext.getGeschlecht()));
			}
			if (ext.getEmail() != null && !ext.getEmail().trim().isEmpty()) {
				sig.put(new PdfName(BiPRO262Const.Email), new PdfString(ext.getEmail()));
			}
			// Order is checked only for null, so 0 or a negative value is still written.
			if (ext.getOrder() != null) {
				sig.put(new PdfName(BiPRO262Const.Order), new PdfNumber(ext.getOrder()));
			}	
		}
		// The field reaches the document only through this call, so a field built without it is
		// lost.
		writer.addAnnotation(sig);
	}

	/**
	 * Sets PDF/A-1b conformance before doc.open(), because the writer rejects a conformance change
	 * once the document is open.
	 */
	public void createPDFA1B(Document doc, PdfWriter writer) throws IOException,
			FileNotFoundException, DocumentException {
		// PDF/A-1b Konformität erzeugen
		writer.setPDFXConformance(PdfWriter.PDFA1B);
		doc.open();
		// OutputIntent aufbauen
		PdfDictionary outi = new PdfDictionary(PdfName.OUTPUTINTENT);
		outi.put(PdfName.OUTPUTCONDITIONIDENTIFIER, new PdfString(
				"sRGB IEC61966-2.1"));
		outi.put(PdfName.INFO, new PdfString("sRGB IEC61966-2.1"));
		outi.put(PdfName.S, PdfName.GTS_PDFA1);
		// The profile path is relative and resolves against the working directory; a missing file
		// raises FileNotFoundException before the catalog gets an output intent.
		ICC_Profile icc = ICC_Profile
				.getInstance(new FileInputStream("src/test/resources/srgb.profile"));
		PdfICCBased ib = new PdfICCBased(icc);
		// Alternate aus dem Stream entfernen
		ib.remove(PdfName.ALTERNATE);
		// The profile stream is written to the body so the output intent can point to it by
		// indirect reference.
		outi.put(PdfName.DESTOUTPUTPROFILE, writer.addToBody(ib)
				.getIndirectReference());
		// OutputIntent als Array in den Catalog
		writer.getExtraCatalog().put(PdfName.OUTPUTINTENTS,
				new PdfArray(outi));
		// SignaturesExist | AppendOnly
		writer.setSigFlags(3);
	}
}
