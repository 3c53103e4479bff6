/*
 * Replaces sending with saving. doSend never calls the superclass, so no mail leaves the
 * application. Instead, each message's attachment and inline parts are written as files into one
 * local folder that is shared by all instances.
 */
package org.springframework.mail.javamail;

import de.is2.sign.service.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;

import org.apache.commons.io.IOUtils;
import org.springframework.mail.MailException;

public class JavaMailSenderSaveToLocalFilesystemImpl extends JavaMailSenderImpl {

    /**
     * The folder is created with its parents on the first save if it is missing.
     */
    private static File outputRoot = new File("c://output_emails");

	@Override
	protected void doSend(MimeMessage[] mimeMessages, Object[] originalMessages) throws MailException {

        for (MimeMessage msg : mimeMessages) {
            try {
                // Non-multipart content throws ClassCastException, which is caught and logged
                // below, and processing then moves on to the next message.
                Multipart multipart = (Multipart) msg.getContent();
                int n = multipart.getCount();
                for (int i = 0; i < n; i++) {
                    Part part = multipart.getBodyPart(i);
                    String disposition = part.getDisposition();
                    // Parts with no disposition, such as plain body text, are not saved.
                    if (disposition != null) { 
                        if (disposition.equals(Part.ATTACHMENT) || (disposition.equals(Part.INLINE))) {
                        	// The file takes the part's own file name, so a later part with the
                        	// same name overwrites the earlier file.
                        	saveFile(part.getFileName(), part.getInputStream());
                        }
                    }
                }
            } catch (Exception e) {
            	Log.jlog.error(e);
            } 
		}
    	// This is logged once per doSend call, after all messages, whatever their outcome.
    	Log.jlog.warn("JavaMailSender wurde auf JavaMailSenderDoNothingImpl gesetzt. Es werden keine Mails verschickt!");
	}

	
	private void saveFile(String fileName, InputStream inputStream) throws FileNotFoundException, IOException {
    	if(!outputRoot.exists() && !outputRoot.isDirectory()){
    		outputRoot.mkdirs();
    	}
    	IOUtils.copy(inputStream, new FileOutputStream(new File(outputRoot, fileName)));
	}
}
