/*
 * Builds the list of JSON annotations that describes a document's overlays: placed images,
 * signature fields, form-field markers and free annotations. getAnnotations collects the four
 * groups and merges them into one set ordered by a comparator built for the session and document.
 * Signature fields come from the document's signature configurations, filtered by hidden state and
 * by the roles of the current extern user in multi-user sessions. Signature data that has no
 * configuration is added as a moveable freetext signature. Captured signatures become PNG data
 * URIs, either passed through or rendered from their stroke lines.
 */
package de.is2.sign.service.annotation;

import de.is2.sign.engine.DocumentParser;
import de.is2.sign.engine.bipro.BiPROAutoConfigure;
import de.is2.sign.engine.pdf2bmp.Signature2Image;
import de.is2.sign.model.signature.SignatureConfig;
import de.is2.sign.model.signature.SignatureData;
import de.is2.sign.security.core.SecurityInfo;
import de.is2.sign.service.Log;
import de.is2.sign.service.SignPadInfoMessage;
import de.is2.sign.service.model.AnnotationConfiguration;
import de.is2.sign.service.model.AnnotationData;
import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.ExternUser;
import de.is2.sign.service.model.ImageAnnotationData;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.accessor.DocumentAccessor;
import de.is2.sign.service.rest.json.JSONAnnotation;
import de.is2.sign.service.rest.json.JSONPagePosition;
import de.is2.sign.util.Base64;
import de.is2.sign.utils.FormFieldUtils;

import java.awt.Image;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.BooleanUtils;
import org.dozer.DozerBeanMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * A single shared instance; its fields hold only injected collaborators, so no per-call state is
 * kept between requests.
 */
@Component
@Scope("singleton")
public class AnnotationProcessor {

	/**
	 * Used only to identify the current extern user when looking up roles.
	 */
	@Autowired
	@Qualifier("securityInfo")
	private SecurityInfo securityInfo;
	
	@Autowired
	@Qualifier("dozerBeanMapper")
	private DozerBeanMapper beanMapper;

	@Autowired
	@Qualifier("documentParser")
	private DocumentParser documentParser;

	@Autowired
	@Qualifier("signature2Image")
	private Signature2Image signature2Image;	

	@Autowired
	@Qualifier("documentAccessor")
	private DocumentAccessor documentAccessor;

	@Autowired
	@Qualifier("signPadInfoMessage")
	private SignPadInfoMessage signPadInfoMessage;

	@Autowired
	@Qualifier("formFieldUtils")
	private FormFieldUtils fieldUtils;
	
	@Autowired
	private BiPROAutoConfigure biproautoconfig;
	
	/**
	 * Supplies the comparator that orders and de-duplicates the combined result of getAnnotations.
	 */
	@Autowired
	private AnnotationComparatorFactory annotationComparatorFactory;

	
	public Collection<JSONAnnotation> getAnnotations(Session session, Document doc, String tan) throws Exception
	{
		// A TreeSet keeps one element per comparator-equal group, and the first one added stays,
		// so the order of the addAll calls below decides which annotation survives a tie.
		SortedSet<JSONAnnotation> ret = new TreeSet<JSONAnnotation>(annotationComparatorFactory.create(session, doc));
			
		ret.addAll( getImageAnnotations(doc) );
		ret.addAll( getSignatureAnnotations(session, doc, tan) );
		ret.addAll( getAnnotationMarkers(doc) );
		ret.addAll( getManuallyAddedAnnotations(doc) );
		return ret;
	}
	
	/**
	 * Returns "" for null and any other value unchanged, so the message builder never receives
	 * null parts.
	 */
	protected String convertnulltoempty(
			                            String wert
			                           )
	{
		if (wert == null)
		{
			return "";
		}
		else
		{
			return wert;
		}		
	}
	
