/*
 * Produces byte copies of a stored PDF, either with its form fields removed or with their values
 * emptied. removeFormFields returns cached results; when stripping is requested it copies the
 * stored document, removes every field that is not a signature through a stamper, and otherwise
 * returns the stored bytes as they are. emptyFormFields sets every field of the given PDF to an
 * empty string and writes the result to the caller's stream.
 */
package de.is2.sign.engine;

import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.InsignAcroFields;
import com.lowagie.text.pdf.InsignPdfReader;
import com.lowagie.text.pdf.InsignPdfStamper;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import de.is2.sign.service.Log;
import de.is2.sign.service.model.exceptions.DocumentStoreException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import javax.annotation.Resource;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class FormStripper
{
    @Resource
    private ISignEngine signEngine;

    /**
     * The cache key joins the storage checksum with the strip flag, and the owner password is not
     * part of it. A second call for the same document content and flag returns the cached bytes
     * without reading the PDF again.
     */
    @Cacheable(value = "strippedforms", key = "#p0.document.documentStorage.checksum + #p0.stripformfields")
    public byte[] removeFormFields(RenderParam param, String ownerPassword)
                    throws DocumentException, IOException, SignEngineException, DocumentStoreException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (param.isStripformfields())
        {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            // The storage read is done under a lock on the document object, so it does not
            // interleave with other code that locks the same document.
            synchronized (param.getDocument())
            {
                IOUtils.copy(param.getDocument().getDocumentStorage().createInputStream(), buf);
            }

            // The reader parses the in-memory copy, so the storage stream is only needed while
            // copying.
            InsignPdfReader reader = new InsignPdfReader(new ByteArrayInputStream(buf.toByteArray()),
                            StringUtils.isNotEmpty(ownerPassword) ? ownerPassword.getBytes() : null);
            // does it contain form fields?
            if (reader.getAcroFields() != null
                            && (reader.getAcroFields().getFields().size() > 0)
							)
            {
                // reader has still all fields, so we truncate them
            	PdfStamper stamper = new InsignPdfStamper(reader, out);
                InsignAcroFields fields = (InsignAcroFields) stamper.getAcroFields();
                HashMap fieldMap = fields.getFields();
                // The names are copied into a new set first, so removeField can change the
                // underlying map during the loop.
                Iterator<String> fieldnames = new HashSet<String>(fieldMap.keySet()).iterator();
                
                // Signature names come from the reader's own fields, and those fields are left in
                // place so existing signatures survive.
                HashSet<String> signatureName = new HashSet<String>(reader.getAcroFields().getSignatureNames());
                while (fieldnames.hasNext())
                {
                    String fieldname = fieldnames.next();
					if(false == signatureName.contains(fieldname)) {
						// We remove all fields that are not signature fields
						fields.removeField(fieldname);
					} else {
						Log.jlog.debug("Not removing signature field "+fieldname);
					}
                }
                // Closing the stamper writes the modified PDF into the buffer, so it must happen
                // before toByteArray.
                stamper.close();
                out.close();
                return out.toByteArray();
            }
            else
            {
                // A PDF without form fields is returned byte for byte.
                IOUtils.write(buf.toByteArray(), out);
                out.close();
                return out.toByteArray();
            }
        }
        else
        {
            IOUtils.copy(param.getDocument().getDocumentStorage().createInputStream(), out);
            out.close();
            return out.toByteArray();
        }

    }

    /**
     * Returns true when fields existed and were set to "", and false when the input was copied
     * unchanged. In both cases the caller's stream is closed, and no owner password is used.
     */
    public boolean emptyFormFields(InputStream data, OutputStream out) throws DocumentException, IOException
    {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        IOUtils.copy(data, buf);
        
        PdfReader reader = new PdfReader(new ByteArrayInputStream(buf.toByteArray()));
        // does it contain form fields?
        if (reader.getAcroFields() != null && 
        	  	
        	(reader.getAcroFields().getFields().size() > 0)
			)
        {
            PdfStamper stamper = new PdfStamper(reader, out);
            AcroFields fields = stamper.getAcroFields();
            HashMap fieldMap = fields.getFields();
            // As in removeFormFields, iterating over a copy keeps the loop independent of changes
            // made by setField.
            Iterator<String> fieldnames = new HashSet<String>(fieldMap.keySet()).iterator();
            while (fieldnames.hasNext())
            {
                String fieldname = fieldnames.next();
                fields.setField(fieldname, "");
            }
            stamper.close();
            out.close();
            return true;
        }

        IOUtils.write(buf.toByteArray(), out);
        out.close();
        return false;
    }

    public ISignEngine getSignEngine()
    {
        return signEngine;
    }

    public void setSignEngine(ISignEngine signEngine)
    {
        this.signEngine = signEngine;
    }
}
