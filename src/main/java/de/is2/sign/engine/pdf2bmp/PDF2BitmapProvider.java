/*
 * Contract for rendering the page described by a RenderParam onto the given output stream, with
 * ownerPassword passed along for opening protected PDFs.
 */
package de.is2.sign.engine.pdf2bmp;

import com.lowagie.text.DocumentException;

import de.is2.sign.engine.RenderParam;
import de.is2.sign.engine.SignEngineException;
import de.is2.sign.service.model.exceptions.DocumentStoreException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Interface to implement by implementations of PDF2Bitmap.
 *
 *
 */
public interface PDF2BitmapProvider {

	void getPage(RenderParam param, OutputStream outputStream, String ownerPassword)
			throws InterruptedException, IOException, DocumentException,
			SignEngineException, DocumentStoreException;
}
