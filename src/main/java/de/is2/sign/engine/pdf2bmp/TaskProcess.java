/*
 * Lombok-generated holder pairing an external Process with in-use and thumbnail-mode flags.
 */
package de.is2.sign.engine.pdf2bmp;

import lombok.Data;

@Data
public class TaskProcess {
	private Process  process = null;
	private boolean  inUse   = false;
	private boolean  thumbmode = false;
}
