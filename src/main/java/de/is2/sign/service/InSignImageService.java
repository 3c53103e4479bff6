/*
 * Serves rendered pages of a session's documents over HTTP GET under /image, either as raw image
 * bytes or as Base64 text behind a PNG data URL header. Each endpoint synchronizes on the lock
 * object the base service returns for the session, looks up the document by id, and branches on
 * the stored document type. PDF pages are rendered by the PDF-to-bitmap provider from a
 * RenderParam built out of session and document settings. Other stored files are written out
 * unchanged. The thumbnail path also keeps the rendered first page on the document, and exceptions
 * thrown by the endpoints go to the base service's handler.
 */
package de.is2.sign.service;

import com.lowagie.text.DocumentException;

import de.is2.sign.engine.RenderParam;
import de.is2.sign.engine.SignEngineException;
import de.is2.sign.engine.pdf2bmp.PDF2BitmapProvider;
import de.is2.sign.security.NoDocumentException;
import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.ImageStorage;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.SessionAuthorizing;
import de.is2.sign.service.model.SessionLoadable;
import de.is2.sign.service.model.accessor.DocumentAccessor;
import de.is2.sign.service.model.accessor.RessourceNotFoundException;
import de.is2.sign.service.model.exceptions.DocumentStoreException;
import de.is2.sign.service.rest.json.DocumentedType;
import de.is2.sign.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping( "/image" )
public class InSignImageService
{

    /**
     * Prefix for the content type of documents that are neither PDF nor JPEG;
     * getPageImageContentType appends the type's file extension, so an extension "gif" gives
     * "image/gif".
     */
    private static final String         IMAGE = "image/";

    /**
     * Finds a document by session and id, and in getDocumentPageByte supplies the instance that is
     * marked as read.
     */
    @Autowired
    @Qualifier( "documentAccessor" )
    protected DocumentAccessor          documentAccessor;

    /**
     * Supplies the per-session lock objects, the session accessor and the shared exception
     * handling.
     */
    @Autowired
    @Qualifier( "inSignBaseService" )
    protected InSignBaseService         baseservice;

    /**
     * Renders one PDF page into an output stream; full pages and thumbnails differ only by the
     * makeThumbnail flag in the RenderParam.
     */
    @Autowired
    @Qualifier( "pdf2imgprovider" )
    private PDF2BitmapProvider          pDF2BitMapProvider;


    /**
     * An unknown document id throws NoDocumentException, so handleExceptions decides the response;
     * the content type is set before any body bytes are written.
     */
    @DocumentedType( value = "Dokumentseite als PNG liefern" )
    @RequestMapping( value = "/getdocumentpageimage", method = RequestMethod.GET )
    @Secured( { "CONTENT_OWNER" } )
    public void getDocumentPageImage(
            @NotEmpty @RequestParam( "sessionid" ) SessionLoadable sessionLoadable,
            @RequestParam( value = "idVorgangsverwaltung", required = false ) SessionAuthorizing authorizingSession,
            @NotEmpty @RequestParam( value = "docid" ) String docid,
            @NotEmpty @RequestParam( value = "page" ) int page, HttpServletResponse response )
            throws Exception
    {
        // This first load only yields the id for the lock; once the lock is held the session is
        // fetched again, and that instance is used for lookup and rendering.
        Session session = sessionLoadable.getSession();
        synchronized( baseservice.getSemaphore( session.getId() ) )
        {
            session = sessionLoadable.getSession();
            Document doc = getDocumentAccessor().getDocument( session, docid );
            if( doc == null )
                throw new NoDocumentException();
            try
            {
                response.setContentType( getPageImageContentType( doc ) );
                getDocumentPageByte( session, doc, page, response.getOutputStream() );
                response.flushBuffer();
            }
            catch( IOException e )
            {}
        }
    }


