/*
 * Reads BiPRO 262 signature fields from a document through the injected reader and merges them
 * into the document's own signature configs. autoConfigureBiPRO262Document first records whether
 * the document already carries signed fields, then merges each field found by the reader into the
 * config with the same field reference, and finally, in role-based sessions, checks every config
 * with canRoleBasedSignatureBeSignedInSingleUserMode. That check builds an effective set of
 * signing channels and role lists from the session, lets non-null caller values override them, and
 * then tests the field's role against primary and secondary rules. The reader is the only field,
 * so the singleton keeps no per-document state between calls.
 */
package de.is2.sign.engine.bipro;

import de.is2.sign.model.signature.SignatureConfig;
import de.is2.sign.service.Log;
import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.ISessionConfigImmutable;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.SessionConfigMutable;
import de.is2.sign.service.model.exceptions.DocumentStoreException;
import de.is2.sign.service.model.exceptions.SignatureReadException;
import de.is2.sign.service.rest.helper.implementation.SignaturePossibillitiesHelperClass;
import de.is2.sign.service.rest.helper.implementation.SignatureRolesForSingleUserModeHelperClass;
import de.is2.sign.service.rest.interfaces.SignaturePossibilitiesInterface;
import de.is2.sign.service.rest.interfaces.SignatureRolesForSingleUserModeInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.BooleanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
@Qualifier("biPROAutoConfigure")
public class BiPROAutoConfigure {

	/**
	 * Every read of the document's BiPRO structure goes through this reader; setBiproreader lets
	 * it be set without Spring injection.
	 */
	@Autowired
	@Qualifier("documentReaderBIPRO262")
	private DocumentReaderBIPRO262 biproreader;