	/**
	 * Get all signature annotations.
	 */
	public Collection<JSONAnnotation> getSignatureAnnotations(Session session, Document doc, String tan) throws Exception
	{
		Collection<JSONAnnotation> ret = new ArrayList<>();
		// Null when there is no extern user or no match; hasSignatureRole then rejects every
		// field.
		Set<String> externUserRoles = findRolesforExternUser(session);
	    if (doc.isBiPRO())
	    {
	        Iterator<SignatureConfig> it = doc.getSignatureConfigMap().iterator();
	        while (it.hasNext())
	        {
	            SignatureConfig elem = it.next();
	            // Hidden signature fields are never returned, in either session mode.
	            if (false == fieldUtils.isHidden(elem))
	            {
	            	// In multi-user sessions a field is shown only when its configured role is one
	            	// of the current extern user's roles.
	            	if(session.isMultipleUsers()) {
		            	if(hasSignatureRole (externUserRoles, elem)) {
		            		ret.add( createSignatureInfo(doc, tan, elem.getId(), elem, doc.getSignature(elem.getId())) );
		            	} else {
		            		Log.jlog.debug("ExternUser not in Role for Signature: "+elem.getId());
		            	}
	            	} else {
	            		JSONAnnotation annotation = createSignatureInfo(doc, tan, elem.getId(), elem, doc.getSignature(elem.getId()));
	            		// In single-user role-based sessions the role is tried first with the flag
	            		// true, then with false; if neither check passes, the annotation is still
	            		// added but without a role.
	            		if(session.getSessionConfigMutable().isSignatureRoleBased()) {
	                    	if(biproautoconfig.canRoleBasedSignatureBeSignedInSingleUserMode(
	                    			elem, session, null, null, true
	                    		)
	                    	) {
	                    		annotation.setRole("berater");
	                    	} else if(biproautoconfig.canRoleBasedSignatureBeSignedInSingleUserMode(
	                    			elem, session, null, null, false
	                    		)
	                    	) {
	                    		annotation.setRole("kunde");
	                    	}
	            		}
	                    ret.add(annotation);
	            	}	
	            }
	        }
	    }
	    
	    // add freetext signatures
	    Iterator<SignatureData> it2 = doc.getSignatureMap().iterator();
	    while (it2.hasNext())
	    {
	        SignatureData signdata = it2.next();
	        // Only signature data with no configuration is added here. For BiPRO documents the
	        // configured ones were handled above; for other documents signatures with a
	        // configuration are not returned at all.
	        if (doc.getSignatureConfig(signdata.getId()) == null)
	        {
	            ret.add(createSignatureInfo(doc, tan, signdata.getId(), null, signdata));
	        }
	    }
	    
	    return ret;
	}
	
