/*
 * Demo entry points that create a signing session through the application's own REST API and then
 * send the browser to it. Each demo posts a JSONConfigureSession with one document that must be
 * signed to configure/session and reads the returned session id. It then uploads a bundled
 * classpath PDF for that document as a multipart form to configure/uploaddocument, and redirects
 * to index with the session id. The order matters because the upload needs the session id from the
 * first call. Both calls go back to this server's own address with Basic authentication, and any
 * exception yields the "error" view.
 */
package de.is2.insign.embedded;

import de.is2.sign.service.InSignConfigurationService;
import de.is2.sign.service.rest.json.JSONConfigureDocument;
import de.is2.sign.service.rest.json.JSONConfigureDocumentsResult;
import de.is2.sign.service.rest.json.JSONConfigureSession;
import de.is2.sign.service.rest.json.JSONUploadResult;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.security.crypto.codec.Base64;
import org.springframework.stereotype.Controller;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.client.RestTemplate;

@Controller
public class StartUpDemoController {

    @Autowired
    InSignConfigurationService configService;

    /**
     * Taken from the controller.username property; it becomes the user part of every Basic
     * authorization header built in createRequestFactory.
     */
    @Value("${controller.username}")
    private String controllerUsername;

    /**
     * Uses a server-side forward rather than a redirect, so the browser keeps the
     * /startdemo/select URL while startinsigndemo handles the request.
     */
    @RequestMapping("/startdemo/select")
    public String startdemoselect(HttpServletRequest request) throws Throwable {
        return "forward:/startdemo";
    }

    /**
     * Follows the same create-upload-redirect flow as startinsigndemo, but with a different
     * document and PDF and without enabling upload. The uploaded file name is the same as the
     * classpath resource name.
     */
    @RequestMapping("/startdemoallianz")
    public String startinsigndemoAllianz(HttpServletRequest request) throws Throwable {
        try {
            JSONConfigureSession cfg = new JSONConfigureSession();
            cfg.setForuser("dummy");
            cfg.setUserFullName("Testbenutzer");
            cfg.setUserEmail("tester@demo.example");
            cfg.setCallbackURL("/closeinsignwindow");
            cfg.setDisplayname("Testvorgang");

            cfg.setNameDesBeratenenKunden("Testkunde");

            List<JSONConfigureDocument> docs = new ArrayList<>();
            JSONConfigureDocument doc1 = new JSONConfigureDocument();
            doc1.setId("dokument1");
            doc1.setDisplayname("Erklärungen und Hinweise Öko Haftungsversicherung");
            doc1.setMustbesigned(true);
            docs.add(doc1);
            cfg.setDocuments(docs);

            RestTemplate rest = createControllerRestTemplate();
            // The request URI is e.g. /app/startdemoallianz. Appending /../configure/session gives
            // /app/startdemoallianz/../configure/session, which resolves to /app/configure/session
            // once the dot segment is removed. This keeps the call within the same context path.
            ResponseEntity<JSONConfigureDocumentsResult> response = rest.postForEntity(getLocalRequestURL(request) + "/../configure/session", cfg,
                    JSONConfigureDocumentsResult.class);
            ClassPathResource res = new ClassPathResource("beispiel_haft.pdf");
            // If the body or session id is missing, this step or the upload fails, and the catch
            // block returns the "error" view.
            String sessionid = response.getBody().getSessionid();
            // contentLength throws an IOException when the PDF is not on the classpath. That
            // exception also ends in the "error" view before any upload is attempted.
            long size = res.contentLength();

            MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
            form.add("sessionid", sessionid);
            form.add("docid", "dokument1");
            form.add("filename", "beispiel_haft.pdf");
            // Passing the Resource itself, not its bytes, makes the form converter send a file
            // part, so the request goes out as multipart/form-data. The size travels as a separate
            // string field.
            form.add("file", res);
            form.add("filesize", "" + size);
            ResponseEntity<JSONUploadResult> responseupload = rest.postForEntity(getLocalRequestURL(request) + "/../configure/uploaddocument", form,
                    JSONUploadResult.class);
            System.out.println(responseupload);

            // Redirects relative to the current path, carrying the new session id to the index
            // page.
            return "redirect:index?sessionid=" + sessionid;
        } catch (Exception e) {
            e.printStackTrace();
            return "error";
        }
    }

