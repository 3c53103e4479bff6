/*
 * Inspects a stored PDF for signature handling: it turns each blank signature field into a
 * SignatureConfig, tells whether signed fields already exist, and grades how far the document can
 * be read or changed. Each reading method opens its own InsignPdfReader from the document's
 * storage, passing the owner password as bytes when one is set. Field entries are read through
 * getBoolSafe, getStringSafe and getNumberSafe, which fall back to a default when an entry is
 * absent or has the wrong type. canReadOrWrite first checks that the document opens and whether it
 * is certified, then runs testStamping in append mode before non-append mode.
 */
package de.is2.sign.engine.bipro;

import com.lowagie.text.DocumentException;
import com.lowagie.text.exceptions.BadPasswordException;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.InsignAcroFields;
import com.lowagie.text.pdf.InsignPdfReader;
import com.lowagie.text.pdf.InsignPdfStamper;
import com.lowagie.text.pdf.PdfBoolean;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfNumber;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfString;

import de.is2.sign.engine.PagePositionConverter;
import de.is2.sign.engine.parser.MetadataParser;
import de.is2.sign.model.signature.SignatureConfig;
import de.is2.sign.service.Log;
import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.exceptions.DocumentStoreException;
import de.is2.sign.service.model.exceptions.SignatureReadException;
import de.is2.sign.utils.FormFieldUtils;
import de.is2.sign.utils.PdfUtils;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class DocumentReaderBIPRO262 {

    @Autowired
    @Qualifier("pagePositionConverter")
    private PagePositionConverter pagePositionConverter;

    @Autowired
    @Qualifier("pdfUtils")
    private PdfUtils pdfUtils;

    @Autowired
    @Qualifier("formFieldUtils")
    private FormFieldUtils fieldUtils;

    @Autowired
    @Qualifier("metadataParser")
    private MetadataParser metadataParser;
    
    /**
     * Pattern applied to the field's TU text by configureRolesForSigField. On a match, group 1 is
     * read as display name and group 2 as technical role, so the pattern needs at least two
     * groups.
     */
    @Value("${unterschriften.rollenbasiert.regex}")
    private String roleBasedRegex;

    public DocumentReaderBIPRO262() {
    }

    /**
     * Retrieves the list of signature configurations of the blank signature
     * fields of the document.
     *
     * @return a list of SignatureConfig objects. An empty list indicates
     * nonexisting blank signature fields.
     * @throws java.io.IOException
     */
    public List<SignatureConfig> findBiPRO262SignatureConfigs(Document doc, boolean showHiddenSignatures, boolean roleBasedActive)
            throws IOException, DocumentStoreException, SignatureReadException {
        // A null or empty owner password becomes null, so the reader opens without one. Otherwise
        // the string is converted with the platform default charset.
        return findBiPRO262SignatureConfigs(doc, StringUtils.isNotEmpty(doc.getOwnerPasswordForReading()) ? doc.getOwnerPasswordForReading().getBytes() : null, showHiddenSignatures, roleBasedActive);
    }

    /**
     * True when the reader reports at least one signed signature field.
     * findBiPRO262SignatureConfigs, by contrast, looks only at blank ones.
     */
    public boolean hasSignedSignatureFields(Document doc) throws IOException, DocumentStoreException {
        InsignPdfReader reader = new InsignPdfReader(doc.getDocumentStorage().createInputStream(), StringUtils.isNotEmpty(doc.getOwnerPasswordForReading()) ? doc.getOwnerPasswordForReading().getBytes() : null);
        InsignAcroFields acroFields = (InsignAcroFields) reader.getAcroFields();
        return acroFields.getSignatureNames().size()>0;
    }
    
    /**
     * Builds one SignatureConfig per blank signature field, in the order the reader lists them.
     * Each config gets BiPRO flags and misc text from the field dictionary, the document-wide
     * SigFlags bits, the field name as both technical id and id, a converted page position, and
     * role data from the TU entry, followed by whatever the metadata parser adds. A field name
     * shared by more than one widget aborts the whole read with a SignatureReadException. No blank
     * fields yields an empty list.
     */
    public List<SignatureConfig> findBiPRO262SignatureConfigs(Document doc, byte[] ownerPassword, boolean showHiddenSignatures, boolean roleBasedActive)
            throws IOException, SignatureReadException, DocumentStoreException {
        ArrayList<SignatureConfig> ret = new ArrayList<SignatureConfig>();
        InsignPdfReader reader = new InsignPdfReader(doc.getDocumentStorage().createInputStream(), ownerPassword);
        InsignAcroFields acroFields = (InsignAcroFields) reader.getAcroFields();
        ArrayList fields = acroFields.getBlankSignatureNames();
        for (Object fieldname : fields) {
            AcroFields.Item item = acroFields.getFieldItem(fieldname.toString());
            if (item.size() > 1) {
                throw new SignatureReadException("Duplicate signaturefield with fieldname " + fieldname.toString(),"upload.error.sigconfigfailed.duplicatesign");
            }
            // After the check above, this is the field's only widget dictionary.
            PdfDictionary signdict = item.getValue(0);
            float[] pos = acroFields.getFieldPositions(fieldname.toString());
            SignatureConfig retelem = new SignatureConfig();
            // Absent or non-string entries leave version and misc null. Absent or non-boolean
            // flags default to false.
            retelem.setVersion(getStringSafe(signdict, "bPRO_sigVersion", null));
            retelem.setShowdate(getBoolSafe(signdict, "bPRO_showSigSubDate", false));
            retelem.setShowlocation(getBoolSafe(signdict, "bPRO_showSigSubLocation", false));
            retelem.setShowtext(getBoolSafe(signdict, "bPRO_showSigSubText", false));
            retelem.setMisc(getStringSafe(signdict, "bPRO_sigMisc", null));

            // SigFlags bit 1: signatures exist, bit 2: append only
            retelem.setSignatureexists((getNumberSafe(reader.getAcroForm(), PdfName.SIGFLAGS, 0) & 1) > 0);
            // Example: SigFlags 3 sets both signatureexists and appendonly, and SigFlags 1 sets
            // only signatureexists. A missing AcroForm or SigFlags entry counts as 0, so both are
            // false.
            retelem.setAppendonly((getNumberSafe(reader.getAcroForm(), PdfName.SIGFLAGS, 0) & 2) > 0);

            retelem.setTechid(fieldname.toString());
            retelem.setId(retelem.getTechid());

            retelem.setPosition(getPagePositionConverter().convertPosition(reader, fieldname.toString(), pos, true));
            // The stored page is one lower than the converter returns, so a converter page 1 is
            // kept as page 0.
            retelem.getPosition().setPage(retelem.getPosition().getPage() - 1);

            // The tooltip (TU) string is the source of role and display name. It is null when
            // absent or not a string.
            String role = getStringSafe(signdict, PdfName.TU, null);

            // No display name is passed, so it comes from the TU text or falls back to the role.
            configureRolesForSigField(roleBasedActive, retelem, role, null);
            
            Log.jlog.debug("new bipro field:" + retelem.getTechid() + "," + (BooleanUtils.isTrue(retelem.getRequired()) ? "" : "optional"));
            // Runs after the values above are set, so it sees them and may change them. It
            // receives widget index 0 and the full AcroFields.
            getMetadataParser().parseMetadata(item, signdict, retelem, 0, reader, fieldname.toString(), acroFields);
            // Checked after metadata parsing, so the hidden state tested includes anything the
            // parser set.
            if (showHiddenSignatures && fieldUtils.isHidden(retelem)) {
                fieldUtils.setVisible(retelem);
            }

            // An explicit bPRO_iS2_Order number overrides the position index. When that entry is
            // absent or not a number, the index already on the config is kept.
            retelem.setPosindex(getNumberSafe(signdict, "bPRO_iS2_Order", retelem.getPosindex()));

            ret.add(retelem);
        }
        return ret;
    }
    
    /**
     * Fills role, display name and quick info of the config. With role-based mode on and a
     * non-null role, the role is matched in full against roleBasedRegex. A non-blank group 2,
     * trimmed, replaces the role, and a non-blank group 1, trimmed, becomes the display name
     * unless the caller supplied one. Example: groups "Customer " and " CUST" give role "CUST" and
     * display name "Customer". Without a match and without a given display name, the whole role
     * string is used.
     */
    public void configureRolesForSigField(boolean roleBasedActive, SignatureConfig signcfgmodel, String role, String displayname){
        if(roleBasedActive && null != role) {

            // The pattern is compiled anew on each call.
            Pattern rolePattern = Pattern.compile(roleBasedRegex);

            Matcher matcher = rolePattern.matcher(role);

            String identifiedDisplayname = role;

            if (matcher.matches()) {
                identifiedDisplayname = matcher.group(1);
                String identifiedTechRole = matcher.group(2);

                if (StringUtils.isNotBlank(identifiedTechRole)) {
                    role = StringUtils.trim(identifiedTechRole);
                }

                if (StringUtils.isBlank(displayname) && StringUtils.isNotBlank(identifiedDisplayname)) {
                    displayname = StringUtils.trim(identifiedDisplayname);
                }
            }

            //fall back to the role when no display name was found
            if (StringUtils.isBlank(displayname)) {
                displayname = role;
            }

            signcfgmodel.setRole(role);
            signcfgmodel.setDisplayname(displayname);
            signcfgmodel.setQuickinfo(displayname);
        }
        else {
            // This branch is reached when role-based mode is off or the role is null. The role is
            // stored unchanged, possibly null, and also serves as display name when none is given.
            if (roleBasedActive && StringUtils.isBlank(role)) {
                Log.jlog.debug("no pdf embedded role found for role based signature.");
            }
            //fall back to the role when no display name is given
            if(StringUtils.isBlank(displayname)) {
                displayname = role;
            }

            signcfgmodel.setRole(role);
            signcfgmodel.setDisplayname(displayname);
            signcfgmodel.setQuickinfo(displayname);
        }
    }

    /**
     * Reads a boolean entry. The name may be a PdfName or any object whose text is used as the
     * key. A missing entry silently returns the default, while a non-boolean entry logs a warning
     * and returns the default.
     */
    public boolean getBoolSafe(PdfDictionary dict, Object name, boolean defaultvalue) {
        PdfObject pdfval = dict.get(name instanceof PdfName ? ((PdfName) name) : new PdfName(name.toString()));
        if (pdfval != null && !(pdfval instanceof PdfBoolean)) {
            Log.jlog.warn("Invalid typed value in pdf attribute " + name + ".");
            return defaultvalue;
        }
        PdfBoolean val = (PdfBoolean) pdfval;
        return val != null ? val.booleanValue() : defaultvalue;
    }

    /**
     * Same lookup rules as getBoolSafe. A PdfString is decoded with toUnicodeString.
     */
    public String getStringSafe(PdfDictionary dict, Object name, String defaultvalue) {
        PdfObject pdfval = dict.get(name instanceof PdfName ? ((PdfName) name) : new PdfName(name.toString()));
        if (pdfval != null && !(pdfval instanceof PdfString)) {
            Log.jlog.warn("Invalid typed value in pdf attribute " + name + ".");
            return defaultvalue;
        }
        PdfString val = (PdfString) pdfval;
        return val != null ? val.toUnicodeString() : defaultvalue;
    }

    /**
     * Same lookup rules, except that a null dictionary is also accepted and returns the default.
     * The number is narrowed with intValue, so a stored 2.7 yields 2.
     */
    public int getNumberSafe(PdfDictionary dict, Object name, int defaultvalue) {
        PdfObject pdfval = null;
        if (dict != null) {
            pdfval = dict.get(name instanceof PdfName ? ((PdfName) name) : new PdfName(name.toString()));
        }
        if (pdfval != null && !(pdfval instanceof PdfNumber)) {
            Log.jlog.warn("Invalid typed value in pdf attribute " + name + ".");
            return defaultvalue;
        }
        PdfNumber val = (PdfNumber) pdfval;
        return val != null ? val.intValue() : defaultvalue;
    }

    /**
     * Grades the document. It returns NONE when it cannot be opened (bad password, I/O or storage
     * failure), and READ when it is certified with no changes allowed. Otherwise it returns WRITE
     * when an append-mode test stamp succeeds, WRITE_NONAPPENDMODE when only a full-rewrite stamp
     * succeeds, and READ if neither does. Other certification levels fall through to the stamping
     * tests.
     */
    public ReadWriteAbility canReadOrWrite(Document doc) {
        PdfReader reader = null;
        try {
            // Here only a null password counts as absent; an empty string is passed as empty
            // bytes.
            reader = new InsignPdfReader(doc.getDocumentStorage().createInputStream(), doc.getOwnerPasswordForReading() == null ? null : doc.getOwnerPasswordForReading().getBytes());
            switch (reader.getCertificationLevel()) {
                case PdfSignatureAppearance.CERTIFIED_NO_CHANGES_ALLOWED:
                    return ReadWriteAbility.READ;
            }
        } catch (BadPasswordException oExp) {
            Log.jlog.debug("Document " + doc.getDisplayname() + " is set to unreadable because reading produced an BadPasswordException.");
            return ReadWriteAbility.NONE;
        } catch (IOException e) {
            Log.jlog.debug("Document " + doc.getDisplayname() + " is set to unreadable because reading produced an IOException.");
            return ReadWriteAbility.NONE;
        } catch (DocumentStoreException e) {
            Log.jlog.debug("Document " + doc.getDisplayname() + " is set to unreadable because reading produced an DocumentStoreException.");
            return ReadWriteAbility.NONE;
        }

        if (testStamping(doc, true)) {
            return ReadWriteAbility.WRITE;
        }
        if (testStamping(doc, false)) {
            return ReadWriteAbility.WRITE_NONAPPENDMODE;
        }
        return ReadWriteAbility.READ;
    }

    /**
     * Tries a throwaway stamp: writes the text "test" onto page 1 into an in-memory buffer, closes
     * the stamper to produce output, then reopens that output with the same password to confirm it
     * parses. It returns true only if all of this completes. The four caught exceptions are logged
     * at debug level and give false; unchecked exceptions propagate.
     */
    protected boolean testStamping(Document doc, boolean appendMode) {
        try {
            PdfReader reader = new InsignPdfReader(doc.getDocumentStorage().createInputStream(), doc.getOwnerPasswordForReading() == null ? null : doc.getOwnerPasswordForReading().getBytes());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Passing '\0' as version keeps the source document's PDF version. appendMode chooses
            // between incremental update and full rewrite.
            PdfStamper stamper = new InsignPdfStamper(reader, out, '\0', appendMode);
            PdfContentByte pdfPageContents = stamper.getOverContent(1);
            pdfPageContents.setRGBColorFill(0, 0, 100);
            BaseFont baseFont = pdfUtils.getBaseFont(reader, Color.black);
            pdfPageContents.beginText();
            pdfPageContents.setFontAndSize(baseFont, 19.2f);
            pdfPageContents.showTextAligned(PdfContentByte.ALIGN_LEFT, "test", 100, 100, 0);
            pdfPageContents.endText();
            stamper.close();
            reader = new InsignPdfReader(out.toByteArray(), doc.getOwnerPasswordForReading() == null ? null : doc.getOwnerPasswordForReading().getBytes());
            return true;
        } catch (BadPasswordException oExp) {
            Log.jlog.debug("testStamping: Document " + doc.getDisplayname() + " could not be stamped with appendMode=" + appendMode + " ==> BadPasswordException");
        } catch (IOException e) {
            Log.jlog.debug("testStamping: Document " + doc.getDisplayname() + " could not be stamped with appendMode=" + appendMode + " ==> IOException");
        } catch (DocumentException e) {
            Log.jlog.debug("testStamping: Document " + doc.getDisplayname() + " could not be stamped with appendMode=" + appendMode + " ==> DocumentException:", e);
        } catch (DocumentStoreException e) {
            Log.jlog.debug("testStamping: Document " + doc.getDisplayname() + " could not be stamped with appendMode=" + appendMode + " ==> DocumentStoreException:", e);
        }
        return false;
    }

    public void setPagePositionConverter(PagePositionConverter pagePositionConverter) {
        this.pagePositionConverter = pagePositionConverter;
    }

    public PagePositionConverter getPagePositionConverter() {
        return pagePositionConverter;
    }

    public void setPdfUtils(PdfUtils pdfUtils) {
        this.pdfUtils = pdfUtils;
    }

    public PdfUtils getPdfUtils() {
        return pdfUtils;
    }

    public void setFieldUtils(FormFieldUtils fieldUtils) {
        this.fieldUtils = fieldUtils;
    }

    public FormFieldUtils getFieldUtils() {
        return fieldUtils;
    }

    public void setMetadataParser(MetadataParser metadataParser) {
        this.metadataParser = metadataParser;
    }

    public MetadataParser getMetadataParser() {
        return metadataParser;
    }
}
