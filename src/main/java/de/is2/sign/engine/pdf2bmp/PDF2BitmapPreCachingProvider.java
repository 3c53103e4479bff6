/*
 * Passes each page-rendering request unchanged to another PDF2BitmapProvider set through
 * setProvider, adding only a log line at construction.
 */
package de.is2.sign.engine.pdf2bmp;

import com.lowagie.text.DocumentException;

import de.is2.sign.engine.RenderParam;
import de.is2.sign.engine.SignEngineException;
import de.is2.sign.service.Log;
import de.is2.sign.service.model.exceptions.DocumentStoreException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This class delegates rendering to the configured PDF2Bitmap provider.
 *
 *
 */
public class PDF2BitmapPreCachingProvider implements PDF2BitmapProvider {

	private PDF2BitmapProvider provider;

	public PDF2BitmapPreCachingProvider() {
		Log.jlog.info("Using " + this.getClass().getName());
	}

	@Override
	public void getPage(final RenderParam param,
			final OutputStream outputStream,
			final String ownerPassword)
				throws InterruptedException,
					IOException,
					DocumentException,
					SignEngineException,
					DocumentStoreException {
		// The provider must be set before the first call, otherwise provider is null and this
		// throws NullPointerException.
		provider.getPage(param, outputStream, ownerPassword);
	}

	public PDF2BitmapProvider getProvider() {
		return provider;
	}

	public void setProvider(final PDF2BitmapProvider provider) {
		this.provider = provider;
	}

}
