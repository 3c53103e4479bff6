/*
 * Builds and stamps the signature data of a document. createModelSignature merges a client's JSON
 * annotation into a new or existing SignatureData. It takes the position from a SignatureConfig
 * when one is given, otherwise from the annotation, and assigns a tab index through calcPosIndex
 * when none is set. copyFromConfig copies display settings from a config. fillSignData then
 * records the details of the signing act from the HTTP request, the session and the security
 * context, including the signer's contact data, which is resolved through the session's extern
 * users or the UserAccessor.
 */
package de.is2.sign.service.model.accessor;

import de.is2.sign.model.signature.ICommonAnnotationData;
import de.is2.sign.model.signature.IFieldConfiguration;
import de.is2.sign.model.signature.PagePosition;
import de.is2.sign.model.signature.SignatureConfig;
import de.is2.sign.model.signature.SignatureData;
import de.is2.sign.model.signature.SignatureInfo;
import de.is2.sign.security.core.AutenticatedExternUser;
import de.is2.sign.security.core.SecurityInfo;
import de.is2.sign.service.model.AnnotationData;
import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.ExternUser;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.User;
import de.is2.sign.service.rest.json.JSONAnnotation;
import de.is2.sign.util.TimeUtil;

import javax.servlet.http.HttpServletRequest;

import org.dozer.DozerBeanMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_SINGLETON)
public class SignatureAccessor {
	
	@Autowired
	private DozerBeanMapper beanMapper;
	
	@Autowired
	private SecurityInfo securityInfo;
	
	@Autowired
	private UserAccessor userAccessor;

	/**
	 * Copies the presentation and validation settings field by field; position and posindex are
	 * not touched here, since createModelSignature sets those. Without a config only required is
	 * reset to false, and every other value keeps what it had.
	 */
	public void copyFromConfig(SignatureConfig signatureConfig, SignatureData signdata) {
		if (signatureConfig!=null) {
			signdata.setRequired(signatureConfig.getRequired());
			signdata.setFont(signatureConfig.getFont());
			signdata.setMaxlen(signatureConfig.getMaxlen());
			signdata.setScript(signatureConfig.getScript());
			signdata.setBackgroundcolor(signatureConfig.getBackgroundcolor());
			signdata.setBordercolor(signatureConfig.getBordercolor());
			signdata.setBordersize(signatureConfig.getBordersize());
			signdata.setBorderstyle(signatureConfig.getBorderstyle());
			signdata.setQuickinfo(signatureConfig.getQuickinfo());
			signdata.setVisibility(signatureConfig.getVisibility());
			signdata.setTextcolor(signatureConfig.getTextcolor());
			signdata.setTextalign(signatureConfig.getTextalign());
		} else {
			signdata.setRequired(false);
		}
			
	}

	public SignatureData createModelSignature(Document doc, JSONAnnotation field, String id, SignatureData signature,
			SignatureConfig signatureConfig) {
		
		// Reuses the caller's object when one is given, so any field not overwritten below keeps
		// its earlier value.
		SignatureData signdata = signature;
		if(signdata == null) {
			signdata = new SignatureData();
		}
		if (field.getSignatureData()!=null) {
			beanMapper.map(field.getSignatureData(), signdata);
		}
	
		if (signatureConfig!=null) {
			// A config's position and index take precedence over any position the client sent.
			signdata.setPosition(signatureConfig.getPosition().deepcopy());
			signdata.setPosindex(signatureConfig.getPosindex());
		} else if (field.getPosition()!=null) {
			if (signdata.getPosition()==null) {
				signdata.setPosition(new PagePosition());
			}
			// The field reference is saved before the mapping and restored after it, so the
			// client's position data cannot change which form field the signature is bound to.
			String fieldref=signdata.getPosition().getFieldref();
			beanMapper.map(field.getPosition(), signdata.getPosition());
			signdata.getPosition().setFieldref(fieldref);
		}

		// Null and 0 both mean that no index is assigned. The signature then goes after the
		// highest index on its page; for example, indexes 2 and 5 on page 1 give 6. This needs a
		// position, because calcPosIndex reads its page.
		if (signdata.getPosindex()==null || signdata.getPosindex()==0 ) {
			signdata.setPosindex(calcPosIndex(signdata, doc));
		}
		
		if (field.getSignatureDataEncrypted()!=null) {
			signdata.setSignatureDataEncrypted(field.getSignatureDataEncrypted());
		}
		if (field.getSignatureInfo()!=null) {
			// A fresh SignatureInfo replaces the previous one before mapping, so no older info
			// values survive.
			signdata.setSignatureInfo(new SignatureInfo());
			beanMapper.map(field.getSignatureInfo(), signdata.getSignatureInfo());
		}
		
		// The id argument always overwrites any id the mapping may have set.
		signdata.setId(id);
		
		return signdata;
	}

