/*
 * Spring MVC controller serving /get/documents/enveloped in two variants, one for multipart
 * uploads and one for a raw application/octet-stream body. Both paths follow the same steps. They
 * lock on the semaphore that InSignBaseService returns for the session id, reload the session by
 * id while holding the lock, and pass the uploaded container document to
 * InSignDocumentService.createEnvelope. That call writes the PDF directly to the response output
 * stream. Access requires the CONTENT_OWNER role. Exceptions from either handler go to the base
 * service's exception handling. Collaborators are injected by qualifier and can also be replaced
 * through the setters.
 */
package de.is2.sign.service;

import de.is2.sign.engine.bipro.PDFAttachmentEngine;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.rest.json.DocumentedType;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.support.DefaultMultipartHttpServletRequest;

@Controller
public class InSignDocumentEnvelopingService {

	@Autowired
	@Qualifier("inSignDocumentService")
	private InSignDocumentService documentService;
	@Autowired
	@Qualifier("documentTypeDetector")
	private DocumentTypeDetector documentTypeDetector;
	@Autowired
	@Qualifier("inSignBaseService")
	protected InSignBaseService baseservice;
	@Autowired
	@Qualifier("PDFAttachmentEngine")
	private PDFAttachmentEngine attachmentEngine;

	@Value("${mail.usedocumentdisplayname}")
	private boolean useDisplayName;

	public void setDocumentService(final InSignDocumentService documentService) {
		this.documentService = documentService;
	}

	public InSignDocumentService getDocumentService() {
		return this.documentService;
	}

	public void setDocumentTypeDetector(final DocumentTypeDetector documentTypeDetector) {
		this.documentTypeDetector = documentTypeDetector;
	}

	public DocumentTypeDetector getDocumentTypeDetector() {
		return this.documentTypeDetector;
	}

	public void setBaseservice(InSignBaseService baseservice) {
		this.baseservice = baseservice;
	}

	public InSignBaseService getBaseservice() {
		return this.baseservice;
	}

	public void setAttachmentEngine(final PDFAttachmentEngine attachmentEngine) {
		this.attachmentEngine = attachmentEngine;
	}

	public PDFAttachmentEngine getAttachmentEngine() {
		return this.attachmentEngine;
	}

	@DocumentedType(value = "Liefert ein an die Funktion gesendetes Containerdokument mit Attachments befüllt zurück", publicapi = true)
	@RequestMapping(value = { "/get/documents/enveloped" }, consumes = "multipart/form-data", produces = { "application/pdf" }, method = {
			RequestMethod.GET, RequestMethod.POST, RequestMethod.PUT })
	@ResponseBody
	@Secured({ "CONTENT_OWNER" })
	public void getEnvelopedDocuments(HttpServletRequest request, HttpServletResponse resp, @RequestParam(value = "sessionid") Session session, MultipartFile file,
			@RequestParam(value = "embedBioData", required = false, defaultValue = "true") boolean embedBioData) throws Throwable {
		// Synchronizes on the object returned for this session id, so requests that receive the
		// same object are handled one at a time.
		synchronized (baseservice.getSemaphore(session.getId())) {
			// The Session bound from the sessionid parameter is used only for its id. It is
			// replaced by the instance from the session accessor, read while the lock is held.
			session = baseservice.getSessionAccessor().getSession(session.getId());
			// When Spring binds no MultipartFile, the first part of the multipart request is used
			// whatever its field name. A request with no parts fails with NoSuchElementException
			// from next().
			if ((file == null) && (request instanceof DefaultMultipartHttpServletRequest)) {
				DefaultMultipartHttpServletRequest defaultMultipartHttpServletRequest = (DefaultMultipartHttpServletRequest) request;
				file = defaultMultipartHttpServletRequest.getFile(defaultMultipartHttpServletRequest.getFileNames().next());
			}
			if (file == null) {
				throw new Exception("File must be given!");
			}
			// embedBioData defaults to true when the parameter is absent. The envelope is written
			// straight to the response, and the method itself returns nothing.
			getDocumentService().createEnvelope(session, file.getInputStream(), resp.getOutputStream(), embedBioData);
		}
	}

	@DocumentedType(value = "Liefert ein an die Funktion gesendetes Containerdokument mit Attachments befüllt zurück", publicapi = true)
	@RequestMapping(value = { "/get/documents/enveloped" }, consumes = { "application/octet-stream" }, produces = { "application/pdf" }, method = {
			RequestMethod.GET, RequestMethod.POST, RequestMethod.PUT })
	@ResponseBody
	@Secured({ "CONTENT_OWNER" })
	public void getEnvelopedDocuments(HttpServletRequest request, HttpServletResponse resp, @RequestParam(value = "sessionid") Session session, InputStream stream,
			@RequestParam(value = "embedBioData", required = false, defaultValue = "true") boolean embedBioData) throws Throwable {
		synchronized (baseservice.getSemaphore(session.getId())) {
			session = baseservice.getSessionAccessor().getSession(session.getId());
			// The body stream is passed on unchanged, with no null check and no fallback, unlike
			// the multipart variant.
			getDocumentService().createEnvelope(session, stream, resp.getOutputStream(), embedBioData);
		}
	}

	@ExceptionHandler(value = Exception.class)
	public void handleExceptions(HttpServletRequest request, HttpServletResponse response, Exception exp) throws Exception {
		// Every Exception raised in this controller's handlers is passed, along with the request
		// and response, to the base service's handler.
		getBaseservice().handleExceptions(request, response, exp);
	}
}
