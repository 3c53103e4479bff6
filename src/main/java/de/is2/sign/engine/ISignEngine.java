package de.is2.sign.engine;

import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfStamper;

import de.is2.sign.model.signature.SignatureData;
import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.FormFlatteningMode;
import de.is2.sign.service.model.ISignEngineConfig;
import de.is2.sign.service.model.WaterMarkConfig;
import de.is2.sign.service.model.exceptions.DocumentStoreException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Set;

/**
 * Engine that renders, watermarks, stamps and signs PDF documents. getName identifies the
 * implementation.
 */
public interface ISignEngine
{
    public String getName();
    
    /**
     * Renders the PDF and sets watermark, images.
     * 
     * @param config
     * @param engineConfig
     * @param document
     * @param ownerPassword
     * @param os
     * @param stripformfields
     * @param signer
     * @param stamp
     * @param fieldnames
     * @throws SignEngineException
     */
    public void getProcessedDocument(WaterMarkConfig config, ISignEngineConfig engineConfig,
                    Document document, String ownerPassword, OutputStream os, boolean stripformfields,
                    boolean signer, boolean stamp, Set<String> fieldnames) throws SignEngineException;

    /**
     * Adds one signature to the pdf.
     * 
     * Render the PDF and add signature, timestamp,
     * 
     * @param config
     * @param engineConfig
     * @param document
     * @param signatureData
     * @param reason
     * @param stampEntireRevision
     * @param removeAllFormfields
     * @throws SignEngineException
     */
    public void addSignature(WaterMarkConfig config, ISignEngineConfig engineConfig, Document document,
                    SignatureData signatureData, String reason, boolean stampEntireRevision, boolean removeAllFormfields)
                    throws SignEngineException;

    /**
     * Writes the document's annotations through the given stamper, applying the given flattening
     * mode. The caller owns the stamper and closes it.
     */
    void stampAnnotations(Document document, PdfStamper stamper, FormFlatteningMode flatteningMode,
                    boolean stampEntireRevision) throws DocumentException, IOException, SignEngineConfigException;

    /**
     * Writes the watermarked document to os. Storage and PDF errors are thrown directly rather
     * than wrapped in SignEngineException.
     */
    void stampWatermarks(WaterMarkConfig config, String metaOrganisation, Document document, ISignEngineConfig iSignEngineConfig,
                    OutputStream os) throws IOException, DocumentStoreException, DocumentException;

}