    /**
     * A missing document ends the request with an empty response instead of an error; for non-PDF
     * files the whole stored image is sent, whatever page was asked for.
     */
    @DocumentedType( value = "Dokumentseite als Thumbnail-PNG liefern" )
    @RequestMapping( value = "/getdocumentthumbnail", method = RequestMethod.GET )
    @Secured( { "CONTENT_OWNER" } )
    public void getDocumentThumbnail(
            @NotEmpty @RequestParam( "sessionid" ) SessionLoadable session,
            @RequestParam( value = "idVorgangsverwaltung", required = false ) SessionAuthorizing authorizingSession,
            @NotEmpty @RequestParam( value = "docid" ) String docid,
            @NotEmpty @RequestParam( value = "page" ) int page, HttpServletResponse resp )
            throws Exception
    {
        // Java monitors are reentrant, so getAndStoreThumb taking the lock again on this thread
        // does not block, as long as getSemaphore returns the same object for the same session.
        synchronized( baseservice.getSemaphore( session.getSessionid() ) )
        {

            Document doc = session.getSession().getDocument( docid );
            if( null == doc )
                return;

            if( doc.getDocumentStorage() != null
                    && doc.getDocumentStorage().getDocumentType() != null
                    && doc.getDocumentStorage().getDocumentType().isPDF() )
            {

                try
                {
                    // Created here because getAndStoreThumb calls size() and add() on this list
                    // without a null check.
                    if( doc.getPageThumbNails() == null )
                    {
                        doc.setPageThumbNails( new LinkedList<ImageStorage>() );
                    }
                    getAndStoreThumb( session.getSession(), page, doc );

                    resp.setContentType( getPageImageContentType( doc ) );

                    // The bytes sent are the return value of getAndStoreThumb, rendered in
                    // thumbnail mode.
                    IOUtils.copy( new ByteArrayInputStream( getAndStoreThumb( session.getSession(),
                            page, doc ) ), resp.getOutputStream() );

                    resp.flushBuffer();

                }
                catch( IOException e )
                {
                    // Logged only; by this point the content type and part of the body may already
                    // have been written.
                    Log.jlog.error( "thumb for page " + page + " was not produced correctly!", e );
                }
            }
            else if( doc.getDocumentStorage() != null )
            {
                // The stored file itself is the image here, so the page argument plays no part.
                resp.setContentType( getPageImageContentType( doc ) );

                IOUtils.write( doc.getDocumentStorage().getFileImage(), resp.getOutputStream() );

                resp.flushBuffer();
            }
        }
    }


    /**
     * Renders one page in thumbnail mode into memory and returns its bytes, or null if rendering
     * throws anything. The document's thumbnail list must be non-null. Example: the first call for
     * page 0 appends the image, a second call for page 0 finds size 1 and only returns bytes, and
     * a call for page 2 never stores anything.
     */
    protected byte[] getAndStoreThumb( Session session, int page, Document doc )
    {
        synchronized( baseservice.getSemaphore( session.getId() ) )
        {
            // The session is touched before rendering, so thumbnail requests count as session
            // activity just as full-page requests do in getDocumentPageByte.
            session.touch();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            try
            {
                getPDF2BitMapProvider().getPage(
                        makeRenderParam( session, doc, page, true ),
                        stream,
                        doc != null ? doc.getOwnerPasswordForReading() : null );

                // Closing a ByteArrayOutputStream leaves its buffer intact, so toByteArray below
                // still returns the rendered image.
                stream.close();
            }
            catch( Exception e )
            {
                Log.jlog.error( "Error creating thumbnail. ", e );
                return null;
            }
            session = baseservice.getSessionAccessor().getSession( session.getId() );
            ImageStorage thumbStore = new ImageStorage();
            thumbStore.setBinarydata( stream.toByteArray() );
            // only the first page's thumbnail is kept on the document
            if( page == 0 && doc.getPageThumbNails().size() == 0 )
            {
                // The entry is added to the in-memory list of the document passed in; the log line
                // records it as saved.
                doc.getPageThumbNails().add( thumbStore );
                Log.jlog.info( "Thumb for page: " + page + " saved to DB." );
            }
            return thumbStore.getBinarydata();
        }
    }


