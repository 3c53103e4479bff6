package de.is2.sign.utils;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;

import java.awt.Color;
import java.io.IOException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Utilities im umgang mit PDFs.
 */
@Component
@Scope("singleton")
public class  PdfUtils {

	
	/**
	 * Überprüft, ob das Dokument PDF/A-konform ist. Die Überprüfung
	 * findet nur sehr rudimentär über den ersten OutputIntent des Katalogs
	 * statt, dessen Subtyp auf GTS_PDFA1 enden muss.
	 */
	public boolean isPdfA(PdfReader reader) {
		// Only the first OutputIntent is examined, and it is expected to be a dictionary.
		PdfDictionary catalog = reader.getCatalog();
		if (catalog.contains(PdfName.OUTPUTINTENTS)) {
			PdfArray outputIntents =
				(PdfArray) catalog.getAsArray(PdfName.OUTPUTINTENTS);
			PdfDictionary outputIntentsDic = (PdfDictionary) outputIntents.getAsDict(0);
			if (outputIntentsDic.contains(PdfName.S)) {
				PdfName S =(PdfName) outputIntentsDic.get(PdfName.S);
				// decodeName resolves #xx escapes. The result still carries the leading slash,
				// hence endsWith rather than equals.
				String pdfType = PdfName.decodeName(S.toString());
				if (pdfType.endsWith("GTS_PDFA1")) {
				    return true;
				}
			}
		}
		return false;
	}

    public boolean isPdfA1(PdfReader reader) {
        //TODO: Richtige Prüfung?
        try {
			// In addition, the XMP metadata must contain the part element with value 1. The
			// attribute form pdfaid:part="1" does not match this text search.
			if(!isPdfA(reader) || reader.getMetadata() == null) {
                return false;
            }
            String metadata = new String(reader.getMetadata());
            return metadata.contains("pdfaid:part>1</pdfaid:part>");
		} catch (IOException e) {
			e.printStackTrace();
		}
        return false;
    }


	/**
	 * Liefert das Basisfont für das übergebene PdfReader-Dokument.
	 * Das zurückgelieferte Font wird je nachdem, ob das Dokument
	 * ein PDF/A-Dokument ist, entsprechend ausgewählt.
	 * 
	 * @param reader Der PdfReader mit dem zu erweiternden Dokument.
	 * @return Das für das Dokument passende Basisfont.
	 * @throws IOException
	 */
	public Font getFont(PdfReader reader, Color color) throws DocumentException, IOException {
		Font font = null;
		// PDF/A requires embedded fonts, so PDF/A documents get embedded FreeSans, while others
		// get non-embedded Helvetica. Both are size 6.
		if(isPdfA(reader)) {
			font = makeFont(color);
		} else {
			font = new Font(makeBaseFont(), 6, Font.NORMAL, color);
		}
		return font;
	}

	/**
	 * Liefert das Basisfont für das übergebene PdfReader-Dokument.
	 * Das zurückgelieferte Font wird je nachdem, ob das Dokument
	 * ein PDF/A-Dokument ist, entsprechend ausgewählt.
	 * 
	 * @param reader Der PdfReader mit dem zu erweiternden Dokument.
	 * @return Das für das Dokument passende Basisfont.
	 * @throws IOException 
	 * @throws DocumentException 
	 */
	public BaseFont getBaseFont(PdfReader reader, Color color) throws DocumentException, IOException {
		return getBaseFont(reader, color, BaseFont.HELVETICA);
	}

	/**
	 * Liefert das Basisfont für das übergebene PdfReader-Dokument.
	 * Das zurückgelieferte Font wird je nachdem, ob das Dokument
	 * ein PDF/A-Dokument ist, entsprechend ausgewählt.
	 * 
	 * @param reader Der PdfReader mit dem zu erweiternden Dokument.
	 * @return Das für das Dokument passende Basisfont.
	 * @throws IOException 
	 * @throws DocumentException 
	 */
	public BaseFont getBaseFont(PdfReader reader, Color color, String fontName) throws DocumentException, IOException {
		BaseFont baseFont = null;
		if(isPdfA(reader)) {
			// For PDF/A, fontName is ignored and FreeSans is always used.
			baseFont = makeFont(color).getBaseFont();
		} else {
			baseFont = makeBaseFont(fontName);
		}
		return baseFont;
	}


	private BaseFont makeBaseFont() throws DocumentException, IOException {
		return makeBaseFont(BaseFont.HELVETICA);
	}

	private BaseFont makeBaseFont(String font) throws DocumentException, IOException {
		// Cp1252 encoding, not embedded.
		return BaseFont.createFont(font, "Cp1252", false);
	}


	private Font makeFont(Color color) {
	    // Registered on every call under the alias "FreeSans", which getFont then looks up. The
	    // true argument requests embedding.
	    FontFactory.register("FreeSans.ttf", "FreeSans");
        return FontFactory.getFont("FreeSans", "Cp1252", true, 6.f, Font.NORMAL, color);
	}

}
