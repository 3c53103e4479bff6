/*
 * Builds and sends the server-side callback that reports a newly created signature.
 * doSignatureCallback looks up the signature's config and any external signer, builds a
 * JSONSignatureCreatedData with signature details and signature counts for the session, the role
 * and the external signer, and serializes it to JSON with Jackson. It then gets the callback URL
 * from InSignBaseService for the session and signer and hands the JSON to ServerSideCallback under
 * the SIGNATURERSTELLT event id.
 */
package de.is2.sign.callback;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.is2.sign.controller.ServerSideCallback;
import de.is2.sign.model.signature.SignatureConfig;
import de.is2.sign.model.signature.SignatureData;
import de.is2.sign.service.InSignBaseService;
import de.is2.sign.service.Log;
import de.is2.sign.service.model.ExternUser;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.rest.ServerSideCallBackEventIDs;
import de.is2.sign.service.rest.SignaturDurchfuehrungswegIDs;
import de.is2.sign.service.rest.json.JSONSignatureCreatedData;
import de.is2.sign.service.rest.json.JSONSignatureStatus;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class SignatureCreatedCallback {
	
	@Autowired
	private InSignBaseService baseservice;
	
	@Autowired
	private ServerSideCallback serverSideCallback;
	
	
	/**
	 * The external signer, which may be null, is used both for the counts and for choosing the
	 * callback URL.
	 */
	public void doSignatureCallback(Session session, SignatureData signature, HttpServletRequest request) {
		//find signaturconfig for the executed signature
		SignatureConfig signatureConfigForSignature = session.findConfigForSignature(signature);
		
		//check if the executed signature was done by an external signer
		ExternUser externalSigner = session.findExternUserForSignature(signature);
		
		//construct callback data
		JSONSignatureCreatedData oData  = createCallbackData(session, signature, signatureConfigForSignature, externalSigner);
		
		//serialize data
		ObjectMapper oObjectMapper = new ObjectMapper();
		// Declared outside the try block so the error log can name the event.
		ServerSideCallBackEventIDs oEventID = ServerSideCallBackEventIDs.SIGNATURERSTELLT;
		
		try {
			// If serialization fails, no callback is sent and only an error is logged.
			String strData = oObjectMapper.writeValueAsString(oData);
			
			//get callback uri for session/externalSigner and call this uri with data
			String serverSideCallBackURL = baseservice.getServerSideCallbackUrl(session, externalSigner);
			serverSideCallback.doCallback(session.getId(), serverSideCallBackURL, oEventID, strData);
		} catch (JsonProcessingException oEx) {
			Log.jlog.error("Callback " + oEventID.toString() + "konnte nicht ausgeführt werden.", oEx);
		}
	}
	
	
	private JSONSignatureCreatedData createCallbackData(Session session, SignatureData signature, SignatureConfig signatureConfigForSignature, ExternUser externalSigner) {
		JSONSignatureCreatedData data = new JSONSignatureCreatedData();
		// The signing route is always reported as MTAN by this code.
		data.setSignaturDurchfuehrungsweg(SignaturDurchfuehrungswegIDs.MTAN.toString());
		data.setServerTimestamp(signature.getServertimestamp());
		data.setDokumentName(signature.getDokumentname());
		data.setDokumentChecksum(signature.getDokumentchecksum());
		data.setSigner(signature.getSigner());
		
		// Role and display name stay null when no config was found for the signature, and then the
		// role fields and role counts are left out.
		String signatureRole = (signatureConfigForSignature != null)? signatureConfigForSignature.getRole() : null;
		String signatureDisplayname = (signatureConfigForSignature != null)? signatureConfigForSignature.getDisplayname() : null;
		
		//add role info
		if (signatureRole != null) {
			data.setRole(signatureRole);
			data.setSignatureStatusRole(createSignatureStatusForRole(session, signatureRole));
		}

		//add displayname info
		if (signatureDisplayname != null) {
			data.setDisplayname(signatureDisplayname);
		}
		
		//add session status info
		data.setSignatureStatusSession(createSignatureStatusForSession(session));
		
		//add external signer info
		if (externalSigner != null) {
			JSONSignatureStatus signatureStatusSigner = createSignatureStatusForSigner(session, externalSigner);
			
			data.setSignatureStatusExternalSigner(signatureStatusSigner);
		}

		return data;
	}
	
	
	private JSONSignatureStatus createSignatureStatusForSession(Session session) {
		JSONSignatureStatus signatureStatusSession = new JSONSignatureStatus();
		// Total counts include optional signatures; the two "needed" counts are asked of the
		// session with false.
		signatureStatusSession.setNumSignatures(session.getNumberOfSignaturesNeededWithOptional());
		signatureStatusSession.setNumSignaturesDone(session.getNumberOfSignatures());
		signatureStatusSession.setNumSignaturesNeeded(session.getNumberOfSignaturesNeeded(false));
		signatureStatusSession.setNumSignaturesNeededDone(session.getNumberOfSignaturesNeededDone(false));
		
		return signatureStatusSession;
	}
		
	/**
	 * Uses the session's counts for a single role.
	 */
	private JSONSignatureStatus createSignatureStatusForRole(Session session, String role) {
		JSONSignatureStatus signatureStatusSession = new JSONSignatureStatus();
		signatureStatusSession.setNumSignatures(session.getNumberOfSignaturesForRole(role));
		signatureStatusSession.setNumSignaturesDone(session.getNumberOfSignaturesDoneForRole(role));
		signatureStatusSession.setNumSignaturesNeeded(session.getNumberOfSignaturesNeededForRole(role));
		signatureStatusSession.setNumSignaturesNeededDone(session.getNumberOfSignaturesNeededDoneForRole(role));

		return signatureStatusSession;
	}
	
	private JSONSignatureStatus createSignatureStatusForSigner(Session session, ExternUser externalSigner) {
		// The signer's figures are sums over all of the signer's roles; with no roles all four
		// stay 0.
		int numSignaturesForSigner = 0;
		int numSignaturesDoneForSigner = 0;
		int numSignaturesNeededForSigner = 0;
		int numSignaturesNeededDoneForSigner = 0;

		// For example, roles A (2 signatures, 1 done) and B (1 signature, 0 done) give 3
		// signatures and 1 done; a role listed twice is counted twice.
		for (String role:externalSigner.getRoles()) {
			numSignaturesForSigner += session.getNumberOfSignaturesForRole(role);
			numSignaturesDoneForSigner += session.getNumberOfSignaturesDoneForRole(role);
			numSignaturesNeededForSigner += session.getNumberOfSignaturesNeededForRole(role);
			numSignaturesNeededDoneForSigner += session.getNumberOfSignaturesNeededDoneForRole(role);
		}
		
		JSONSignatureStatus signatureStatusSigner = new JSONSignatureStatus();
		signatureStatusSigner.setNumSignatures(numSignaturesForSigner);
		signatureStatusSigner.setNumSignaturesDone(numSignaturesDoneForSigner);
		signatureStatusSigner.setNumSignaturesNeeded(numSignaturesNeededForSigner);
		signatureStatusSigner.setNumSignaturesNeededDone(numSignaturesNeededDoneForSigner);
		
		return signatureStatusSigner;
	}
}
