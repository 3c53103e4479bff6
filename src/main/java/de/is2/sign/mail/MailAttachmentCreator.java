/*
 * Builds the mail attachments for a session's documents, either as one zip archive or as one
 * attachment per processed document. createAttachments narrows the document list through
 * filterDocuments and decides whether biometric data is embedded, then takes the zip path or the
 * per-document path. The zip path gets its password from getZipPassword and its file name from
 * getNameZippedDocs. When an Aushaendigung is supplied, the zip password and a size-and-checksum
 * summary, or the per-document byte sizes, are written into it as a side effect. The document
 * service does the rendering in both paths.
 */
package de.is2.sign.mail;

import de.is2.sign.engine.SignEngineException;
import de.is2.sign.service.InSignDocumentService;
import de.is2.sign.service.InSignMailConfigImmutable;
import de.is2.sign.service.InSignMailService;
import de.is2.sign.service.Log;
import de.is2.sign.service.MailAttachment;
import de.is2.sign.service.model.Aushaendigung;
import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.rest.json.JSONSendDocuments;
import de.is2.sign.util.SHA256Checksum;

import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.stereotype.Component;

@Component
public class MailAttachmentCreator {

    @Autowired
    @Qualifier("inSignDocumentService")
    private InSignDocumentService documentService;

    @Autowired
    private InSignMailService inSignMailService;

    @Autowired
    @Qualifier("inSignMailConfigImmutable")
    private InSignMailConfigImmutable inSignMailConfigImmutable;

    /**
     * Passes a fresh Aushaendigung, so the zip or size details are still filled in but the caller
     * never sees them.
     */
    public ArrayList<MailAttachment> createAttachments(JSONSendDocuments input, Session session) throws Exception {
        return this.createAttachments(input, session, new Aushaendigung());
    }

    public ArrayList<MailAttachment> createAttachments(JSONSendDocuments input, Session session, Aushaendigung aushaendigung) throws Exception {
        ArrayList<MailAttachment> attachments = new ArrayList<MailAttachment>();

        // filter documents (only must-be-read documents if requested)
        List<Document> filteredDocs = new ArrayList<Document>();
        this.filterDocuments(input, session, filteredDocs);

        // The session-level setting wins when present. Only when it is null does the sign engine
        // config decide whether biometric data is embedded.
        boolean isEmbedBioData = session.getSessionConfigMutable().getEmbedBioMetricDataInMailedDocuments()!=null ? session.getSessionConfigMutable().getEmbedBioMetricDataInMailedDocuments().booleanValue() : session.getSignEngineConfig().isEmbedBiometricData();
        try {
            // Zipping needs both the global mail setting and the session's own flag. If either is
            // false, each filtered document becomes a separate attachment.
            if (
                    inSignMailConfigImmutable.isZipattachments() &&
                    session.getSessionConfigMutable().getAnhangVerschluesseln()
            ) { // zipped attachment(s)
                // If the trimmed configured password is empty, an empty string is used, and that
                // empty string is also what gets stored on the Aushaendigung.
                String pwd = this.isEncryptZipFile(inSignMailConfigImmutable) ? this.getZipPassword(inSignMailConfigImmutable, session) : "";

                ZipFile zippedDocs = this.getDocumentService().getDocumentsZipped(
                        session,
                        filteredDocs,
                        isEmbedBioData,
                        pwd,
                        inSignMailConfigImmutable.getZipencmethod(),
                        inSignMailConfigImmutable.isUseDisplayName(),
                        false
                );

                String attachmentName = this.getNameZippedDocs(session);

                if(aushaendigung != null) {
                    aushaendigung.setZipPw(pwd);
                    // The summary combines the attachment name, the zip file's length in bytes and
                    // its SHA-256 checksum, with German labels.
                    aushaendigung.setZipInfo(attachmentName + "(Dateigröße: " + zippedDocs.getFile().length() + " bytes, Prüfsumme: " +
                            SHA256Checksum.getChecksum(new FileInputStream(zippedDocs.getFile().getAbsolutePath())) + ")");
                }

                // The FileSystemResource still points at this file, so it cannot be removed here.
                // Deletion is deferred until the JVM exits.
                zippedDocs.getFile().deleteOnExit();
                MailAttachment attachment = new MailAttachment();
                attachment.setResource(new FileSystemResource(zippedDocs.getFile()));
                attachment.setName(attachmentName);
                attachments.add(attachment);
            } else {
                // create multiple attachments (one per document)
                for (Document doc : filteredDocs) {
                    // Each document is rendered fully into memory. The byte array becomes the
                    // attachment content, and its length is recorded as the size keyed by document
                    // id.
                    ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                    try {
                        this.getDocumentService().writeProcessedDocument(byteOut, session, doc, isEmbedBioData, false);

                        MailAttachment attachment = new MailAttachment();
                        attachment.setResource(new ByteArrayResource(byteOut.toByteArray()));
                        // The attachment name follows the same useDisplayName switch that the zip
                        // path passes to the document service.
                        attachment.setName(this.inSignMailConfigImmutable.isUseDisplayName() ? doc.getDisplayNameWithExtension() : doc.getUploadedFileName());
                        attachments.add(attachment);
                        if (aushaendigung != null) {
                            aushaendigung.getDocSize().put(doc.getId(), byteOut.toByteArray().length);
                        }

                    } finally {
                        if (byteOut != null) {
                            byteOut.close();
                        }
                    }
                }
            }

            return attachments;
        } catch (SignEngineException e) {
            Log.jlog.error("Fehler beim signieren des Dokuments!", e);

            throw new Exception("Fehler beim signieren des Dokuments: " + e.getLocalizedMessage());
        }
    }

