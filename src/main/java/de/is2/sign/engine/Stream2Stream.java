/*
 * Thread that copies everything from an input stream to an output stream until end of input. An
 * interrupted channel ends the copy silently; other failures are logged. Neither stream is closed
 * here.
 */
package de.is2.sign.engine;

import de.is2.sign.service.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.ClosedByInterruptException;

import org.apache.commons.io.IOUtils;

public class Stream2Stream extends Thread {

	private final OutputStream outstream;
	private final InputStream instream;

	public Stream2Stream(OutputStream outstream, InputStream instream) {
		this.outstream = outstream;
		this.instream = instream;
	}

	@Override
	public void run() {
		setName("streamhandler");

		try {
			IOUtils.copy(instream, outstream);
		} catch (ClosedByInterruptException e) {

		} catch (Exception e) {
			Log.jlog.error("GS error handling stream:", e);
		}

	}

}
