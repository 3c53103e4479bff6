/*
 * Callback given a PdfDictionary, PdfName key and path string, plus a finished flag.
 */
package de.is2.sign.engine;

import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;

public interface TraversePDFCallBack {

	boolean finished();
	
	public void call(PdfDictionary sig, PdfName key, String path);
	
}