    @RequestMapping("/startdemo")
    public String startinsigndemo(HttpServletRequest request) throws Throwable {

        try {
            JSONConfigureSession cfg = new JSONConfigureSession();
            cfg.setForuser("dummy");
            cfg.setUserFullName("Testbenutzer");
            cfg.setUserEmail("tester@demo.example");
            cfg.setCallbackURL("/closeinsignwindow");
            cfg.setDisplayname("Testvorgang");

            cfg.setNameDesBeratenenKunden("Testkunde");
            // Lets the user upload further documents in this session, which the other demo does
            // not enable.
            cfg.setUploadEnabled(true);
            List<JSONConfigureDocument> docs = new ArrayList<>();
            JSONConfigureDocument doc1 = new JSONConfigureDocument();
            doc1.setId("dokument1");
            doc1.setDisplayname("Testdokument");
            doc1.setMustbesigned(true);
            docs.add(doc1);
            cfg.setDocuments(docs);

            RestTemplate rest = createControllerRestTemplate();

            ResponseEntity<JSONConfigureDocumentsResult> response = rest.postForEntity(getLocalRequestURL(request) + "/../configure/session", cfg,
                    JSONConfigureDocumentsResult.class);

            ClassPathResource res = new ClassPathResource("Antrag NÜRNBERGER PrivatRente.pdf");
            String sessionid = response.getBody().getSessionid();
            long size = res.contentLength();
            MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
            form.add("sessionid", sessionid);
            form.add("docid", "dokument1");
            // Unlike the other demo, this sends a fixed upload file name instead of the classpath
            // resource name.
            form.add("filename", "dokument1.pdf");
            form.add("file", res);
            form.add("filesize", "" + size);
            ResponseEntity<JSONUploadResult> responseupload = rest.postForEntity(getLocalRequestURL(request) + "/../configure/uploaddocument", form,
                    JSONUploadResult.class);
            System.out.println(responseupload);

            return "redirect:index?sessionid=" + sessionid;
        } catch (Exception e) {
            e.printStackTrace();
            return "error";
        }
    }

    /**
     * Builds the URL from the address and port the request arrived on, not from the Host header.
     * An IPv6 local name such as ::1 contains colons, so it is wrapped as [::1]; without the
     * brackets, the appended port would be ambiguous.
     */
    private String getLocalRequestURL(HttpServletRequest request) {
        String host = request.getLocalName();
        if (host.indexOf(':') >= 0 && !host.startsWith("[")) {
            host = "[" + host + "]";
        }
        return request.getScheme() + "://" + host + ":" + request.getLocalPort() + request.getRequestURI();
    }

    /**
     * Creates a new template on each call, with the authenticating request factory and a Jackson
     * converter added so JSON bodies map to the result classes.
     */
    private RestTemplate createControllerRestTemplate() throws NoSuchAlgorithmException, KeyManagementException {
        SimpleClientHttpRequestFactory requestFactory = createRequestFactory();
        RestTemplate rest = new RestTemplate(requestFactory);
        rest.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
        return rest;
    }

    /**
     * Authorization Mechanismus (Basic Auth) für die Controller-Aufrufe setzen
     * 
     * @return Request-Factory, die jeder Verbindung den Authorization-Header hinzufügt
     */
    public SimpleClientHttpRequestFactory createRequestFactory() {
        // The header is added after the superclass has prepared the connection, and it is added to
        // every connection, so both the session and the upload calls are authenticated.
        // controllerUsername is read when each connection opens, so a later setControllerUsername
        // affects subsequent requests. getBytes uses the platform default charset.
        return new SimpleClientHttpRequestFactory() {
            @Override
            protected void prepareConnection(HttpURLConnection connection, String httpMethod) throws IOException {
                super.prepareConnection(connection, httpMethod);
                String authorisation = controllerUsername + ":CONTROLLER_PASSWORD";
                byte[] encodedAuthorisation = Base64.encode(authorisation.getBytes());
                connection.setRequestProperty("Authorization", "Basic " + new String(encodedAuthorisation));
            }
        };
    }

    public String getControllerUsername() {
        return controllerUsername;
    }

    public void setControllerUsername(String controllerUsername) {
        this.controllerUsername = controllerUsername;
    }
}
