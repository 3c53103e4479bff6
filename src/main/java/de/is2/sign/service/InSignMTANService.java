/*
 * Handles the two-step mobile TAN signing flow over HTTP. sendmtan picks a recipient number,
 * stores a fresh MTAN tied to the session, document and signature field, and texts its code.
 * signwithmtan later looks the code up, checks it against the session, document and field, removes
 * it from the store and, if the field has no signature yet, builds one whose image is a rendered
 * text bitmap. createMTANBitmap draws that image with the shared date format set up by
 * initDateFormat, which runs after injection and again on property reload. Both endpoints first
 * require MTAN to be enabled for the session.
 */
package de.is2.sign.service;

import de.is2.properties.internal.PropertyReloadingWatcher;
import de.is2.sign.callback.SignatureCreatedCallback;
import de.is2.sign.engine.DocumentParser;
import de.is2.sign.engine.ISignEngine;
import de.is2.sign.engine.pdf2bmp.Signature2Image;
import de.is2.sign.model.signature.PagePosition;
import de.is2.sign.model.signature.SignatureConfig;
import de.is2.sign.model.signature.SignatureData;
import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.accessor.MTANStore;
import de.is2.sign.service.model.accessor.SignatureAccessor;
import de.is2.sign.service.model.accessor.UserAccessor;
import de.is2.sign.service.model.mtan.MTAN;
import de.is2.sign.service.model.mtan.MtanExpiredException;
import de.is2.sign.service.model.mtan.MtanNotFoundException;
import de.is2.sign.service.rest.json.DocumentedType;
import de.is2.sign.service.rest.json.JSONAnnotation;
import de.is2.sign.service.rest.json.JSONBasicResult;
import de.is2.sign.service.rest.json.JSONResult;
import de.is2.sign.service.rest.json.JSONSendMtan;
import de.is2.sign.service.rest.json.JSONSignWithMtan;
import de.is2.sign.service.rest.json.JSONSignatureResult;
import de.is2.sign.sms.ISMSSender;
import de.is2.sign.sms.SmsSendingException;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class InSignMTANService implements PropertyReloadingWatcher {

    @Autowired
    @Qualifier("userAccessor")
    protected UserAccessor userAccessor;

    @Autowired
    @Qualifier("inSignBaseService")
    protected InSignBaseService baseservice;

    @Autowired
    @Qualifier("mtanStore")
    private MTANStore mtanstore;

    @Autowired
    @Qualifier("smsSender")
    private ISMSSender smsSender;

    @Autowired
    @Qualifier("inSignProcessService")
    private InSignProcessService processservice;

    @Autowired
    @Qualifier("signEngine")
    protected ISignEngine signengine;

    @Autowired
    @Qualifier("signatureAccessor")
    private SignatureAccessor signatureAccessor;

    @Autowired
    @Qualifier("documentParser")
    private DocumentParser documentParser;

    @Autowired
    @Qualifier("signature2Image")
    private Signature2Image signature2Image;

    @Value("${mtan.signature.dateformat}")
    private String mtanSignatureDateFormat;

    /**
     * Vertical placement of the two text lines in the MTAN bitmap: center, top or bottom, compared
     * trimmed and case-insensitively.
     */
    @Value("${mtan.signature.position}")
    private String mtanSignaturePosition;

    /**
     * Template format used by createMTANBitmap, which clones it before formatting because
     * SimpleDateFormat keeps mutable state and requests may render concurrently; it is replaced as
     * a whole whenever initDateFormat runs.
     */
    private DateFormat dateFormat;

    @Autowired
    @Qualifier("signatureCreatedCallback")
    private SignatureCreatedCallback signatureCreatedCallback;

    /**
     * Builds the shared date format from the configured pattern, falling back to day.month.year
     * with 24-hour time when the property resolves to null; called after injection and again from
     * propertiesRealoded.
     */
    @PostConstruct
    public void initDateFormat() {
        String datePattern;
        if (mtanSignatureDateFormat != null) {
            datePattern = mtanSignatureDateFormat;
        } else {
            datePattern = "dd.MM.yyyy HH:mm:ss";
        }
        dateFormat = new SimpleDateFormat(datePattern);
    }

    /**
     * Returns error 0 with "OK" on success. Validation errors from the base service are returned
     * unchanged, and error 5 with a localized message is returned when no recipient can be
     * determined.
     */
    @DocumentedType(value = "Mobile TAN per SMS verschicken. Die Zielrufnummer muss im Configure-Aufruf übergeben worden sein.")
    @ResponseBody
    @RequestMapping(value = "/sendmtan", method = { RequestMethod.POST, RequestMethod.GET }, produces = {
            "application/json", "application/xml" }, consumes = { "application/json", "application/xml" })
    @Secured("CONTENT_OWNER")
    public JSONResult sendmtan(@RequestParam("sessionid") Session session, @RequestBody JSONSendMtan data,
            HttpServletRequest req) throws Exception {
        checkMtanEnabled(session);
        JSONResult ret = getBaseservice().validate(data, JSONBasicResult.class);
        if (ret.getError() != 0)
            return ret;
        String recipient;
        // Recipient precedence: a number sent in the request wins only when dynamic recipients are
        // enabled and it is non-blank; otherwise the configured recipient for an internal session;
        // otherwise, for an external session allowed to use MTAN, the external user's number.
        if (session.getSessionConfigImmutable().isMtanRecipientDynamicEnabled() && StringUtils.isNotBlank(data.getRecipientsms())) {
            recipient = data.getRecipientsms();
        }
        else {
            if (StringUtils.isNotBlank(session.getSessionConfigMutable().getMtanRecipient()) && false == session.isExtern()) {
                recipient = session.getSessionConfigMutable().getMtanRecipient();
            }
            else {
                if (session.isExtern() && baseservice.getMtanforExtern(session))
                    recipient = baseservice.getExternuser(session).getRecipientsms();
                else {
                    ret.setMessage(getBaseservice().getIs2MessageSource().getMessage("error.mtan.sms.norecipient"));
                    ret.setError(5);
                    return ret;
                }
            }
        }
        // Für Testnummern wird keine SMS verschickt
        boolean skipsend = false;
        // Both comparisons ignore case; the first applies only in dev mode, the second in any
        // mode.
        if (
                ( session.getSessionConfigImmutable().isDevMode() && recipient.equalsIgnoreCase("000")) ||
                        recipient.equalsIgnoreCase("+7007"))
        {
            skipsend = true;
        }

        // The MTAN is created and stored before any sending, so it exists in the store even when
        // sending is skipped, in which case its code is logged at debug level instead.
        MTAN mtan = mtanstore.createAndStoreUniqueMTAN(session.getId(), data.getSignatureid(), data.getDocid(), new Date(),
                recipient);
        String text = getBaseservice().getIs2MessageSource().getMessage("mtan.sms.text", new Object[] { mtan.getCode() });
        if (!skipsend) {
            try {
                getSmsSender().sendSMS(text, recipient);
            }
            catch (SmsSendingException e) {
                throw e;
            }
            catch (Exception e) {
                Log.jlog.warn("Fehler beim Versenden der MTAN-SMS. ", e);
                throw new Exception(getMessage("error.mtan.sms"), e);
            }
        }
        else {
            Log.jlog.debug("mtan für Signatur erzeugt: " + mtan.getCode());
        }
        ret.setError(0);
        ret.setMessage("OK");
        return ret;
    }

    /**
     * Error codes: 2 unknown code, 3 expired, 4 other session, 5 document no longer in the
     * session, 6 other document, 7 other field. On success the result carries the id of the
     * field's signature.
     */
    @DocumentedType(value = "MTAN prüfen und in Dokument einbetten.")
    @ResponseBody
    @RequestMapping(value = "/signwithmtan", method = { RequestMethod.POST, RequestMethod.GET }, produces = {
            "application/json", "application/xml" }, consumes = { "application/json", "application/xml" })
    @Secured("CONTENT_OWNER")
    public JSONSignatureResult signwithmtan(@RequestParam("sessionid") Session session, @RequestBody JSONSignWithMtan data,
            HttpServletRequest request) throws Exception {
        checkMtanEnabled(session);
        JSONSignatureResult ret = (JSONSignatureResult) getBaseservice().validate(data, JSONSignatureResult.class);
        if (ret.getError() != 0)
            return ret;
        // mtan holen
        String code = data.getMtan();
        MTAN mtan;
        try {
            mtan = mtanstore.getMTAN(code);
        }
        catch (MtanNotFoundException e) {
            Log.jlog.debug("MTAN für Code " + code + " nicht vorhanden.", e);
            ret.setMessage(getMessage("error.mtan.notfound"));
            ret.setError(2);
            return ret;
        }
        catch (MtanExpiredException e) {
            Log.jlog.debug("MTAN für Code " + code + " abgelaufen.", e);
            ret.setMessage(getMessage("error.mtan.expired"));
            ret.setError(3);
            return ret;
        }
        // Checks run in this order, and the MTAN is removed only after all of them pass, so a
        // request with a mismatched session, document or field leaves the code usable for a
        // correct retry.
        if (session.getId().equals(mtan.getSessionID()) == false) {
            Log.jlog.debug("Falsche Session für MTAN!");
            ret.setMessage(getMessage("error.mtan.wrongsession"));
            ret.setError(4);
            return ret;
        }

        if (session.getDocument(mtan.getDocID()) == null) {
            Log.jlog.debug("Dokument nicht mehr vorhanden!");
            ret.setMessage(getMessage("error.mtan.docdeleted"));
            ret.setError(5);
            return ret;
        }

        if (mtan.getDocID().equals(data.getDocid()) == false) {
            Log.jlog.debug("Falsches Dokument für MTAN!");
            ret.setMessage(getMessage("error.mtan.wrongdoc"));
            ret.setError(6);
            return ret;
        }
        if (mtan.getFieldid().equals(data.getSignatureid()) == false) {
            Log.jlog.debug("Falsches Signaturfeld für MTAN!");
            ret.setMessage(getMessage("error.mtan.wrongfield"));
            ret.setError(7);
            return ret;
        }
        // A null from removeMTAN is reported the same as an unknown code, so a signature is
        // created only when this call actually removed the entry.
        if (mtanstore.removeMTAN(code) == null) {
            ret.setMessage(getMessage("error.mtan.notfound"));
            ret.setError(2);
            return ret;
        }
        Document doc = session.getDocument(mtan.getDocID());
        String id = mtan.getFieldid();
        SignatureData signature = doc.getSignature(id);
        SignatureConfig signatureConfig = doc.getSignatureConfig(id);
        String signatureId;
        // A field that already holds a non-empty signature is not signed again; its existing id is
        // returned, even though the MTAN has already been removed above.
        if (signature == null || signature.isEmpty()) {
            // Signatur anlegen
            SignatureData signdata = signatureAccessor.createModelSignature(doc, new JSONAnnotation(), id, signature,
                    signatureConfig);
            signatureAccessor.copyFromConfig(signatureConfig, signdata);
            signatureAccessor.fillSignData(request, session, doc, signdata);

            // Zusatzattribute fuer Siganturbitmap Darstellung setzen
            PagePosition position;
            // The bitmap size comes from the configured field position when a config exists,
            // otherwise from the existing empty signature's own position.
            if (signatureConfig != null) {
                position = signatureConfig.getPosition();
            }
            else {
                position = signature.getPosition();
            }

            double pageaspect = getDocumentParser().getPageAspectRatio(doc, position.getPage());

            // Width is scaled by 5000 and height by 5000 divided by the page aspect ratio. For
            // example, W 0.2, H 0.05 and aspect 1.414 give 1000 by about 176.8, which
            // createMTANBitmap truncates to 1000 by 176 pixels.
            double w = (position.getW() * 5 * 1000); // 5:1 Aspectratio
            double h = (position.getH() * 5 * 1) / pageaspect * 1000;

            BufferedImage bi = createMTANBitmap(mtan, w, h);

            signdata.setSignatureBitmap(signature2Image.encodeToString(bi));

            // Signaturcallback / Accounting
            getBaseservice().getAccountingAdapter().addSignature(session, signdata, doc.getId(), request);
            // The signature is added to the document's map only when the field had no signature
            // object before.
            if (signature == null)
                doc.getSignatureMap().add(signdata);
            // Accounting, embedding by the sign engine and the created-signature callback run in
            // this order, and clean is called only after the callback has seen the full data.
            getSignengine().addSignature(session.getSessionConfigMutable().getWaterMarkConfig(), session.getSignEngineConfig(), doc, signdata,
                    session.getTransaktionsnummer(), session.getSessionConfigMutable().isShowHiddenSignatures(), true);
            signatureCreatedCallback.doSignatureCallback(session, signdata, request);
            signdata.clean();
            signatureId = signdata.getId();
        }
        else {
            signatureId = signature.getId();
        }
        ret.setSignatureid(signatureId);
        ret.setError(0);
        ret.setMessage("OK");
        return ret;

    }

    /**
     * Renders the two-line MTAN text (code and send time, then entry time and recipient) in opaque
     * black on a transparent ARGB canvas of w by h pixels, both truncated to int.
     */
    public BufferedImage createMTANBitmap(MTAN mtan, double w, double h){
        BufferedImage bi = new BufferedImage((int) w, (int) h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = bi.createGraphics();
        // clearRect fills with the background colour, here fully transparent white, so only the
        // text shows when the image is placed on the page.
        g2d.setBackground(new Color(255, 255, 255, 0));
        g2d.clearRect(0, 0, bi.getWidth(), bi.getHeight());
        g2d.setColor(new Color(0, 0, 0, 255));

        StringBuilder signatureMessage1 = new StringBuilder();
        signatureMessage1.append(String.format("Signiert mit mTAN %s, ", mtan.getCode()));
        DateFormat df = (DateFormat) dateFormat.clone();
        signatureMessage1.append(String.format("vers. %s,", df.format(mtan.getDateSent())));

        StringBuilder signatureMessage2 = new StringBuilder();
        signatureMessage2.append(String.format("eingeg. %s, ", df.format(mtan.getDateUsed())));
        signatureMessage2.append(String.format("Tel. %s", mtan.getRecipient()));

        Font f = Font.decode("Helvetica-10").deriveFont(Font.BOLD);
        g2d.setFont(f);
        FontMetrics fm = g2d.getFontMetrics();

        // Schriftgröße so skalieren, dass zwei Zeilen in die Höhe passen, danach ggf. auf die Breite verkleinern
        double scaleY = h / (fm.getHeight() * 2);
        double fontSize = 10 * scaleY;
        f = f.deriveFont((float) fontSize);
        g2d.setFont(f);
        fm = g2d.getFontMetrics();

        double width1 = fm.stringWidth(signatureMessage1.toString());
        double width2 = fm.stringWidth(signatureMessage2.toString());

        // The wider of the two lines decides the fit. The font only shrinks when a line is wider
        // than w, so the height-based size is never enlarged here.
        double scaleX1 = w / width1;
        double scaleX2 = w / width2;
        double scaleX = Math.min(scaleX1, scaleX2);

        if (scaleX < 1) {
            fontSize = fontSize * scaleX;
            f = f.deriveFont((float) fontSize);
            g2d.setFont(f);
            fm = g2d.getFontMetrics();
        }

        // Line spacing uses the final font's line height. In center placement the first baseline
        // sits at h/2, in top placement one line down, and in bottom placement the second baseline
        // sits at h.
        int boxheight = fm.getHeight();
        // A null position defaults to center, and that default is stored back in the field. Any
        // value other than center, top or bottom draws no text, leaving a fully transparent image.
        if (mtanSignaturePosition == null) {
            mtanSignaturePosition = "center";
        }
        if (mtanSignaturePosition.trim().equalsIgnoreCase("center")) {
            g2d.drawString(signatureMessage1.toString(), 0, (int) h / 2);
            g2d.drawString(signatureMessage2.toString(), 0, (int) h / 2 + boxheight);
        }
        else if (mtanSignaturePosition.trim().equalsIgnoreCase("top")) {
            g2d.drawString(signatureMessage1.toString(), 0, boxheight);
            g2d.drawString(signatureMessage2.toString(), 0, boxheight * 2);
        }
        else if (mtanSignaturePosition.trim().equalsIgnoreCase("bottom")) {
            g2d.drawString(signatureMessage1.toString(), 0, (int) h - boxheight);
            g2d.drawString(signatureMessage2.toString(), 0, (int) h);
        }
        g2d.dispose();

        bi.flush();

        return bi;
    }

    /**
     * Passes every exception thrown by this controller's handlers, including the disabled-MTAN
     * check and wrapped SMS failures, to the base service's handler.
     */
    @ExceptionHandler(value = Exception.class)
    public void handleExceptions(HttpServletRequest request, HttpServletResponse response, Exception exp) throws Exception {
        getBaseservice().handleExceptions(request, response, exp);
    }

    /**
     * Throws a plain Exception with the localized "error.mtan.disabled" message, so a disabled
     * session ends up in handleExceptions rather than in a JSON error code.
     */
    private void checkMtanEnabled(Session session) throws Exception {
        if (InSignConfigurationHelper.isMtanEnabled(session) == false) {
            throw new Exception(getMessage("error.mtan.disabled"));
        }

    }

    private String getMessage(String messageId) {
        return getBaseservice().getIs2MessageSource().getMessage(messageId);
    }

    /**
     * Reload callback; it re-runs initDateFormat from the current value of the pattern field.
     */
    public void propertiesRealoded() {
        initDateFormat();
    }

    public void setUserAccessor(UserAccessor userAccessor)
    {
        this.userAccessor = userAccessor;
    }

    public UserAccessor getUserAccessor()
    {
        return userAccessor;
    }

    public void setBaseservice(InSignBaseService baseservice)
    {
        this.baseservice = baseservice;
    }

    /**
     * Most calls in this class reach the base service through this getter, so one set via
     * setBaseservice is used for validation, messages and accounting.
     */
    public InSignBaseService getBaseservice()
    {
        return baseservice;
    }

    public void setMtanstore(MTANStore mtanstore)
    {
        this.mtanstore = mtanstore;
    }

    public MTANStore getMtanstore()
    {
        return mtanstore;
    }

    public ISMSSender getSmsSender()
    {
        return smsSender;
    }

    public void setSmsSender(ISMSSender smsSender)
    {
        this.smsSender = smsSender;
    }

    public void setProcessservice(InSignProcessService processservice)
    {
        this.processservice = processservice;
    }

    public InSignProcessService getProcessservice()
    {
        return processservice;
    }

    public void setSignengine(ISignEngine signengine)
    {
        this.signengine = signengine;
    }

    public ISignEngine getSignengine()
    {
        return signengine;
    }

    public void setSignatureAccessor(SignatureAccessor signatureAccessor)
    {
        this.signatureAccessor = signatureAccessor;
    }

    public SignatureAccessor getSignatureAccessor()
    {
        return signatureAccessor;
    }

    public void setDocumentParser(DocumentParser documentParser)
    {
        this.documentParser = documentParser;
    }

    public DocumentParser getDocumentParser()
    {
        return documentParser;
    }

    public void setSignature2Image(Signature2Image signature2Image)
    {
        this.signature2Image = signature2Image;
    }

    public Signature2Image getSignature2Image()
    {
        return signature2Image;
    }

    public void setSignatureCreatedCallback(SignatureCreatedCallback signatureCreatedCallback)
    {
        this.signatureCreatedCallback = signatureCreatedCallback;
    }

    public SignatureCreatedCallback getSignatureCreatedCallback()
    {
        return signatureCreatedCallback;
    }

}
