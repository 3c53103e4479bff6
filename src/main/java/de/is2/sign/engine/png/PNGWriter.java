/*
 * Picks a PNG pixel format from how colourful a rendered page is. Each row is scanned, and the
 * spread between the strongest and weakest channel of every pixel is summed. The mean of these
 * spreads decides between grey, a palette and the original type before ImageIO writes the image.
 */
package de.is2.sign.engine.png;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Writes rendered pages as PNG. A page without any colour is written as 8 bit grey, a coloured
 * thumbnail with a 256 colour palette; both keep the files small.
 */
@Component
@Scope("singleton")
public class PNGWriter {

	/**
	 * Writes the image as PNG to out.
	 *
	 * @param image
	 *            the rendered page
	 * @param out
	 *            the destination, left open
	 * @param thumbnail
	 *            true for a thumbnail
	 * @return the colourfulness of the image: the mean difference between the strongest and the
	 *         weakest colour channel over all pixels, from 0 (grey only) to 1
	 * @throws IOException
	 *             if writing fails
	 */
	public float writePNG(final BufferedImage image, final OutputStream out, final boolean thumbnail) throws IOException {
		final int width = image.getWidth();
		final int height = image.getHeight();
		// One reused row buffer, filled once per row instead of calling getRGB per pixel.
		final int[] row = new int[width];
		long chroma = 0;
		for (int y = 0; y < height; y++) {
			image.getRGB(0, y, width, 1, row, 0, width);
			for (int rgb : row) {
				int r = (rgb >> 16) & 0xff;
				int g = (rgb >> 8) & 0xff;
				int b = rgb & 0xff;
				// Example: pixel (200,100,50) adds 150, and a grey pixel adds 0; alpha is ignored.
				chroma += Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b));
			}
		}
		// Example: two pixels with spreads 255 and 0 give 255 / (255 * 2) = 0.5. An empty image
		// gives 0 and is therefore written as grey.
		final float colourfulness = width * height > 0 ? chroma / (255f * width * height) : 0f;

		BufferedImage toWrite = image;
		// Only a sum of exactly zero leads to grey, so a single coloured pixel keeps colour; a
		// coloured full page is written in its own type.
		if (colourfulness == 0f) {
			toWrite = convert(image, BufferedImage.TYPE_BYTE_GRAY);
		} else if (thumbnail) {
			toWrite = convert(image, BufferedImage.TYPE_BYTE_INDEXED);
		}
		// ImageIO.write returns false when no writer fits the image type, so that case becomes an
		// IOException.
		if (!ImageIO.write(toWrite, "png", out)) {
			throw new IOException("No PNG writer for image type " + toWrite.getType());
		}
		return colourfulness;
	}

	private BufferedImage convert(final BufferedImage image, final int type) {
		BufferedImage converted = new BufferedImage(image.getWidth(), image.getHeight(), type);
		Graphics2D g = converted.createGraphics();
		// Drawing converts the pixels to the target type; for TYPE_BYTE_INDEXED, colours are
		// mapped to the default 256 colour palette.
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return converted;
	}
}
