package de.is2.sign.engine.watermark;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Image;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component // spring component
@Scope("singleton")
// nur eine Bean-Instanz im Container
public class WatermarkImageCache {
	
	/**
	 * Cached under "watermarkimages" with the URL string as key, so each address is loaded once
	 * and the same Image is then reused. Only calls through the Spring proxy hit the cache.
	 */
	@Cacheable("watermarkimages")
	public Image getImageFromURL(String url) throws BadElementException, MalformedURLException, IOException {
		return Image.getInstance(new URL(url));
	}

}