	/**
	 * Returns true exactly when the reader found at least one BiPRO signature config; a
	 * DocumentStoreException during the merge is rethrown, and in a role-based session a config
	 * that cannot be signed raises SignatureReadException.
	 */
	public boolean autoConfigureBiPRO262Document(Document doc, Session session) throws IOException, DocumentStoreException, SignatureReadException
	{
		//Hat das Dokument bereits Signaturen?
		//Wenn ja, dann erlauben wir keine editierbaren Formfelder mehr und disablen diese
		doc.setHasSignedSignatureFields( biproreader.hasSignedSignatureFields(doc));
		// Form editing is only switched off here, never back on, so a document with existing
		// signatures stays locked.
		if(doc.isHasSignedSignatureFields())
		{
			doc.setAllowFormEditing(false);
		}
		// The session's show-hidden and role-based flags decide which configs the reader returns.
		List<SignatureConfig> signatureConfigs =  biproreader.findBiPRO262SignatureConfigs(doc, session.getSessionConfigMutable().isShowHiddenSignatures(), session.getSessionConfigMutable().isSignatureRoleBased());
		//Gefundene BiPRO Felder mit den vorhandenen Signatur Konfigs zusammenführen
        if(signatureConfigs.size() > 0){
        	try {
				// Each reader config is matched to the document's config by the field reference in
				// its position, so the loop needs a position on every reader config.
				for(SignatureConfig bpfield : signatureConfigs) {
					//Find the matching signature config
					SignatureConfig cfg = doc.getSignatureConfig(bpfield.getPosition().getFieldref());
					// A field with no existing config is added as the reader produced it.
					if(cfg == null) {
						cfg = bpfield;
					}
					else if(cfg != null && bpfield != null) {
						//Remove the field FROM THE LIST
						if(doc.removeSignatureConfig(cfg)) {
							// Merging happens only when the existing config was actually removed;
							// if removal reports false, the unmerged existing config is what gets
							// added again below.
							cfg = mergeSignatureConfigField(cfg, bpfield);
						}
					}
					//Re-add the now complete config
					doc.addSignatureConfig(cfg);
				}
			} catch (DocumentStoreException e) {
				// Logged at debug level only and rethrown, so the caller still sees the failure.
				Log.jlog.debug("Error reading bipro fields", e);
				throw e;
			}
        }
		//Prüfung der Unterschriftskonfigs auf Unterschriftbarkeit
		if( session.getSessionConfigMutable().isSignatureRoleBased() )
		{
			// The check covers every config of the document, not just the merged BiPRO ones.
			for(SignatureConfig cfg : doc.getSignatureConfigMap()){
				// Passing null for all three overrides means only the session decides, and both
				// primary and secondary signing are asked for. A config whose role is null always
				// fails and aborts the whole upload step.
				if( ! canRoleBasedSignatureBeSignedInSingleUserMode(cfg, session, null, null, null ))
				{
					throw new SignatureReadException("No sign possibility for field "+cfg.getId()+" with techrole "+cfg.getRole(),"upload.error.sigconfigfailed.nosignpossibility");
				}
			}
		}
		// The result reflects only whether the reader found BiPRO fields; a failed merge throws
		// instead.
		if(signatureConfigs.size() > 0)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Copies a value from bpfield into cfg only where cfg has null and bpfield has a value, so
	 * existing settings always win. For example, cfg role "kunde" with bpfield role "berater"
	 * stays "kunde", while a null display name in cfg takes bpfield's. cfg is changed in place and
	 * returned.
	 */
	private SignatureConfig mergeSignatureConfigField(SignatureConfig cfg, SignatureConfig bpfield) {
		if(cfg.getPosition() == null && bpfield.getPosition() != null) {
			cfg.setPosition(bpfield.getPosition());
		}
		if(cfg.getRole() == null && bpfield.getRole() != null) {
			cfg.setRole(bpfield.getRole());
		}
		if(cfg.getDisplayname() == null && bpfield.getDisplayname() != null) {
			cfg.setDisplayname(bpfield.getDisplayname());
		}
		if(cfg.getAnrede() == null && bpfield.getAnrede() != null) {
			cfg.setAnrede(bpfield.getAnrede());
		}
		if(cfg.getVorname() == null && bpfield.getVorname() != null) {
			cfg.setVorname(bpfield.getVorname());
		}
		if(cfg.getNachname() == null && bpfield.getNachname() != null) {
			cfg.setNachname(bpfield.getNachname());
		}
		if(cfg.getGebdat() == null && bpfield.getGebdat() != null) {
			cfg.setGebdat(bpfield.getGebdat());
		}
		if(cfg.getOrt() == null && bpfield.getOrt() != null) {
			cfg.setOrt(bpfield.getOrt());
		}
		if(cfg.getPosindex() == null && bpfield.getPosindex() != null) {
			cfg.setPosindex(bpfield.getPosindex());
		}
		if(cfg.getRequired() == null && bpfield.getRequired() != null) {
			cfg.setRequired(bpfield.getRequired());
		}
		if(cfg.getVersion() == null && bpfield.getVersion() != null) {
			cfg.setVersion(bpfield.getVersion());
		}
		if(cfg.getShowdate() == null && bpfield.getShowdate() != null) {
			cfg.setShowdate(bpfield.getShowdate());
		}
		if(cfg.getShowlocation() == null && bpfield.getShowlocation() != null) {
			cfg.setShowlocation(bpfield.getShowlocation());
		}
		if(cfg.getShowtext() == null && bpfield.getShowtext() != null) {
			cfg.setShowtext(bpfield.getShowtext());
		}
		if(cfg.getMisc() == null && bpfield.getMisc() != null) {
			cfg.setMisc(bpfield.getMisc());
		}
		if(cfg.getSignatureexists() == null && bpfield.getSignatureexists() != null) {
			cfg.setSignatureexists(bpfield.getSignatureexists());
		}
		if(cfg.getAppendonly() == null && bpfield.getAppendonly() != null) {
			cfg.setAppendonly(bpfield.getAppendonly());
		}
		if(cfg.getTechid() == null && bpfield.getTechid() != null) {
			cfg.setTechid(bpfield.getTechid());
		}
		if(cfg.getFont() == null && bpfield.getFont() != null) {
			cfg.setFont(bpfield.getFont());
		}
		if(cfg.getMaxlen() == null && bpfield.getMaxlen() != null) {
			cfg.setMaxlen(bpfield.getMaxlen());
		}
		if(cfg.getExactlen() == null && bpfield.getExactlen() != null) {
			cfg.setExactlen(bpfield.getExactlen());
		}
		if(cfg.getScript() == null && bpfield.getScript() != null) {
			cfg.setScript(bpfield.getScript());
		}
		if(cfg.getBackgroundcolor() == null && bpfield.getBackgroundcolor() != null) {
			cfg.setBackgroundcolor(bpfield.getBackgroundcolor());
		}
		if(cfg.getBordercolor() == null && bpfield.getBordercolor() != null) {
			cfg.setBordercolor(bpfield.getBordercolor());
		}
		if(cfg.getBordersize() == null && bpfield.getBordersize() != null) {
			cfg.setBordersize(bpfield.getBordersize());
		}
		if(cfg.getBorderstyle() == null && bpfield.getBorderstyle() != null) {
			cfg.setBorderstyle(bpfield.getBorderstyle());
		}
		if(cfg.getQuickinfo() == null && bpfield.getQuickinfo() != null) {
			cfg.setQuickinfo(bpfield.getQuickinfo());
		}
		if(cfg.getVisibility() == null && bpfield.getVisibility() != null) {
			cfg.setVisibility(bpfield.getVisibility());
		}
		if(cfg.getTextcolor() == null && bpfield.getTextcolor() != null) {
			cfg.setTextcolor(bpfield.getTextcolor());
		}
		if(cfg.getTextalign() == null && bpfield.getTextalign() != null) {
			cfg.setTextalign(bpfield.getTextalign());
		}
		if(cfg.getSize() == null && bpfield.getSize() != null) {
			cfg.setSize(bpfield.getSize());
		}
		// The returned object is the same cfg that was passed in, not a new config.
		return cfg;

	}

	
	/**
	 * Delegates straight to the reader, which decides the document's read/write ability.
	 */
	public ReadWriteAbility canReadOrWrite(Document doc) {
		return biproreader.canReadOrWrite(doc);
	}
	
	/**
	 * Die als Parameter übergebenen SignatureRolesForSingleUserModeInterface und SignaturePossibilitiesInterface
	 * überschreiben die Konfuration der Session!
	 * @param cfg
	 * @param session
	 * @param signaturePossibilities
	 * @param singleUserRoleBasedSignatures
	 * @param isPrimaerunterschrift
	 * @return
	 */
	public boolean canRoleBasedSignatureBeSignedInSingleUserMode(
			SignatureConfig cfg,
			@NotNull
			Session session,
			SignaturePossibilitiesInterface signaturePossibilities,
			SignatureRolesForSingleUserModeInterface singleUserRoleBasedSignatures,
			Boolean isPrimaerunterschrift) {

		// Caller values override the session, field by field; a null argument leaves the session's
		// values in place.
		SignaturePossibilitiesInterface mergedSignaturePossibilities = mergeSignaturePossibilities(signaturePossibilities, session);
		SignatureRolesForSingleUserModeInterface mergedSignatureRolesForSingleUserMode = mergeSingleUserRoleBasedSignaturePossibilities(singleUserRoleBasedSignatures, session);
		// A null flag asks for both kinds; true asks only for primary, false only for secondary.
		boolean isPrimaerUnterschriftGefragt = isPrimaerunterschrift != null ? isPrimaerunterschrift : true;
		boolean isSekundaerUnterschriftGefragt = isPrimaerunterschrift != null ? !isPrimaerunterschrift : true;

		// For example, with isPrimaerunterschrift false, the primary branch is passed false
		// regardless of channels, so only the secondary roles and channels can make the field
		// signable.
		return canRoleBasedSignatureBeSignedInSingleUserMode(cfg,
				mergedSignatureRolesForSingleUserMode.getRollenZuPrimaerUnterschrift(),
				mergedSignatureRolesForSingleUserMode.getRollenZuSekundaerUnterschrift(),
				isPrimaerUnterschriftGefragt && isPrimaerUnterschriftMoeglich(mergedSignaturePossibilities),
				isSekundaerUnterschriftGefragt && isSekundaerUnterschriftMoeglich(mergedSignaturePossibilities));
	}

	/**
	 *
	 * @param cfg SignatureConfig auf die Rolle geprüft werden soll. Darf nicht null sein!
	 * @param rollenZuPrimaerUnterschrift
	 * @param rollenZuSekundaerUnterschrift
	 * @param primaerUnterschriftMoeglich
	 * @param sekundaerUnterschriftMoeglich
     * @return
     */
	protected boolean canRoleBasedSignatureBeSignedInSingleUserMode(
			SignatureConfig cfg,
			ArrayList<String> rollenZuPrimaerUnterschrift,
			ArrayList<String> rollenZuSekundaerUnterschrift,
			boolean primaerUnterschriftMoeglich,
			boolean sekundaerUnterschriftMoeglich) {

		// cfg must not be null; only its role is inspected.
		String unterschriftsRolle = cfg.getRole();

		// keine Prüfung bei Feldern ohne Rolle (=Formfelder) möglich
		if(null == unterschriftsRolle) {
			// Fields without a role are form fields and can never be confirmed as signable here.
			return false;
		}

		// Nur wenn Berater unterschreibt, sind die Primär-Rollen des Beraters gefragt
		if( primaerUnterschriftMoeglich
				&& ((null != rollenZuPrimaerUnterschrift // wenn explizit null, ist nur die Rolle "berater" erlaubt.
				&& (rollenZuPrimaerUnterschrift.contains("*") || rollenZuPrimaerUnterschrift.contains(unterschriftsRolle)))
				|| "berater".equalsIgnoreCase(unterschriftsRolle) )) {

			// Primary signing succeeds when a primary channel is possible and either the role list
			// contains "*" or the role, or the role is "berater", case-insensitively, whatever the
			// list holds. For example, role "makler" with list ["*"] passes; with a null list only
			// "berater" passes.
			return true;
		}
		else {
			// Nur wenn Kunde unterschreibt, sind die Sekundär-Rollen des Beraters gefragt
			if( sekundaerUnterschriftMoeglich
					&& ((null != rollenZuSekundaerUnterschrift // wenn explizit null, ist nur die Rolle "kunde" erlaubt.
					&& (rollenZuSekundaerUnterschrift.contains("*") || rollenZuSekundaerUnterschrift.contains(unterschriftsRolle)))
					|| "kunde".equalsIgnoreCase(unterschriftsRolle) )) {

				// Secondary signing mirrors the primary rule, with "kunde" as the role that is
				// accepted even without a list.
				return true;
			}
		}
		// For example, role "kunde" with no secondary channel enabled and no primary list match
		// ends here with false.
		return false;
	}
	
	/**
	 * Primary signing is possible when at least one of the five channels is explicitly true; null
	 * counts as false.
	 */
	protected static boolean isPrimaerUnterschriftMoeglich(SignaturePossibilitiesInterface signaturePossibilities)
	{
		// Nicht gesetzte Felder gelten als false
		if( BooleanUtils.isTrue(signaturePossibilities.getAppSupport())
			|| BooleanUtils.isTrue(signaturePossibilities.getApplosPerEmail())
			|| BooleanUtils.isTrue(signaturePossibilities.getApplosPerSms())
			|| BooleanUtils.isTrue(signaturePossibilities.getUpadSupport())
			|| BooleanUtils.isTrue(signaturePossibilities.getApplosPerTouch())
			) {
			return true;
		}
		return false;
	}
	
	/**
	 * Secondary signing looks only at the three customer channels, not at upad or touch.
	 */
	protected static boolean isSekundaerUnterschriftMoeglich(SignaturePossibilitiesInterface signaturePossibilities)
	{
		// Nicht gesetzte Felder gelten als false
		if( BooleanUtils.isTrue(signaturePossibilities.getAppKundeSupport())
			|| BooleanUtils.isTrue(signaturePossibilities.getApplosKundePerEmail())
			|| BooleanUtils.isTrue(signaturePossibilities.getApplosKundePerSms())
			){
			return true;
		}
		return false;
	}

	/**
	 * Erzeugt ein SignaturePossibilitiesInterface aus der Session, überschrieben mit den ggf. übergebenen Werten aus
	 * input.
	 * @param input
	 * @param session ohne Session wird ein leeres SignaturePossibilitiesInterface geliefert
	 * @return
	 */
	public static SignaturePossibilitiesInterface mergeSignaturePossibilities(
			SignaturePossibilitiesInterface input,
			Session session) {

		// With no session, the helper is returned without any setter being called.
		SignaturePossibillitiesHelperClass mergedSignaturePossibillities = new SignaturePossibillitiesHelperClass();
		if(null == session) {
			Log.jlog.warn("no session found for merging signaturepossibilities. " +
					"continue with empty signaturepossibility set.");
			return mergedSignaturePossibillities;
		}
		// A null input is treated as an input with no overrides, so every value falls back to the
		// session.
		if(null== input) {
			input = new SignaturePossibillitiesHelperClass();
		}
		SessionConfigMutable sessionConfigMutable = session.getSessionConfigMutable();
		// Only upad support has a three-level fallback: input, then the mutable session value,
		// then the immutable session default. Because toBooleanDefaultIfNull returns a primitive,
		// the channels set through it always end up true or false.
		ISessionConfigImmutable sessionConfigImmutable = session.getSessionConfigImmutable();

		// Übergebene Parameter überschreiben die aus der Session
		mergedSignaturePossibillities.setUpadSupport(
				BooleanUtils.toBooleanDefaultIfNull(
						input.getUpadSupport(),
						BooleanUtils.toBooleanDefaultIfNull(sessionConfigMutable.getUpadSupport(),
								sessionConfigImmutable.isUpadSupport())));

		mergedSignaturePossibillities.setAppSupport(
				BooleanUtils.toBooleanDefaultIfNull(
						input.getAppSupport(),
						sessionConfigMutable.getAppSupport()));

		mergedSignaturePossibillities.setApplosPerEmail(
				BooleanUtils.toBooleanDefaultIfNull(
						input.getApplosPerEmail(),
						sessionConfigMutable.getApplosSupportSendPerMail()));

		mergedSignaturePossibillities.setApplosPerSms(
				BooleanUtils.toBooleanDefaultIfNull(
						input.getApplosPerSms(),
						sessionConfigMutable.getApplosSupportSendPerSms()));

		// Touch uses no boolean default, so if neither input nor session sets it, it stays null,
		// which isPrimaerUnterschriftMoeglich treats as false.
		mergedSignaturePossibillities.setApplosPerTouch(
				input.getApplosPerTouch() != null ? input.getApplosPerTouch() :
				sessionConfigMutable.getApplosPerTouch() != null ? sessionConfigMutable.getApplosPerTouch() : null);

		// The three customer channels below feed isSekundaerUnterschriftMoeglich.
		mergedSignaturePossibillities.setAppKundeSupport(
				BooleanUtils.toBooleanDefaultIfNull(
						input.getAppKundeSupport(),
						sessionConfigMutable.getAppKundeSupport()));

		mergedSignaturePossibillities.setApplosKundePerEmail(
				BooleanUtils.toBooleanDefaultIfNull(
						input.getApplosKundePerEmail(),
						sessionConfigMutable.getApplosKundeSupportSendPerMail()));

		mergedSignaturePossibillities.setApplosKundePerSms(
				BooleanUtils.toBooleanDefaultIfNull(
						input.getApplosKundePerSms(),
						sessionConfigMutable.getApplosKundeSupportSendPerSms()));

		return mergedSignaturePossibillities;
	}

	public static SignatureRolesForSingleUserModeInterface mergeSingleUserRoleBasedSignaturePossibilities(
			SignatureRolesForSingleUserModeInterface input,
			Session session) {

		SignatureRolesForSingleUserModeHelperClass mergedSignatureRolesForSingleUserMode = new SignatureRolesForSingleUserModeHelperClass();

		// Normalising input first means the override checks below never have to test input itself
		// for null.
		if(null == input) {
			input = new SignatureRolesForSingleUserModeHelperClass();
		}
		// With no session, the helper is returned without any role lists being set.
		if(null == session) {
			Log.jlog.warn("no session found for merging signaturerolesforsingleusermode. " +
					"continue with empty signaturerolesforsingleusermode set.");
			return mergedSignatureRolesForSingleUserMode;
		}

		SessionConfigMutable sessionConfigMutable = session.getSessionConfigMutable();

		// Session lists are set first so that any list the caller leaves null keeps the session
		// value.
		mergedSignatureRolesForSingleUserMode.setRollenZuPrimaerUnterschrift(sessionConfigMutable.getRollenZuPrimaerUnterschrift());
		mergedSignatureRolesForSingleUserMode.setRollenZuSekundaerUnterschrift(sessionConfigMutable.getRollenZuSekundaerUnterschrift());

		// Wenn übergebene Parameter null sind, bleiben aus Session
		if(null != input.getRollenZuPrimaerUnterschrift()) {
			mergedSignatureRolesForSingleUserMode.setRollenZuPrimaerUnterschrift(input.getRollenZuPrimaerUnterschrift());
		}
		if(null != input.getRollenZuSekundaerUnterschrift()) {
			mergedSignatureRolesForSingleUserMode.setRollenZuSekundaerUnterschrift(input.getRollenZuSekundaerUnterschrift());
		}
		return mergedSignatureRolesForSingleUserMode;
	}

	/**
	 * Replaces the reader used by every later call on this singleton.
	 */
	public void setBiproreader(DocumentReaderBIPRO262 biproreader) {
		this.biproreader = biproreader;
	}

	public DocumentReaderBIPRO262 getBiproreader() {
		return biproreader;
	}
}
