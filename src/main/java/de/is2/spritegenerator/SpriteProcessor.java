/*
 * Returns image bytes unchanged; SpriteGenerator runs each sprite through modify before decoding.
 */
package de.is2.spritegenerator;

import java.io.IOException;

import org.springframework.stereotype.Component;

@Component
public class SpriteProcessor {


	public byte[] modify(byte[] img, String name) throws IOException {
		return img;
	}

	

}
