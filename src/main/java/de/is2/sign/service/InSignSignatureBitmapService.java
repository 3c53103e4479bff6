/*
 * Serves a stored signature of a document in a session as a PNG image over HTTP GET. The handler
 * locks the session's semaphore from the base service, reloads the session, and looks up the
 * document and then the signature by id. It decodes the signature bitmap through the image
 * converter and streams it to the response. Exceptions thrown along the way go to the base
 * service's handler. The collaborators are injected by qualifier and are also exposed through
 * getters and setters.
 */
package de.is2.sign.service;

import de.is2.sign.engine.DocumentParser;
import de.is2.sign.engine.pdf2bmp.Signature2Image;
import de.is2.sign.model.signature.SignatureData;
import de.is2.sign.security.NoDocumentException;
import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.accessor.DocumentAccessor;
import de.is2.sign.service.rest.json.DocumentedType;

import java.awt.Image;
import java.awt.image.RenderedImage;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.constraints.NotNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping(value = "/getimage")
public class InSignSignatureBitmapService
{
  @Autowired
  @Qualifier("documentParser")
  protected DocumentParser documentParser;
  
  @Autowired
  @Qualifier("documentAccessor")
  protected DocumentAccessor documentAccessor;
  
  @Autowired
  @Qualifier("signature2Image")
  private Signature2Image signature2Image;
  
  @Autowired
  @Qualifier("inSignBaseService")
  protected InSignBaseService baseservice;
  
  
  @DocumentedType(value="Eine vorhandene Unterschriften als Bitmap zurückliefern")
  @RequestMapping(value="/signature", method=RequestMethod.GET, produces="image/png")
  @Secured("CONTENT_OWNER")
  public void getSignatureImage(
      @NotNull @RequestParam(value = "sessionid") Session session,
      @NotNull @RequestParam(value = "docid") String docid,
      @NotNull @RequestParam(value = "signid") String signid, 
      @NotNull @RequestParam(value = "width", required=false) Float width, 
      @NotNull @RequestParam(value = "height", required=false) Float height,
      HttpServletResponse resp
  ) throws Exception
  {
    Log.jlog.debug("Loading signature with id: " + signid);
    
    // Holding the per-session semaphore serializes this read against other work on the same
    // session id. The session is reloaded inside the lock so the lookup sees the accessor's
    // current state rather than the instance bound from the request parameter.
    synchronized(this.baseservice.getSemaphore(session.getId()))
    {
      session = baseservice.getSessionAccessor().getSession(session.getId());
      Document doc = getDocumentAccessor().getDocument(session, docid);

      if(doc == null)
      {
        // A missing document is reported as an exception, which handleExceptions then turns into
        // the response.
        throw new NoDocumentException();
      }
      
      SignatureData signdata = doc.getSignature(signid);
      
      if(signdata == null)
      {
        // Retries with the id re-read as UTF-8, so an id whose UTF-8 bytes arrived decoded as
        // Latin-1, such as "Ã¼" for "ü", is turned back into its original characters before the
        // second lookup.
        String newid = new String(signid.getBytes("ISO-8859-1"), "UTF-8");
        Log.jlog.warn("Nothing found for id: " + signid + ", trying alternate encoding. New id: " + newid);
        signdata = doc.getSignature(newid);
        
        if(signdata == null)
        {
          Log.jlog.error("Nothing found for id: " + signid + ", aborting! No image sent!");
          // Returning here sends no image body, so the caller gets an empty response and only the
          // error log records the failure.
          return;
        }
      }
      
      Image image = signature2Image.decodeToImage(signdata.getSignatureBitmap());
      resp.setContentType("image/png");
      // The cast requires the decoder to return a RenderedImage; the PNG is written straight to
      // the servlet output stream.
      ImageIO.write((RenderedImage) image, "PNG", resp.getOutputStream());
      resp.flushBuffer();
    }
  }
  
  /**
   * Delegating keeps the error responses of this controller the same as those produced by the base
   * service.
   */
  @ExceptionHandler(Exception.class)
  public void handleExceptions(HttpServletRequest request, HttpServletResponse response, Exception exp) throws Exception
  {
    getBaseservice().handleExceptions(request, response, exp);
  }

  public void setDocumentParser(DocumentParser documentParser)
  {
    this.documentParser = documentParser;
  }

  public DocumentParser getDocumentParser()
  {
    return documentParser;
  }

  public void setDocumentAccessor(DocumentAccessor documentAccessor)
  {
    this.documentAccessor = documentAccessor;
  }

  public DocumentAccessor getDocumentAccessor()
  {
    return documentAccessor;
  }

  public void setSignature2Image(Signature2Image signature2Image)
  {
    this.signature2Image = signature2Image;
  }

  public Signature2Image getSignature2Image()
  {
    return signature2Image;
  }

  public void setBaseservice(InSignBaseService baseservice)
  {
    this.baseservice = baseservice;
  }

  public InSignBaseService getBaseservice()
  {
    return baseservice;
  }
}