	public void fillSignData(HttpServletRequest request, Session session, Document doc, SignatureData signdata) {
		signdata.setDokumentchecksum(doc.calcChecksum());
		signdata.setDokumentname(doc.getDocumentStorage().getUploadedFileName()+":"+doc.getDisplayname());
		signdata.setTransaktionsnummer(session.getTransaktionsnummer());
		signdata.setServertimestamp(TimeUtil.getUTCTimeStamp());
		signdata.setClientip(request.getRemoteAddr());
		signdata.setServerip(request.getLocalAddr());
		signdata.setServername(request.getLocalName());
        String header = request.getHeader("user-agent");
        if (header!=null) {
        	// The user agent is cut to at most 250 characters; a missing header stays null.
        	header = header.substring(0,Math.min(250, header.length()));
        }
		signdata.setUseragent(header);
		// The authenticated user name wins; the session's user is the fallback when the security
		// context has none.
		signdata.setSigner(securityInfo.getUserName()!=null?securityInfo.getUserName():session.getUser());
		String signerContactData = getSignerContactData(session, signdata);
		// The contact string cannot be null because it comes from String.format, so cutToMaxLength
		// may call length() on it.
		signdata.setSignerContactData(cutToMaxLength(signerContactData, 500));
	}

	/**
	 * Returns str unchanged when it has at most maxLength characters, otherwise only its first
	 * maxLength characters.
	 */
	private String cutToMaxLength(String str,int maxLength) {
		if (str.length()<=maxLength) 
			return str;
		return str.substring(0,maxLength);
	}

	/**
	 * Resolves email and mobile in three cases. An extern signer found for this signature supplies
	 * both. A non-extern session supplies its user's email, with the user loaded or created by
	 * UserAccessor. Otherwise the extern recipient from the session's mail data is used. Without
	 * an extern signer the mobile part stays empty and trim removes the trailing space.
	 */
	protected String getSignerContactData(Session session, SignatureData signdata) {
		
		String email="";
		String mobile="";
		ExternUser externalSigner = findExternalSigner(session, signdata);;
		if (externalSigner!=null) {
			email=externalSigner.getRecipient();
			mobile=externalSigner.getRecipientsms();
		} else if (!session.isExtern()){
			User user = userAccessor.getUser(session.getUser());
			if (user!=null) {
				email=user.getEmail();
			}
		} else {
			email=session.getMaildata().getEmpfaengerExtern();
		}
		return String.format("%s %s", email, mobile).trim();
	}

	/**
	 * First asks the session for the extern user bound to this signature. Failing that, it looks
	 * up the currently authenticated extern user in the session by the user id in its token data.
	 * Returns null when neither applies.
	 */
	private ExternUser findExternalSigner(Session session, SignatureData signdata) {
		ExternUser externalSigner = session.findExternUserForSignature(signdata);
		if (externalSigner!=null)
			return externalSigner;
		
		AutenticatedExternUser externUSER = securityInfo.getExternUSER();
		if (externUSER!=null) {
			String idExternUser = externUSER.getExternTokenData().getUserid();
			return session.findExternUser(idExternUser);
		}
		
		return null;
	}
	
	/**
	 * ermittelt den höchsten Positionsindex (TabIndex) auf der Seite, auf der
	 * die Signatur liegt
	 */
	public int calcPosIndex(ICommonAnnotationData data, Document doc) {
		// Only fields on this page count toward the maximum.
		int page=data.getPosition().getPage();
		int maxTabIndex=0;
		for (IFieldConfiguration cfg: doc.getSignatureConfigMap()) {
			maxTabIndex=calcMaxIndex(cfg.getPosition(),cfg.getPosindex(),maxTabIndex,page);
		}
		for (IFieldConfiguration cfg: doc.getAnnotationConfigMap()) {
			maxTabIndex=calcMaxIndex(cfg.getPosition(),cfg.getPosindex(),maxTabIndex,page);
		}
		for (AnnotationData cfg: doc.getAnnotationMap()) {
			maxTabIndex=calcMaxIndex(cfg.getPosition(),cfg.getPosindex(),maxTabIndex,page);
		}
		// Signatures whose index is still null are skipped, since calcMaxIndex takes an int and
		// unboxing null would throw.
		for (SignatureData cfg: doc.getSignatureMap()) {
			if (cfg.getPosindex()!=null)
				maxTabIndex=calcMaxIndex(cfg.getPosition(),cfg.getPosindex(),maxTabIndex,page);
		}
		// One past the highest index found on the page; a page with no indexed fields yields 1.
		return maxTabIndex+1;
	}

	/**
	 * Returns the larger of maxTabIndex and posIndex when pos lies on page, otherwise maxTabIndex
	 * unchanged, so callers can fold it over many fields.
	 */
	public int calcMaxIndex(PagePosition pos, int posIndex, int maxTabIndex, int page) {
		if (pos.getPage()==page) {
			maxTabIndex=Math.max(maxTabIndex,posIndex);
		} 
		return maxTabIndex;
	}
	
}