    /**
     * Takes the same branches as getDocumentThumbnail but answers text/plain; page is an Integer
     * that is unboxed when passed on, so a null value throws NullPointerException.
     */
    @DocumentedType( value = "Dokumentseite als Base64 Thumbnail-PNG liefern" )
    @RequestMapping( value = "/getdocumentthumbnail64", method = RequestMethod.GET )
    @Secured( { "CONTENT_OWNER" } )
    public void getDocumentThumbnailB64(
            @NotEmpty @RequestParam( "sessionid" ) SessionLoadable session,
            @RequestParam( value = "idVorgangsverwaltung", required = false ) SessionAuthorizing authorizingSession,
            @NotEmpty @RequestParam( value = "docid" ) String docid,
            @NotEmpty @RequestParam( value = "page" ) Integer page, HttpServletResponse resp )
            throws Exception
    {
        synchronized( baseservice.getSemaphore( session.getSessionid() ) )
        {
            Document doc = session.getSession().getDocument( docid );
            if( null == doc )
                return;

            if( doc.getDocumentStorage() != null
                    && doc.getDocumentStorage().getDocumentType() != null
                    && doc.getDocumentStorage().getDocumentType().isPDF() )
            {
                try
                {
                    getAndStoreThumb( session.getSession(), page, doc );
                    byte[] singlePageBinaryData = getAndStoreThumb( session.getSession(), page, doc );
                    // The header lets a client use the response text directly as an image source.
                    byte[] singlePageBinaryDataBase64 = addBase64Header( Base64.encodeToByte(
                            singlePageBinaryData, false ) );
                    resp.setContentType( "text/plain" );
                    IOUtils.copy( new ByteArrayInputStream( singlePageBinaryDataBase64 ),
                            resp.getOutputStream() );
                    resp.flushBuffer();
                }
                catch( IOException e )
                {}
            }
            else if( doc.getDocumentStorage() != null )
            {
                // The non-PDF file is encoded whole; the page argument plays no part.
                byte[] singlePageByte = addBase64Header( Base64.encodeToByte( doc
                        .getDocumentStorage().getFileImage(), false ) );
                resp.setContentType( "text/plain" );
                IOUtils.copy( new ByteArrayInputStream( singlePageByte ), resp.getOutputStream() );
                resp.flushBuffer();
            }
        }
    }


    /**
     * The page is rendered into a memory buffer first, because the whole image must exist before
     * it can be encoded and placed after the header.
     */
    @DocumentedType( value = "Dokumentseite als Base64 encodiertes PNG liefern" )
    @RequestMapping( value = "/getdocumentpageimageb64", method = RequestMethod.GET )
    @Secured( { "CONTENT_OWNER" } )
    public void getDocumentPageImageB64(
            @NotEmpty @RequestParam( "sessionid" ) SessionLoadable session,
            @RequestParam( value = "idVorgangsverwaltung", required = false ) SessionAuthorizing authorizingSession,
            @NotEmpty @RequestParam( value = "docid" ) String docid,
            @NotEmpty @RequestParam( value = "page" ) int page, HttpServletResponse resp )
            throws Exception
    {
        synchronized( baseservice.getSemaphore( session.getSessionid() ) )
        {
            Document doc = getDocumentAccessor().getDocument( session.getSession(), docid );
            if( doc == null )
                throw new NoDocumentException();
            try
            {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                getDocumentPageByte( session.getSession(), doc, page, stream );
                stream.close();

                byte[] singlePageByte = addBase64Header( Base64.encodeToByte( stream.toByteArray(),
                        false ) );
                resp.setContentType( "text/plain" );
                IOUtils.copy( new ByteArrayInputStream( singlePageByte ), resp.getOutputStream() );
                resp.flushBuffer();
            }
            catch( IOException e )
            {}
        }
    }


    /**
     * PDF pages are rendered as PNG, so the stored type decides the result only for JPEG and other
     * images. The last line needs a non-null storage and type.
     */
    protected String getPageImageContentType( Document doc )
    {
        if( doc.getDocumentStorage() != null && doc.getDocumentStorage().getDocumentType() != null
                && doc.getDocumentStorage().getDocumentType().isPDF() )
            return "image/png";
        if( doc.getDocumentStorage() != null && doc.getDocumentStorage().getDocumentType() != null
                && doc.getDocumentStorage().getDocumentType().isJPEG() )
            return "image/jpeg";
        return IMAGE + doc.getDocumentStorage().getDocumentType().getFile_extension();
    }