	/**
	 * Compares each role to the field's role with equals; a null role set yields false.
	 */
	private boolean hasSignatureRole (	
			Set<String> externUserRoles,
			SignatureConfig elem) {
		Iterator<String> roles = null;
		if (externUserRoles != null) {
			roles = externUserRoles.iterator();
			while (roles.hasNext()) {
				String next = roles.next();
				if (next.equals(elem.getRole())) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Scans every extern user of the session and keeps the roles of the last one whose user id
	 * matches the logged-in extern user.
	 */
	private Set<String> findRolesforExternUser(Session session) {
		Set<String> roles = null;
		Set<ExternUser> externUserList = session.getExternUserList();
		if(securityInfo.getExternUSER() != null) {
			String userid = securityInfo.getExternUSER().getExternTokenData().getUserid();
			for (Iterator<ExternUser> iterator = externUserList.iterator(); iterator.hasNext();) {
				ExternUser user = iterator.next();
				if (userid.equals(user.getUserid())) {
					roles = user.getRoles();
				}
			}
		}
		return roles;
	}
	    
	/**
	 * Builds one signature_marker annotation from an optional configuration and optional captured
	 * data. Configuration values take precedence for position and posindex, and data supplies the
	 * position only when the configuration has none. Any failure is logged and rethrown as a plain
	 * Exception with the cause attached.
	 */
	protected JSONAnnotation createSignatureInfo(Document doc, String tan, String signatureId, SignatureConfig config, SignatureData data) throws Exception
	{
		try
		{
		JSONAnnotation ret = new JSONAnnotation();
		if (config != null)
		{
	        // Replaces the empty instance above with one filled from the configuration.
	        ret = beanMapper.map(config, JSONAnnotation.class);
	
	        if (config.getPosition() != null)
	        {
	            ret.setPosition(beanMapper.map(config.getPosition(), JSONPagePosition.class));
	        }

	        String anrede = convertnulltoempty(config.getAnrede());
	        String nachname = convertnulltoempty(config.getNachname());
	        String vorname = convertnulltoempty(config.getVorname());
	        // The birth date is formatted like 05.03.1980; a missing date becomes "".
	        String gebdat = (config.getGebdat() != null) ? new SimpleDateFormat("dd.MM.yyyy").format(config.getGebdat()) : ""; 
	        String ort = convertnulltoempty(config.getOrt());
	        String displayname = convertnulltoempty(config.getDisplayname());
	        String dokument = convertnulltoempty(doc.getDisplayname());
	        
	        // The message may span lines; each newline is turned into an HTML break so the text
	        // renders on several lines in the client.
	        String text = signPadInfoMessage.createMessage(
		        		convertnulltoempty(anrede),
		        		convertnulltoempty(vorname),	
		        		convertnulltoempty(nachname),
		        		convertnulltoempty(gebdat),	
		        		convertnulltoempty(ort),	
		        		convertnulltoempty(displayname),	
		        		dokument,
		        		convertnulltoempty(tan) ).replaceAll("\n", "<br/>");  
	        
	        ret.setText(text);
	        
	        // A field without a background colour is drawn transparent.
	        if (config.getBackgroundcolor() == null)
	        {
	            ret.setTransparent(true);
	        }
		}
	
	    ret.setId(signatureId);
	    ret.setType("signature_marker");
	    // Freetext signatures are always required and moveable, while configured ones are fixed
	    // and required only when the configuration says true (null counts as false).
	    ret.setRequired((config != null) ? BooleanUtils.isTrue(config.getRequired()) : true);
	    ret.setMoveable(config == null);
	    ret.setPosindex(config != null && config.getPosindex() != null ? config.getPosindex() : data.getPosindex());
	    
	    if (data != null)
	    {
            if (ret.getPosition() == null)
            {
                ret.setPosition(beanMapper.map(data.getPosition(), JSONPagePosition.class));
            }
            
            // A stored bitmap wins over stroke lines. A bare base64 string gets the PNG data-URI
            // prefix, and a string that already has the prefix is kept as it is.
            if ((data.getSignatureBitmap() != null) && (data.getSignatureBitmap().length() > 0))
            {
            	if (data.getSignatureBitmap().startsWith("data:image/png;base64,") == true)
            	{
            		ret.setSignatureBitmap(data.getSignatureBitmap());
            	}
            	else
            	{
                    ret.setSignatureBitmap("data:image/png;base64," + data.getSignatureBitmap());
            	}
            }
            else if ((data.getLines() != null) && (data.getLines().size() > 0))
            {
            	Image image;
                // The page aspect ratio comes from the configured page, else from the data's page,
                // else the 0,0 overload is used.
                if ( (config != null) && (config.getPosition() != null) )
                {
                    image = getSignature2Image().createSignatureImageAWT(data, 
                    		getDocumentParser().getPageAspectRatio(doc, config.getPosition().getPage().intValue()));
                }
                else if ( (data != null) && (data.getPosition() != null) )
                {
                    image = getSignature2Image().createSignatureImageAWT(data, 
                    		getDocumentParser().getPageAspectRatio(doc, data.getPosition().getPage().intValue()));
                }
                else
                {
                	image = getSignature2Image().createSignatureImageAWT(data, 0d, 0d);
                }
                    
           	    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                // The cast assumes the renderer returns a RenderedImage; otherwise the
                // ClassCastException ends in the catch below.
                ImageIO.write((RenderedImage)image, "PNG", buffer);
                buffer.flush();

                ret.setSignatureBitmap("data:image/png;base64,"+Base64.encodeToString(buffer.toByteArray(), false));
          }
        }
	
	    return ret;
		}
		catch(Exception e)
		{
			Log.jlog.error("Kann BIPRO Signaturfeld nicht erzeugen.", e);
			// The localized message of the cause is appended, e.g. "Kann Signatur nicht erzeugen:
			// " followed by the original text.
			throw new Exception("Kann Signatur nicht erzeugen: " + e.getLocalizedMessage(), e);
		}
	}
	
	/**
	 * Form fields
	 */
	public Collection<JSONAnnotation> getAnnotationMarkers(Document doc)
	{
		Collection<JSONAnnotation> ret = new ArrayList<JSONAnnotation>();
	    // Non-form documents yield an empty list.
	    if (doc.isFormular())
	    {
	        // add form fields        
	        for (AnnotationConfiguration elem : doc.getAnnotationConfigMap())
	        {	
	            // Without a stored value, the marker shows the configured default text.
	            if (false == doc.hasAnnotation(elem.getId()))
	            {
	                // no value set yet
	                JSONAnnotation mappedelem = beanMapper.map(elem, JSONAnnotation.class);
	                mappedelem.setType("annotation_marker_" + elem.getType());
	                // Checkbox and radio texts are normalised to "true" or "false" via
	                // mapCheckboxValue.
	                if (elem.getType().endsWith("checkbox") || elem.getType().endsWith("radio"))
	                {
	                    mappedelem.setText(mapCheckboxValue(elem.getDefaulttext(), elem));
	                }
	                else
	                {
	                    mappedelem.setText(elem.getDefaulttext());
	                }
	                
	                if (elem.getBackgroundcolor() == null)
	                {
	                    mappedelem.setTransparent(true);
	                }
	                ret.add(mappedelem);

	            }
	            else
	            {
	                // use annotation as filled value
	                AnnotationData annot = doc.getAnnotation(elem.getId());
	                // With a stored value, the annotation data is mapped first and the
	                // configuration is then mapped onto the same object, so configured fields
	                // overwrite data fields wherever the mapper writes them. Type and text are set
	                // last, so they come from the config type and the stored text.
	                JSONAnnotation mappedelem = beanMapper.map(annot, JSONAnnotation.class);
	                if (elem.getType().endsWith("combo"))
	                {
	                    // Combo fields start with an empty possible-values array before the
	                    // configuration is mapped onto them.
	                    mappedelem.setPossibleValues(new String[0]);
	                }
	                beanMapper.map(elem, mappedelem);
	                mappedelem.setType("annotation_marker_" + elem.getType());
	                
	                 
	                if (elem.getType().endsWith("checkbox") || elem.getType().endsWith("radio"))
	                {
	                    mappedelem.setText(mapCheckboxValue(annot.getText(), elem));
	                }
	                else
	                {
	                    mappedelem.setText(annot.getText());
	                }
	                
	                if (elem.getBackgroundcolor() == null)
	                {
	                    mappedelem.setTransparent(true);
	                }
	                ret.add(mappedelem);
	            }
	        }
	    }

	    return ret;
	}
	
	/**
	 * Normalises a checkbox text by how many possible values are configured. With none, "true" or
	 * "yes" in any case gives "true". With one value "On", "TRUE" or "On" gives "true" but "on"
	 * gives "false", because that comparison is case-sensitive. With two or more, only "true" in
	 * any case gives "true". Every other text gives "false".
	 */
	protected String mapCheckboxValue(String text, AnnotationConfiguration cfg)
	{
	    String strYes = "Yes";
	    String strTrue = "true";
	    String strFalse = "false";
	
	    int size = cfg.getPossibleValues().size();
	    if (size == 0)
	    {
	        return ((text.equalsIgnoreCase(strTrue) == true) || (text.equalsIgnoreCase(strYes) == true)) ? strTrue : strFalse;
	    }
	    else if (size == 1)
	    {
	        return ((text.equalsIgnoreCase(strTrue) == true) || (text.equals(cfg.getPossibleValues().get(0)) == true)) ? strTrue : strFalse;
	    }
	    else
	    {
	        if (text.equalsIgnoreCase(strTrue) == true)
	        {
	            return strTrue;
	        }
	        else
	        {
	            return strFalse;
	        }
	    }
	}
	
	/**
	 * Get all annotations manually added to the document.
	 */    
	public Collection<JSONAnnotation> getManuallyAddedAnnotations(Document doc)
	{
		Collection<JSONAnnotation> ret = new ArrayList<JSONAnnotation>();
	    // Iteration runs while holding the annotation map's monitor, so code that changes the map
	    // under the same lock cannot do so mid-loop.
	    synchronized (doc.getAnnotationMap())
	    {
	        Iterator<AnnotationData> it = doc.getAnnotationMap().iterator();
	        while (it.hasNext())
	        {
	            AnnotationData elem = it.next();
	            // Only annotations without a form-field configuration count as manual; configured
	            // ones are returned by getAnnotationMarkers.
	            if (false == doc.hasAnnotationConfig(elem.getId()))
	            {
	                JSONAnnotation mappedelem = beanMapper.map(elem, JSONAnnotation.class);
	                mappedelem.setPosition(beanMapper.map(elem.getPosition(), JSONPagePosition.class));
	                // An annotation without a type is reported as "text". Manual annotations are
	                // never required.
	                mappedelem.setType( (elem.getType() != null) ? "annotation_marker_" + elem.getType() : "text" );
	                mappedelem.setRequired(false);
	                ret.add(mappedelem);
	            }
	        }
	    }
	    
	    return ret;
	}
	
	/**
	 * True as soon as one configured signature of a BiPRO document has no signature yet; this
	 * check ignores hidden state. Non-BiPRO documents always give false.
	 */
	public boolean hasSignaturMarkerAnnotations(Document doc) throws Exception
	{
	    if (doc.isBiPRO())
	    {
	        Iterator<SignatureConfig> it = doc.getSignatureConfigMap().iterator();
	        while (it.hasNext())
	        {
	            SignatureConfig elem = it.next();
	            if (false == doc.hasSignature(elem.getId()))
	            {
	                return true;
	            }
	        }
	    }
	    
	    return false;
	}
	
	/**
	 * Every image in the document is returned as an annotation of type "image", with its position
	 * mapped separately.
	 */
	protected Collection<JSONAnnotation> getImageAnnotations(Document doc)
	{
		Collection<JSONAnnotation> ret = new ArrayList<JSONAnnotation>();
		
	    Iterator<ImageAnnotationData> it = doc.getImageMap().iterator();
	    while (it.hasNext())
	    {
	        ImageAnnotationData value = it.next();
	        JSONAnnotation mappedelem = beanMapper.map(value, JSONAnnotation.class);
	        mappedelem.setPosition(beanMapper.map(value.getPosition(), JSONPagePosition.class));
	        mappedelem.setType("image");
	        ret.add(mappedelem);
	    }
	    
	    return ret;
	}	

	/**
	 * Accessors for the injected collaborators. createSignatureInfo reaches the parser and
	 * renderer through the getters, so an instance set here is the one used there.
	 */
	public void setBeanMapper(DozerBeanMapper beanMapper)
	{
		this.beanMapper = beanMapper;
	}

	public DozerBeanMapper getBeanMapper()
	{
		return beanMapper;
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

	public void setDocumentAccessor(DocumentAccessor documentAccessor)
	{
		this.documentAccessor = documentAccessor;
	}

	public DocumentAccessor getDocumentAccessor()
	{
		return documentAccessor;
	}

	public void setSignPadInfoMessage(SignPadInfoMessage signPadInfoMessage)
	{
		this.signPadInfoMessage = signPadInfoMessage;
	}

	public SignPadInfoMessage getSignPadInfoMessage()
	{
		return signPadInfoMessage;
	}

	public void setFieldUtils(FormFieldUtils fieldUtils)
	{
		this.fieldUtils = fieldUtils;
	}

	public FormFieldUtils getFieldUtils()
	{
		return fieldUtils;
	}

	/**
	 * Replaces the component that decides the single-user signing roles in
	 * getSignatureAnnotations.
	 */
	public void setBiproautoconfig(BiPROAutoConfigure biproautoconfig)
	{
		this.biproautoconfig = biproautoconfig;
	}

	public BiPROAutoConfigure getBiproautoconfig()
	{
		return biproautoconfig;
	}

	/**
	 * The replaced factory takes effect on the next getAnnotations call, because a comparator is
	 * created per call.
	 */
	public void setAnnotationComparatorFactory(
	                                           AnnotationComparatorFactory annotationComparatorFactory
	                                          )
	{
		this.annotationComparatorFactory = annotationComparatorFactory;
	}

	public AnnotationComparatorFactory getAnnotationComparatorFactory()
	{
		return annotationComparatorFactory;
	}
}