    /**
     * Appends to the caller's list instead of returning one. With the must-be-read option set,
     * only documents flagged isMustberead are kept, which can leave the list empty.
     */
    public void filterDocuments(JSONSendDocuments input, Session session, List<Document> filteredDocs) {
        if (input.getSendMustberead()) {
            for (Document doc : session.getDocumentList()) {
                if (doc.isMustberead()) {
                    filteredDocs.add(doc);
                }
            }
        } else {
            filteredDocs.addAll(session.getDocumentList());
        }
    }

    /**
     * Joins the trimmed display name and customer with " - ", then adds the current time as
     * dd.MM.yyyy HH.mm and ".zip". For example, name Offer and customer Client A give "Offer -
     * Client A " followed by the timestamp. With only a customer the name starts "Client A ", and
     * with both empty the fallback "Dokumente " is used.
     */
    public String getNameZippedDocs(Session session) {

        String displayname = session.getDisplayname()!=null ? session.getDisplayname().trim() : "";
        String displaycustomer = session.getDisplaycustomer()!=null ? session.getDisplaycustomer().trim() : "";

        StringBuilder attachmentName = new StringBuilder();
        attachmentName.append(displayname.equals("")      ? "" : displayname+" ");
        attachmentName.append(displaycustomer.equals("")  ? "" : attachmentName.toString().equals("") ? displaycustomer+" " : "- "+displaycustomer+" ");
        attachmentName.append(attachmentName.toString().equals("") ? "Dokumente " : "");


        Date dt = new Date();
        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH.mm");
        attachmentName.append(df.format(dt));

        attachmentName.append(".zip");

        return attachmentName.toString();
    }

    /**
     * The configured password may hold placeholders, which the mail service resolves against the
     * given session, so the resulting zip password can depend on the session.
     */
    public String getZipPassword(InSignMailConfigImmutable config, Session session) {
        return this.getInSignMailService().resolveMailPlaceholders(session, config.getZippassword().trim());
    }

    /**
     * The value is trimmed before its length is checked, so a whitespace-only password counts as
     * no password.
     */
    public boolean isEncryptZipFile(InSignMailConfigImmutable config) {
        return config.getZippassword().trim().length() > 0;
    }

    public void setDocumentService(InSignDocumentService documentService) {
        this.documentService = documentService;
    }

    public InSignDocumentService getDocumentService() {
        return documentService;
    }

    public void setInSignMailService(InSignMailService inSignMailService) {
        this.inSignMailService = inSignMailService;
    }

    public InSignMailService getInSignMailService() {
        return inSignMailService;
    }

    public void setInSignMailConfigImmutable(InSignMailConfigImmutable inSignMailConfigImmutable) {
        this.inSignMailConfigImmutable = inSignMailConfigImmutable;
    }

    public InSignMailConfigImmutable getInSignMailConfigImmutable() {
        return inSignMailConfigImmutable;
    }
}