    /**
     * Writes one page to the given stream and returns silently if the document or session is null.
     * PDFs are rendered at full size, and the listed render errors are logged and end the method
     * before the flush. Other stored files are written whole, and only that branch marks the
     * document as read.
     */
    protected void getDocumentPageByte( Session session, Document doc, int page,
            OutputStream outputStream ) throws Exception
    {
        if( null == doc || session == null )
            return;

        session.touch();
        if( doc.getDocumentStorage() != null && doc.getDocumentStorage().getDocumentType() != null
                && doc.getDocumentStorage().getDocumentType().isPDF() )
        {
            try
            {
                // makeThumbnail is false here, as opposed to getAndStoreThumb.
                RenderParam param = makeRenderParam( session, doc, page, false );

                getPDF2BitMapProvider().getPage( param, outputStream,
                        doc.getOwnerPasswordForReading() );

            }
            catch( InterruptedException e )
            {
                Log.jlog.warn( "Fehler bei PDF2PNG.", e );
                return;
            }
            catch( IOException e )
            {
                Log.jlog.warn( "Fehler bei PDF2PNG.", e );
                return;
            }
            catch( DocumentStoreException e )
            {
                Log.jlog.warn( "Fehler bei PDF2PNG.", e );
                return;
            }
            catch( DocumentException e )
            {
                Log.jlog.warn( "Fehler bei PDF2PNG.", e );
                return;
            }
            catch( SignEngineException e )
            {
                Log.jlog.warn( "Fehler bei PDF2PNG.", e );
                return;
            }
        }
        else if( doc.getDocumentStorage() != null )
        {
            IOUtils.write( doc.getDocumentStorage().getFileImage(), outputStream );

            // The read flag is set on the instance the accessor returns for this id, not directly
            // on the doc argument.
            getDocumentAccessor().getDocument( session, doc.getId() ).setHasbeenread( true );
        }

        // Reached only by the non-PDF branch and by successful PDF renders.
        outputStream.flush();

    }


    /**
     * Collects everything the renderer needs: the document, the session's sign engine and
     * watermark configuration, its transaction number, the page and the thumbnail flag.
     */
    private RenderParam makeRenderParam( Session session, Document document, int page,
            boolean makeThumbnail ) throws DocumentStoreException, IOException,
            NoSuchAlgorithmException, RessourceNotFoundException
    {
        RenderParam param = new RenderParam();
        param.setDocument( document );
        param.setSignengineConfig( session.getSignEngineConfig() );
        param.setWatermarkConfig( session.getSessionConfigMutable().getWaterMarkConfig() );
        param.setTransaktionsnummer( session.getTransaktionsnummer() );
        param.setPage( page );
        // A null allowFormEditing counts as false. Example: allowFormEditing true and not readonly
        // gives true, and the same document with readonly set gives false.
        param.setStripformfields( document.getAllowFormEditing() != null
                && document.getAllowFormEditing() && !document.isReadonly() );
        param.setMakeThumbnail( makeThumbnail );
        return param;

    }


    /**
     * Every render path reaches the provider through this getter, so a provider set via the setter
     * below takes effect everywhere.
     */
    public PDF2BitmapProvider getPDF2BitMapProvider()
    {
        return pDF2BitMapProvider;
    }


    public void setPDF2BitMapProvider( PDF2BitmapProvider pDF2BitMapProvider )
    {
        this.pDF2BitMapProvider = pDF2BitMapProvider;
    }


    // prefixes the encoded page with a PNG data URL header
    private byte[] addBase64Header( byte[] encPage )
    {
        // getBytes() uses the platform default charset. The header is 22 ASCII characters, so a
        // 4-byte encoded page gives a 26-byte result.
        byte[] encPageHeader = "data:image/png;base64,".getBytes();
        byte[] enc = new byte[encPageHeader.length + encPage.length];
        // The header is copied first and the encoded page right after it, at offset
        // encPageHeader.length.
        System.arraycopy( encPageHeader, 0, enc, 0, encPageHeader.length );
        System.arraycopy( encPage, 0, enc, encPageHeader.length, encPage.length );
        return enc;
    }


    /**
     * Handles any exception thrown from this controller's request methods, including
     * NoDocumentException, by delegating to the base service with the live request and response.
     */
    @ExceptionHandler( { Exception.class } )
    public void handleExceptions( HttpServletRequest request, HttpServletResponse response,
            Exception exp ) throws Exception
    {
        getBaseservice().handleExceptions( request, response, exp );
    }


    public void setDocumentAccessor( DocumentAccessor documentAccessor )
    {
        this.documentAccessor = documentAccessor;
    }


    /**
     * getDocumentPageImage, getDocumentPageImageB64 and getDocumentPageByte look documents up
     * through this getter, while the thumbnail endpoints read them from the session directly.
     */
    public DocumentAccessor getDocumentAccessor()
    {
        return documentAccessor;
    }


    public void setBaseservice( InSignBaseService baseservice )
    {
        this.baseservice = baseservice;
    }


    /**
     * Only handleExceptions goes through this getter; the other methods use the field directly.
     */
    public InSignBaseService getBaseservice()
    {
        return baseservice;
    }


}
