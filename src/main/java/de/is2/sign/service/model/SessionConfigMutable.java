/*
 * Holds the settings of one signing session, both as a Spring prototype bean and as a JPA entity,
 * and stores them in two ways. Settings that are plain columns are read and written by JPA
 * directly. The @Transient settings whose accessors Jackson does not ignore are turned into the
 * propertiesJson blob by prePersist and copied back onto the entity by postLoad once a row is
 * loaded. Spring fills the @Value fields only on instances it creates, so a loaded entity gets its
 * values from columns and the blob, or else keeps its field initializers. Free-form JSON in
 * additionalValues is parsed lazily into a map, and updateProperty sends a named change either
 * into that map or onto a declared field by reflection.
 */
package de.is2.sign.service.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.PostLoad;
import javax.persistence.PrePersist;
import javax.persistence.Transient;
import javax.validation.constraints.Size;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@Entity
public class SessionConfigMutable implements ISessionConfigMutable {
	/**
	 * Generated on insert and 0 until the entity has been persisted. Jackson ignores it, so the
	 * blob never carries or overwrites the key.
	 */
	@Id
	@GeneratedValue
	@JsonIgnore
	private long dbid;
	/**
	 * Filled only when Spring creates the bean. Jackson ignores it, so the blob neither stores nor
	 * restores it.
	 */
	@Value("${devMode}")
	@JsonIgnore
	private boolean devMode;
	@Value("${photoupload.enabled}")
	@JsonIgnore
	private boolean photoUploadEnabled;
	/**
	 * Configured default stored in its own column. Its accessors are Jackson-ignored, so the blob
	 * does not hold a second copy.
	 */
	@Value("${photoupload.type}")
	private String photoUploadType;
	/**
	 * Column-backed and kept out of the blob, unlike aushaendigenBestaetigungspflicht below, which
	 * has no column and is stored only inside propertiesJson.
	 */
	@Value("${session.aushaendigenpflicht}")
	@JsonIgnore
	private boolean aushaendigenPflicht;
	/**
	 * Not a column, and its getter is not ignored, so it is stored only inside propertiesJson.
	 * Stays null until set.
	 */
	@Transient
	private Boolean aushaendigenBestaetigungspflicht = null;
	/**
	 * Configured flag that Jackson ignores. A loaded entity reads it from its column.
	 */
	@JsonIgnore
	@Value("${pdf.showHiddenSignatures}")
	private boolean showHiddenSignatures;
	@Value("${unterschriften.rollenbasiert.aktiv}")
	@Transient
	private boolean signatureRoleBased = false;
	/**
	 * Transient, like the list below. Both lists survive a reload only through propertiesJson and
	 * are null until set.
	 */
	@Transient
	private ArrayList<String> rollenZuPrimaerUnterschrift;
	/**
	 * Compared and hashed through ArrayList.equals and hashCode, which depend on element order, so
	 * lists [a, b] and [b, a] make two configurations unequal.
	 */
	@Transient
	private ArrayList<String> rollenZuSekundaerUnterschrift;
	@Column(length = 2000)
	@Size(max = 2000)
	private String externalPropertiesURL;
	private String nameDesBeratenenKunden;
	/**
	 * Not tied to configuration. It starts false on each new instance, and a loaded row replaces
	 * that with its column value.
	 */
	@JsonIgnore
	private boolean uploadEnabled = false;
	/**
	 * The initializer false is replaced by Spring on created beans and by the column value on
	 * loaded ones.
	 */
	@Value("${sendtan.sms}")
	@JsonIgnore
	private boolean smsVersandEnabled = false;
	/**
	 * Boxed, so a null column stays null instead of becoming false, and code that unboxes it has
	 * to handle null. The getter and setter are Jackson-ignored, so the blob does not carry it.
	 */
	@Value("${sendtan.muendlich}")
	private Boolean muendlicheTANUebermittlung;
	/**
	 * Another boxed configured default kept in a column. As with the field above, a null column
	 * value stays null.
	 */
	@Value("${mail.sendMAILbestaetigungberater}")
	private Boolean sendMAILbestaetigungberater;
	/**
	 * Starts true, unlike the other plain flags here, and is stored through its column only.
	 */
	@JsonIgnore
	private boolean externEnabled = true;
	/**
	 * Starts false, is column-backed, and Jackson ignores it.
	 */
	@JsonIgnore
	private boolean documentEmailDownload = false;

	/**
	 * Boxed so the column can hold null when the setting was never given.
	 */
	private Boolean embedBioMetricDataInMailedDocuments = null;

	/**
	 * Persisted by JPA as a non-transient field. Its accessors are Jackson-ignored, so none of it
	 * goes into the blob. equals and hashCode delegate to WaterMarkConfig's own equals and
	 * hashCode.
	 */
	private WaterMarkConfig waterMarkConfig = null;

	@Column(length = 10000)
	@Size(max = 10000)
	private String serverSideCallBackURL = null;

	/**
	 * JSON object text, up to 50000 characters. additionalValuesMap is parsed from it lazily and
	 * written back to it by updateProperty and prePersist.
	 */
	@Column(length = 50000)
	@Size(max = 50000)
	private String additionalValues;

	/**
	 * Column-backed configured flag that Jackson ignores.
	 */
	@Value("${gui.vorgangsverwaltungenabled}")
	@JsonIgnore
	private boolean vorgangsverwaltungEnabled;
	/**
	 * Starts null and is column-backed with a 2000-character limit. Its accessors are
	 * Jackson-ignored.
	 */
	@Column(length = 2000)
	@Size(max = 2000)
	private String mtanRecipient = null;
	@Value("${mtan.enabled}")
	private Boolean mtanEnabled;
	@Lob
	@Column(length = 1000000)
	@Size(max = 10000000)
	private byte[] guiProperties;
	@Size(max = 100000)
	@Transient
	private transient HashMap<String, Object> guiPropertiesMap = new HashMap<String, Object>();

	/**
	 * The boxed support flags from here to applosKundeSupportSendPerSms are configured defaults
	 * kept in columns and out of the blob. A null column stays null.
	 */
	@Value("${sign.support.berater.app}")
	@JsonIgnore
	private Boolean appSupport;
	/**
	 * Transient and not ignored, so it is carried in the blob. A null value is written as JSON
	 * null and restored as null.
	 */
	@Transient
	private Boolean applosPerTouch = null;
	/**
	 * Stored the same way as applosPerTouch: in the blob only, null until set.
	 */
	@Transient
	private Boolean upadSupport = null;

	/**
	 * Column-backed and Jackson-ignored, like appSupport above.
	 */
	@Value("${sign.support.berater.applosPerMail}")
	@JsonIgnore
	private Boolean applosSupportSendPerMail;
	@Value("${sign.support.berater.applosPerSms}")
	@JsonIgnore
	private Boolean applosSupportSendPerSms;

	/**
	 * This field and the two after it follow the same pattern: configured, boxed, column-backed
	 * and outside the blob.
	 */
	@Value("${sign.support.kunde.app}")
	@JsonIgnore
	private Boolean appKundeSupport;
	@Value("${sign.support.kunde.applosPerMail}")
	@JsonIgnore
	private Boolean applosKundeSupportSendPerMail;
	@Value("${sign.support.kunde.applosPerSms}")
	@JsonIgnore
	private Boolean applosKundeSupportSendPerSms;

	/**
	 * Starts false until Spring injects the configured value. A loaded row takes it from its
	 * column.
	 */
	@Value("${gui.showHinweisExitNichtFertig}")
	@JsonIgnore
	private boolean showHinweisExitNichtFertig = false;

	/**
	 * Up to 50000 characters, matching the column. Its accessors are Jackson-ignored, so the
	 * column holds the only copy.
	 */
	@Column(length = 50000)
	@Size(max = 50000)
	private String applosMailText;

	@Column(length = 500)
	@Size(max = 500)
	private String applosMailBetreff;

	/**
	 * Capped at 500 characters, the same as applosMailBetreff and applosLink.
	 */
	@Column(length = 500)
	@Size(max = 500)
	private String applosSmsText;

	/**
	 * Unlike applosMailText, this text has no column. It is stored inside propertiesJson, so its
	 * size counts against that blob's 1000000-byte limit rather than a column of its own.
	 */
	@Transient
	private String applosKundeMailText;
	/**
	 * Stored only in the blob, like applosKundeMailText above.
	 */
	@Transient
	private String applosKundeMailBetreff;

	/**
	 * Column-backed, up to 500 characters, with Jackson-ignored accessors.
	 */
	@Column(length = 500)
	@Size(max = 500)
	private String applosLink;

	/**
	 * Defaults to true. It is column-backed and kept out of the blob.
	 */
	@JsonIgnore
	private boolean applosAppendLink = true;

	/**
	 * Stored only in the blob, like applosKundeMailText.
	 */
	@Transient
	private String applosKundeSmsText;

	/**
	 * Transient and carried through the blob by its public getter and setter. Null until set.
	 */
	@Transient
	private Boolean beraterPairingTemporary;
	/**
	 * Configured boxed flag kept in its column. customerFocusSigField below is handled the same
	 * way.
	 */
	@Value("${beraterFocusSigField}")
	@JsonIgnore
	private Boolean beraterFocusSigField;
	@Value("${customerFocusSigField}")
	@JsonIgnore
	private Boolean customerFocusSigField;
	/**
	 * Defaults to true. Jackson ignores it, so only its column keeps the value.
	 */
	@JsonIgnore
	private Boolean anhangVerschluesseln = true;

	/**
	 * A configured default that is also a column, so a Spring-created instance persists the
	 * configured value. The limit of 100 matches the column.
	 */
	@Value("${burger.exit}")
	@Column(length = 100)
	@Size(max = 100)
	private String burgerExit;

	/**
	 * Transient but not Jackson-ignored, so the value injected into a Spring-created instance is
	 * saved through propertiesJson and comes back on load.
	 */
	@Value("${mail.recipient.defaultmail.readonly}")
	@Transient
	private Boolean defaultEmpfaengerReadOnly;
	/**
	 * Handled the same way as the field above: configured, then saved and restored through the
	 * blob.
	 */
	@Value("${mail.recipient.extern.defaultmail.readonly}")
	@Transient
	private Boolean defaultEmpfaengerReadOnlyExtern;

	/**
	 * Jackson snapshot of this object, written by prePersist. postLoad applies it back onto the
	 * loaded entity.
	 */
	@Lob
	@Column(length = 1000000)
	@Size(max = 1000000)
	private byte[] propertiesJson;
	/**
	 * Lazily parsed view of additionalValues. It is private and has no getter, so Jackson leaves
	 * it out of propertiesJson. It is null until the first parse, and stays null while
	 * additionalValues is null.
	 */
	@Transient
	private HashMap<String, Object> additionalValuesMap;

	@Override
	@JsonIgnore
	public String getPhotoUploadType() {
		return photoUploadType;
	}

	@Override
	@JsonIgnore
	public void setPhotoUploadType(String photoUploadType) {
		this.photoUploadType = photoUploadType;
	}

	@Override
	@JsonIgnore
	public String getExternalPropertiesURL() {
		return externalPropertiesURL;
	}

	@Override
	@JsonIgnore
	public void setExternalPropertiesURL(String externalPropertiesURL) {
		this.externalPropertiesURL = externalPropertiesURL;
	}

	@Override
	@JsonIgnore
	public String getNameDesBeratenenKunden() {
		return nameDesBeratenenKunden;
	}

	@Override
	@JsonIgnore
	public void setNameDesBeratenenKunden(String nameDesBeratenenKunden) {
		this.nameDesBeratenenKunden = nameDesBeratenenKunden;
	}

	@JsonIgnore
	public Boolean getMuendlicheTANUebermittlung() {
		return muendlicheTANUebermittlung;
	}

	@JsonIgnore
	public void setMuendlicheTANUebermittlung(Boolean muendlicheTANUebermittlung) {
		this.muendlicheTANUebermittlung = muendlicheTANUebermittlung;
	}

	@JsonIgnore
	public Boolean getSendMAILbestaetigungberater() {
		return sendMAILbestaetigungberater;
	}

	@JsonIgnore
	public void setSendMAILbestaetigungberater(Boolean sendMAILbestaetigungberater) {
		this.sendMAILbestaetigungberater = sendMAILbestaetigungberater;
	}

	/**
	 * Returns null when the setting was never given. No default is applied here.
	 */
	@Override
	@JsonIgnore
	public Boolean getEmbedBioMetricDataInMailedDocuments() {
		return embedBioMetricDataInMailedDocuments;
	}

	@Override
	@JsonIgnore
	public void setEmbedBioMetricDataInMailedDocuments(Boolean embedBioMetricDataInMailedDocuments) {
		this.embedBioMetricDataInMailedDocuments = embedBioMetricDataInMailedDocuments;
	}

	/**
	 * Returns the held object itself, so changes made through it change this entity.
	 */
	@JsonIgnore
	public WaterMarkConfig getWaterMarkConfig() {
		return waterMarkConfig;
	}

	@JsonIgnore
	public void setWaterMarkConfig(WaterMarkConfig waterMarkConfig) {
		this.waterMarkConfig = waterMarkConfig;
	}

	@JsonIgnore
	public String getServerSideCallBackURL() {
		return serverSideCallBackURL;
	}

	@JsonIgnore
	public void setServerSideCallBackURL(String serverSideCallBackURL) {
		this.serverSideCallBackURL = serverSideCallBackURL;
	}

	/**
	 * Returns the text as last set. It can differ in spacing and key order from what prePersist
	 * writes back after parsing.
	 */
	@JsonIgnore
	public String getAdditionalValues() {
		return additionalValues;
	}

	@JsonIgnore
	public void setAdditionalValues(String additionalValues) {
		this.additionalValues = additionalValues;
		// Dropping the parsed map makes the next additionalValuesMapAvailable call parse the new
		// text. Otherwise the map built from the old text would stay in use, and prePersist would
		// write it back over the new text.
		this.additionalValuesMap = null;
	}

	@Override
	@JsonIgnore
	public String getMtanRecipient() {
		return mtanRecipient;
	}

	@Override
	@JsonIgnore
	public void setMtanRecipient(String mtanRecipient) {
		this.mtanRecipient = mtanRecipient;
	}

	@Override
	@JsonIgnore
	public Boolean getMtanEnabled() {
		return mtanEnabled;
	}

	@JsonIgnore
	public void setMtanEnabled(Boolean mtanEnabled) {
		this.mtanEnabled = mtanEnabled;
	}

	/**
	 * Returns the array itself, so writing into it changes this entity's bytes.
	 */
	@JsonIgnore
	public byte[] getGuiProperties() {
		return guiProperties;
	}

	@JsonIgnore
	public void setGuiProperties(byte[] guiProperties) {
		this.guiProperties = guiProperties;
	}

	/**
	 * Returns the live map, not a copy. Changes made by callers change this entity's map.
	 */
	@JsonIgnore
	public HashMap<String, Object> getGuiPropertiesMap() {
		return guiPropertiesMap;
	}

	/**
	 * Accepts null, after which getGuiPropertiesMap returns null rather than an empty map.
	 */
	@JsonIgnore
	public void setGuiPropertiesMap(HashMap<String, Object> guiPropertiesMap) {
		this.guiPropertiesMap = guiPropertiesMap;
	}

	@Override
	@JsonIgnore
	public String getApplosMailText() {
		return applosMailText;
	}

	@Override
	@JsonIgnore
	public void setApplosMailText(String applosMailText) {
		this.applosMailText = applosMailText;
	}

	@Override
	@JsonIgnore
	public String getApplosMailBetreff() {
		return applosMailBetreff;
	}

	@Override
	@JsonIgnore
	public void setApplosMailBetreff(String applosMailBetreff) {
		this.applosMailBetreff = applosMailBetreff;
	}

	@Override
	@JsonIgnore
	public String getApplosSmsText() {
		return applosSmsText;
	}

	@Override
	@JsonIgnore
	public void setApplosSmsText(String applosSmsText) {
		this.applosSmsText = applosSmsText;
	}

	@Override
	@JsonIgnore
	public String getApplosLink() {
		return applosLink;
	}

	@Override
	@JsonIgnore
	public void setApplosLink(String applosLink) {
		this.applosLink = applosLink;
	}

	@Override
	@JsonIgnore
	public String getBurgerExit() {
		return burgerExit;
	}

	@JsonIgnore
	public void setBurgerExit(String burgerExit) {
		this.burgerExit = burgerExit;
	}

	/**
	 * Jackson-ignored so that the snapshot written by prePersist does not contain the previous
	 * snapshot.
	 */
	@JsonIgnore
	public byte[] getPropertiesJson() {
		return propertiesJson;
	}

	/**
	 * A blob set here is applied only when postLoad runs on a later load, and prePersist replaces
	 * it before an insert.
	 */
	@JsonIgnore
	public void setPropertiesJson(byte[] propertiesJson) {
		this.propertiesJson = propertiesJson;
	}

	/**
	 * Parses additionalValues into additionalValuesMap on first use and reports whether a map is
	 * available. Returns false when both are null. Malformed JSON makes readValue throw. The map
	 * then stays null, so the next call parses again.
	 */
	private boolean additionalValuesMapAvailable() throws Exception {
		// Parses only once per text. setAdditionalValues drops the map, so the next call parses
		// the new text.
		if (this.additionalValuesMap == null && this.additionalValues != null) {
			// A new ObjectMapper is made for each parse. The text must be a JSON object: an array
			// or a scalar does not bind to HashMap, and readValue throws. The text null parses to
			// a null map, so the method then returns false as if no text were set.
			additionalValuesMap = (HashMap<String, Object>) new ObjectMapper().readValue(additionalValues,
					new TypeReference<HashMap<String, Object>>() {
					});
		}
		return additionalValuesMap != null;
	}

	/**
	 * Sets one setting by name. If additionalValues already holds the key with a non-null value,
	 * the value is changed there and the JSON text is rewritten at once. Any other name is taken
	 * as a field declared on the runtime class. Example: with additionalValues {"a":1},
	 * updateProperty("a", 2) leaves {"a":2}, while updateProperty("applosLink", "x") sets the
	 * field.
	 */
	public void updateProperty(String name, Object value) throws Exception {
		// A key whose stored value is null counts as absent and falls through to the field branch.
		if (additionalValuesMapAvailable() && additionalValuesMap.get(name) != null) {
			// The map is only a staging copy here. The setAdditionalValues call below clears it,
			// so later reads parse the text again and get plain JSON types back: a Long 2 put here
			// reads back as Integer 2. If writing the text throws, the map keeps the new value
			// while the text keeps the old one.
			additionalValuesMap.put(name, value);
			// Keeps the column text in step with the map right away instead of waiting for
			// prePersist.
			setAdditionalValues(new ObjectMapper().writeValueAsString(additionalValuesMap));
		} else {
			// getDeclaredField sees only fields declared on the runtime class itself, not
			// inherited ones. An unknown name throws NoSuchFieldException.
			Field field = getClass().getDeclaredField(name);
			// The call comes from within this class, so its private fields are reachable without
			// setAccessible. The value is converted to the field's type ("true" to Boolean, "5" to
			// Long); a null for a primitive field throws IllegalArgumentException.
			field.set(this, new ObjectMapper().convertValue(value, field.getType()));
		}
	}

	/**
	 * JPA runs this callback before the entity's first insert. An update of a row that is already
	 * stored does not call it, so propertiesJson reflects the state at insert time unless it is
	 * set another way. A parse failure throws before the snapshot is built, so propertiesJson
	 * keeps its previous value.
	 */
	@PrePersist
	public void prePersist() throws Exception {
		// One mapper with default settings serves both steps, so properties holding null are still
		// written into the snapshot.
		ObjectMapper objectMapper = new ObjectMapper();
		// If the map was never parsed, it is parsed here. Malformed additionalValues therefore
		// makes this callback throw the parse exception and stops the insert.
		if (additionalValuesMapAvailable()) {
			// Re-serializing normalizes the text: {"a": 1} becomes {"a":1}, and the key order
			// follows the HashMap rather than the input. setAdditionalValues then drops the map
			// again.
			this.setAdditionalValues(objectMapper.writeValueAsString(this.additionalValuesMap));
		}
		// Only properties not marked @JsonIgnore end up in the map. Here that means mainly the
		// @Transient ones, such as signatureRoleBased, the role lists, applosPerTouch, upadSupport
		// and the applosKunde texts.
		HashMap<String, Object> map = objectMapper.convertValue(this, HashMap.class);
		// Replaces any earlier blob outright, and nothing of the previous snapshot is merged in.
		propertiesJson = objectMapper.writeValueAsBytes(map);
	}

	/**
	 * Applies the blob onto the entity JPA has just loaded. It runs after the columns are filled,
	 * so for any property present in both, the blob value wins. A row without a blob keeps the
	 * field initializers for its transient properties.
	 */
	@PostLoad
	public void postLoad() throws Exception {
		// Checked first because Jackson rejects a null source instead of treating it as empty.
		if (propertiesJson != null) {
			// The feature is set on this new mapper, so relaxing unknown properties affects only
			// this load.
			ObjectMapper objectMapper = new ObjectMapper();
			// Keys in the blob that match no property are skipped instead of failing the load.
			objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			// readerForUpdating sets properties on this instance instead of creating a new one.
			// Properties missing from the blob keep their current values.
			objectMapper.readerForUpdating(this).readValue(propertiesJson);
		}
	}

	/**
	 * Prints every field, including each byte of guiProperties and propertiesJson, so the string
	 * grows with those blobs. The map is read from its field, so toString never triggers the lazy
	 * parse.
	 */
	@Override
	public String toString() {
		// Reads through the getters, except for additionalValuesMap. It prints propertiesJson as
		// of the last prePersist or load, which can lag behind the current transient fields.
		// Arrays.toString renders each byte as a signed decimal number.
		return "SessionConfigMutable(dbid=" + this.getDbid() + ", devMode=" + this.isDevMode()
				+ ", photoUploadEnabled=" + this.isPhotoUploadEnabled() + ", photoUploadType="
				+ this.getPhotoUploadType() + ", aushaendigenPflicht=" + this.isAushaendigenPflicht()
				+ ", aushaendigenBestaetigungspflicht=" + this.getAushaendigenBestaetigungspflicht()
				+ ", showHiddenSignatures=" + this.isShowHiddenSignatures() + ", signatureRoleBased="
				+ this.isSignatureRoleBased() + ", rollenZuPrimaerUnterschrift=" + this.getRollenZuPrimaerUnterschrift()
				+ ", rollenZuSekundaerUnterschrift=" + this.getRollenZuSekundaerUnterschrift()
				+ ", externalPropertiesURL=" + this.getExternalPropertiesURL() + ", nameDesBeratenenKunden="
				+ this.getNameDesBeratenenKunden() + ", uploadEnabled=" + this.isUploadEnabled() + ", smsVersandEnabled="
				+ this.isSmsVersandEnabled() + ", muendlicheTANUebermittlung=" + this.getMuendlicheTANUebermittlung()
				+ ", sendMAILbestaetigungberater=" + this.getSendMAILbestaetigungberater() + ", externEnabled="
				+ this.isExternEnabled() + ", documentEmailDownload=" + this.isDocumentEmailDownload()
				+ ", embedBioMetricDataInMailedDocuments=" + this.getEmbedBioMetricDataInMailedDocuments()
				+ ", waterMarkConfig=" + this.getWaterMarkConfig() + ", serverSideCallBackURL="
				+ this.getServerSideCallBackURL() + ", additionalValues=" + this.getAdditionalValues()
				+ ", vorgangsverwaltungEnabled=" + this.isVorgangsverwaltungEnabled() + ", mtanRecipient="
				+ this.getMtanRecipient() + ", mtanEnabled=" + this.getMtanEnabled() + ", guiProperties="
				+ Arrays.toString(this.getGuiProperties()) + ", guiPropertiesMap=" + this.getGuiPropertiesMap()
				+ ", appSupport=" + this.getAppSupport() + ", applosPerTouch=" + this.getApplosPerTouch()
				+ ", upadSupport=" + this.getUpadSupport() + ", applosSupportSendPerMail="
				+ this.getApplosSupportSendPerMail() + ", applosSupportSendPerSms="
				+ this.getApplosSupportSendPerSms() + ", appKundeSupport=" + this.getAppKundeSupport()
				+ ", applosKundeSupportSendPerMail=" + this.getApplosKundeSupportSendPerMail()
				+ ", applosKundeSupportSendPerSms=" + this.getApplosKundeSupportSendPerSms()
				+ ", showHinweisExitNichtFertig=" + this.isShowHinweisExitNichtFertig() + ", applosMailText="
				+ this.getApplosMailText() + ", applosMailBetreff=" + this.getApplosMailBetreff() + ", applosSmsText="
				+ this.getApplosSmsText() + ", applosKundeMailText=" + this.getApplosKundeMailText()
				+ ", applosKundeMailBetreff=" + this.getApplosKundeMailBetreff() + ", applosLink="
				+ this.getApplosLink() + ", applosAppendLink=" + this.isApplosAppendLink()
				+ ", applosKundeSmsText=" + this.getApplosKundeSmsText() + ", beraterPairingTemporary="
				+ this.getBeraterPairingTemporary() + ", beraterFocusSigField=" + this.getBeraterFocusSigField()
				+ ", customerFocusSigField=" + this.getCustomerFocusSigField() + ", anhangVerschluesseln="
				+ this.getAnhangVerschluesseln() + ", burgerExit=" + this.getBurgerExit()
				+ ", defaultEmpfaengerReadOnly=" + this.getDefaultEmpfaengerReadOnly()
				+ ", defaultEmpfaengerReadOnlyExtern=" + this.getDefaultEmpfaengerReadOnlyExtern() + ", propertiesJson="
				+ Arrays.toString(this.getPropertiesJson()) + ", additionalValuesMap=" + this.additionalValuesMap + ")";
	}

	/**
	 * Field-by-field equality. It includes dbid, both byte arrays compared by content, and
	 * additionalValuesMap as it currently stands.
	 */
	@Override
	public boolean equals(final Object o) {
		// The same reference is equal without comparing any of the fields below.
		if (o == this) return true;
		// instanceof is false for null, so equals(null) returns false here.
		if (!(o instanceof SessionConfigMutable)) return false;
		final SessionConfigMutable other = (SessionConfigMutable) o;
		// canEqual lets a subclass that overrides it refuse equality with a plain
		// SessionConfigMutable, which keeps equals symmetric.
		if (!other.canEqual((Object) this)) return false;
		// The generated id takes part, so two instances with the same settings but different ids
		// are unequal.
		if (this.getDbid() != other.getDbid()) return false;
		// Primitive flags are compared with !=. Boxed and reference values below use the null-safe
		// pattern.
		if (this.isDevMode() != other.isDevMode()) return false;
		if (this.isPhotoUploadEnabled() != other.isPhotoUploadEnabled()) return false;
		final Object this$photoUploadType = this.getPhotoUploadType();
		final Object other$photoUploadType = other.getPhotoUploadType();
		// Null-safe check used for each reference field: two nulls match, null against a value
		// does not, and otherwise the value's own equals decides.
		if (this$photoUploadType == null ? other$photoUploadType != null : !this$photoUploadType.equals(other$photoUploadType)) return false;
		if (this.isAushaendigenPflicht() != other.isAushaendigenPflicht()) return false;
		final Object this$aushaendigenBestaetigungspflicht = this.getAushaendigenBestaetigungspflicht();
		final Object other$aushaendigenBestaetigungspflicht = other.getAushaendigenBestaetigungspflicht();
		if (this$aushaendigenBestaetigungspflicht == null ? other$aushaendigenBestaetigungspflicht != null : !this$aushaendigenBestaetigungspflicht.equals(other$aushaendigenBestaetigungspflicht))
			return false;
		if (this.isShowHiddenSignatures() != other.isShowHiddenSignatures()) return false;
		if (this.isSignatureRoleBased() != other.isSignatureRoleBased()) return false;
		final Object this$rollenZuPrimaerUnterschrift = this.getRollenZuPrimaerUnterschrift();
		final Object other$rollenZuPrimaerUnterschrift = other.getRollenZuPrimaerUnterschrift();
		if (this$rollenZuPrimaerUnterschrift == null ? other$rollenZuPrimaerUnterschrift != null : !this$rollenZuPrimaerUnterschrift.equals(other$rollenZuPrimaerUnterschrift))
			return false;
		final Object this$rollenZuSekundaerUnterschrift = this.getRollenZuSekundaerUnterschrift();
		final Object other$rollenZuSekundaerUnterschrift = other.getRollenZuSekundaerUnterschrift();
		if (this$rollenZuSekundaerUnterschrift == null ? other$rollenZuSekundaerUnterschrift != null : !this$rollenZuSekundaerUnterschrift.equals(other$rollenZuSekundaerUnterschrift))
			return false;
		final Object this$externalPropertiesURL = this.getExternalPropertiesURL();
		final Object other$externalPropertiesURL = other.getExternalPropertiesURL();
		if (this$externalPropertiesURL == null ? other$externalPropertiesURL != null : !this$externalPropertiesURL.equals(other$externalPropertiesURL))
			return false;
		final Object this$nameDesBeratenenKunden = this.getNameDesBeratenenKunden();
		final Object other$nameDesBeratenenKunden = other.getNameDesBeratenenKunden();
		if (this$nameDesBeratenenKunden == null ? other$nameDesBeratenenKunden != null : !this$nameDesBeratenenKunden.equals(other$nameDesBeratenenKunden))
			return false;
		if (this.isUploadEnabled() != other.isUploadEnabled()) return false;
		if (this.isSmsVersandEnabled() != other.isSmsVersandEnabled()) return false;
		final Object this$muendlicheTANUebermittlung = this.getMuendlicheTANUebermittlung();
		final Object other$muendlicheTANUebermittlung = other.getMuendlicheTANUebermittlung();
		if (this$muendlicheTANUebermittlung == null ? other$muendlicheTANUebermittlung != null : !this$muendlicheTANUebermittlung.equals(other$muendlicheTANUebermittlung))
			return false;
		final Object this$sendMAILbestaetigungberater = this.getSendMAILbestaetigungberater();
		final Object other$sendMAILbestaetigungberater = other.getSendMAILbestaetigungberater();
		if (this$sendMAILbestaetigungberater == null ? other$sendMAILbestaetigungberater != null : !this$sendMAILbestaetigungberater.equals(other$sendMAILbestaetigungberater))
			return false;
		if (this.isExternEnabled() != other.isExternEnabled()) return false;
		if (this.isDocumentEmailDownload() != other.isDocumentEmailDownload()) return false;
		final Object this$embedBioMetricDataInMailedDocuments = this.getEmbedBioMetricDataInMailedDocuments();
		final Object other$embedBioMetricDataInMailedDocuments = other.getEmbedBioMetricDataInMailedDocuments();
		if (this$embedBioMetricDataInMailedDocuments == null ? other$embedBioMetricDataInMailedDocuments != null : !this$embedBioMetricDataInMailedDocuments.equals(other$embedBioMetricDataInMailedDocuments))
			return false;
		final Object this$waterMarkConfig = this.getWaterMarkConfig();
		final Object other$waterMarkConfig = other.getWaterMarkConfig();
		// Delegates to WaterMarkConfig.equals. If that class does not override it, only the same
		// instance matches.
		if (this$waterMarkConfig == null ? other$waterMarkConfig != null : !this$waterMarkConfig.equals(other$waterMarkConfig))
			return false;
		final Object this$serverSideCallBackURL = this.getServerSideCallBackURL();
		final Object other$serverSideCallBackURL = other.getServerSideCallBackURL();
		if (this$serverSideCallBackURL == null ? other$serverSideCallBackURL != null : !this$serverSideCallBackURL.equals(other$serverSideCallBackURL))
			return false;
		final Object this$additionalValues = this.getAdditionalValues();
		final Object other$additionalValues = other.getAdditionalValues();
		// Compares the raw text, so {"a":1} and {"a": 1} are unequal here although they parse to
		// equal maps.
		if (this$additionalValues == null ? other$additionalValues != null : !this$additionalValues.equals(other$additionalValues))
			return false;
		if (this.isVorgangsverwaltungEnabled() != other.isVorgangsverwaltungEnabled()) return false;
		final Object this$mtanRecipient = this.getMtanRecipient();
		final Object other$mtanRecipient = other.getMtanRecipient();
		if (this$mtanRecipient == null ? other$mtanRecipient != null : !this$mtanRecipient.equals(other$mtanRecipient))
			return false;
		final Object this$mtanEnabled = this.getMtanEnabled();
		final Object other$mtanEnabled = other.getMtanEnabled();
		if (this$mtanEnabled == null ? other$mtanEnabled != null : !this$mtanEnabled.equals(other$mtanEnabled))
			return false;
		// Arrays.equals compares contents, whereas == would compare only the references.
		if (!java.util.Arrays.equals(this.getGuiProperties(), other.getGuiProperties())) return false;
		final Object this$appSupport = this.getAppSupport();
		final Object other$appSupport = other.getAppSupport();
		if (this$appSupport == null ? other$appSupport != null : !this$appSupport.equals(other$appSupport)) return false;
		final Object this$applosPerTouch = this.getApplosPerTouch();
		final Object other$applosPerTouch = other.getApplosPerTouch();
		if (this$applosPerTouch == null ? other$applosPerTouch != null : !this$applosPerTouch.equals(other$applosPerTouch))
			return false;
		final Object this$upadSupport = this.getUpadSupport();
		final Object other$upadSupport = other.getUpadSupport();
		if (this$upadSupport == null ? other$upadSupport != null : !this$upadSupport.equals(other$upadSupport))
			return false;
		final Object this$applosSupportSendPerMail = this.getApplosSupportSendPerMail();
		final Object other$applosSupportSendPerMail = other.getApplosSupportSendPerMail();
		if (this$applosSupportSendPerMail == null ? other$applosSupportSendPerMail != null : !this$applosSupportSendPerMail.equals(other$applosSupportSendPerMail))
			return false;
		final Object this$applosSupportSendPerSms = this.getApplosSupportSendPerSms();
		final Object other$applosSupportSendPerSms = other.getApplosSupportSendPerSms();
		if (this$applosSupportSendPerSms == null ? other$applosSupportSendPerSms != null : !this$applosSupportSendPerSms.equals(other$applosSupportSendPerSms))
			return false;
		final Object this$appKundeSupport = this.getAppKundeSupport();
		final Object other$appKundeSupport = other.getAppKundeSupport();
		if (this$appKundeSupport == null ? other$appKundeSupport != null : !this$appKundeSupport.equals(other$appKundeSupport))
			return false;
		final Object this$applosKundeSupportSendPerMail = this.getApplosKundeSupportSendPerMail();
		final Object other$applosKundeSupportSendPerMail = other.getApplosKundeSupportSendPerMail();
		if (this$applosKundeSupportSendPerMail == null ? other$applosKundeSupportSendPerMail != null : !this$applosKundeSupportSendPerMail.equals(other$applosKundeSupportSendPerMail))
			return false;
		final Object this$applosKundeSupportSendPerSms = this.getApplosKundeSupportSendPerSms();
		final Object other$applosKundeSupportSendPerSms = other.getApplosKundeSupportSendPerSms();
		if (this$applosKundeSupportSendPerSms == null ? other$applosKundeSupportSendPerSms != null : !this$applosKundeSupportSendPerSms.equals(other$applosKundeSupportSendPerSms))
			return false;
		if (this.isShowHinweisExitNichtFertig() != other.isShowHinweisExitNichtFertig()) return false;
		final Object this$applosMailText = this.getApplosMailText();
		final Object other$applosMailText = other.getApplosMailText();
		if (this$applosMailText == null ? other$applosMailText != null : !this$applosMailText.equals(other$applosMailText))
			return false;
		final Object this$applosMailBetreff = this.getApplosMailBetreff();
		final Object other$applosMailBetreff = other.getApplosMailBetreff();
		if (this$applosMailBetreff == null ? other$applosMailBetreff != null : !this$applosMailBetreff.equals(other$applosMailBetreff))
			return false;
		final Object this$applosSmsText = this.getApplosSmsText();
		final Object other$applosSmsText = other.getApplosSmsText();
		if (this$applosSmsText == null ? other$applosSmsText != null : !this$applosSmsText.equals(other$applosSmsText))
			return false;
		final Object this$applosKundeMailText = this.getApplosKundeMailText();
		final Object other$applosKundeMailText = other.getApplosKundeMailText();
		if (this$applosKundeMailText == null ? other$applosKundeMailText != null : !this$applosKundeMailText.equals(other$applosKundeMailText))
			return false;
		final Object this$applosKundeMailBetreff = this.getApplosKundeMailBetreff();
		final Object other$applosKundeMailBetreff = other.getApplosKundeMailBetreff();
		if (this$applosKundeMailBetreff == null ? other$applosKundeMailBetreff != null : !this$applosKundeMailBetreff.equals(other$applosKundeMailBetreff))
			return false;
		final Object this$applosLink = this.getApplosLink();
		final Object other$applosLink = other.getApplosLink();
		if (this$applosLink == null ? other$applosLink != null : !this$applosLink.equals(other$applosLink))
			return false;
		if (this.isApplosAppendLink() != other.isApplosAppendLink()) return false;
		final Object this$applosKundeSmsText = this.getApplosKundeSmsText();
		final Object other$applosKundeSmsText = other.getApplosKundeSmsText();
		if (this$applosKundeSmsText == null ? other$applosKundeSmsText != null : !this$applosKundeSmsText.equals(other$applosKundeSmsText))
			return false;
		final Object this$beraterPairingTemporary = this.getBeraterPairingTemporary();
		final Object other$beraterPairingTemporary = other.getBeraterPairingTemporary();
		if (this$beraterPairingTemporary == null ? other$beraterPairingTemporary != null : !this$beraterPairingTemporary.equals(other$beraterPairingTemporary))
			return false;
		final Object this$beraterFocusSigField = this.getBeraterFocusSigField();
		final Object other$beraterFocusSigField = other.getBeraterFocusSigField();
		if (this$beraterFocusSigField == null ? other$beraterFocusSigField != null : !this$beraterFocusSigField.equals(other$beraterFocusSigField))
			return false;
		final Object this$customerFocusSigField = this.getCustomerFocusSigField();
		final Object other$customerFocusSigField = other.getCustomerFocusSigField();
		if (this$customerFocusSigField == null ? other$customerFocusSigField != null : !this$customerFocusSigField.equals(other$customerFocusSigField))
			return false;
		final Object this$anhangVerschluesseln = this.getAnhangVerschluesseln();
		final Object other$anhangVerschluesseln = other.getAnhangVerschluesseln();
		if (this$anhangVerschluesseln == null ? other$anhangVerschluesseln != null : !this$anhangVerschluesseln.equals(other$anhangVerschluesseln))
			return false;
		final Object this$burgerExit = this.getBurgerExit();
		final Object other$burgerExit = other.getBurgerExit();
		if (this$burgerExit == null ? other$burgerExit != null : !this$burgerExit.equals(other$burgerExit))
			return false;
		final Object this$defaultEmpfaengerReadOnly = this.getDefaultEmpfaengerReadOnly();
		final Object other$defaultEmpfaengerReadOnly = other.getDefaultEmpfaengerReadOnly();
		if (this$defaultEmpfaengerReadOnly == null ? other$defaultEmpfaengerReadOnly != null : !this$defaultEmpfaengerReadOnly.equals(other$defaultEmpfaengerReadOnly))
			return false;
		final Object this$defaultEmpfaengerReadOnlyExtern = this.getDefaultEmpfaengerReadOnlyExtern();
		final Object other$defaultEmpfaengerReadOnlyExtern = other.getDefaultEmpfaengerReadOnlyExtern();
		if (this$defaultEmpfaengerReadOnlyExtern == null ? other$defaultEmpfaengerReadOnlyExtern != null : !this$defaultEmpfaengerReadOnlyExtern.equals(other$defaultEmpfaengerReadOnlyExtern))
			return false;
		// The blob takes part, so two instances with the same settings differ when only one has
		// been through prePersist or was loaded with a blob.
		if (!java.util.Arrays.equals(this.getPropertiesJson(), other.getPropertiesJson())) return false;
		// Read from the field, so comparing never triggers the lazy parse. A null map is equal
		// only to a null map.
		final Object this$additionalValuesMap = this.additionalValuesMap;
		// Two instances with identical additionalValues text therefore differ when only one has
		// parsed it, for example after one ran updateProperty with a field name.
		final Object other$additionalValuesMap = other.additionalValuesMap;
		if (this$additionalValuesMap == null ? other$additionalValuesMap != null : !this$additionalValuesMap.equals(other$additionalValuesMap))
			return false;
		// Reached only when every compared field matched.
		return true;
	}

	/**
	 * A subclass that adds state should override this together with equals and hashCode.
	 */
	protected boolean canEqual(final Object other) {
		return other instanceof SessionConfigMutable;
	}

	/**
	 * Must combine the same fields that equals compares, so that equal objects hash equally. dbid
	 * and propertiesJson take part, and both change when the entity is first persisted, so the
	 * hash changes then too.
	 */
	@Override
	public int hashCode() {
		// Each field step multiplies by 59 and adds that field's part. int overflow wraps
		// silently, which does no harm to a hash.
		final int PRIME = 59;
		int result = 1;
		final long $dbid = this.getDbid();
		// Folds the 64-bit id into an int. For dbid 5 the high half is 0, so 0 ^ 5 = 5 and the
		// result is 1 * 59 + 5 = 64.
		result = result * PRIME + (int) ($dbid >>> 32 ^ $dbid);
		// Each boolean contributes 79 or 97. With devMode true, 64 * 59 + 79 = 3855.
		result = result * PRIME + (this.isDevMode() ? 79 : 97);
		result = result * PRIME + (this.isPhotoUploadEnabled() ? 79 : 97);
		final Object $photoUploadType = this.getPhotoUploadType();
		// null adds 0, in line with the rule in equals that two nulls are equal.
		result = result * PRIME + ($photoUploadType == null ? 0 : $photoUploadType.hashCode());
		result = result * PRIME + (this.isAushaendigenPflicht() ? 79 : 97);
		final Object $aushaendigenBestaetigungspflicht = this.getAushaendigenBestaetigungspflicht();
		// Boolean.hashCode gives 1231 for true and 1237 for false, and null adds 0, so the three
		// states of a boxed flag hash differently.
		result = result * PRIME + ($aushaendigenBestaetigungspflicht == null ? 0 : $aushaendigenBestaetigungspflicht.hashCode());
		result = result * PRIME + (this.isShowHiddenSignatures() ? 79 : 97);
		result = result * PRIME + (this.isSignatureRoleBased() ? 79 : 97);
		final Object $rollenZuPrimaerUnterschrift = this.getRollenZuPrimaerUnterschrift();
		// ArrayList.hashCode depends on element order, in line with the ordered comparison in
		// equals.
		result = result * PRIME + ($rollenZuPrimaerUnterschrift == null ? 0 : $rollenZuPrimaerUnterschrift.hashCode());
		final Object $rollenZuSekundaerUnterschrift = this.getRollenZuSekundaerUnterschrift();
		result = result * PRIME + ($rollenZuSekundaerUnterschrift == null ? 0 : $rollenZuSekundaerUnterschrift.hashCode());
		final Object $externalPropertiesURL = this.getExternalPropertiesURL();
		result = result * PRIME + ($externalPropertiesURL == null ? 0 : $externalPropertiesURL.hashCode());
		final Object $nameDesBeratenenKunden = this.getNameDesBeratenenKunden();
		result = result * PRIME + ($nameDesBeratenenKunden == null ? 0 : $nameDesBeratenenKunden.hashCode());
		result = result * PRIME + (this.isUploadEnabled() ? 79 : 97);
		result = result * PRIME + (this.isSmsVersandEnabled() ? 79 : 97);
		final Object $muendlicheTANUebermittlung = this.getMuendlicheTANUebermittlung();
		result = result * PRIME + ($muendlicheTANUebermittlung == null ? 0 : $muendlicheTANUebermittlung.hashCode());
		final Object $sendMAILbestaetigungberater = this.getSendMAILbestaetigungberater();
		result = result * PRIME + ($sendMAILbestaetigungberater == null ? 0 : $sendMAILbestaetigungberater.hashCode());
		result = result * PRIME + (this.isExternEnabled() ? 79 : 97);
		result = result * PRIME + (this.isDocumentEmailDownload() ? 79 : 97);
		final Object $embedBioMetricDataInMailedDocuments = this.getEmbedBioMetricDataInMailedDocuments();
		result = result * PRIME + ($embedBioMetricDataInMailedDocuments == null ? 0 : $embedBioMetricDataInMailedDocuments.hashCode());
		final Object $waterMarkConfig = this.getWaterMarkConfig();
		// Delegates to WaterMarkConfig.hashCode, which has to agree with its equals for this
		// method to stay consistent with equals here.
		result = result * PRIME + ($waterMarkConfig == null ? 0 : $waterMarkConfig.hashCode());
		final Object $serverSideCallBackURL = this.getServerSideCallBackURL();
		result = result * PRIME + ($serverSideCallBackURL == null ? 0 : $serverSideCallBackURL.hashCode());
		final Object $additionalValues = this.getAdditionalValues();
		// Hashes the raw text, matching equals, which compares the text and not its parsed form.
		result = result * PRIME + ($additionalValues == null ? 0 : $additionalValues.hashCode());
		result = result * PRIME + (this.isVorgangsverwaltungEnabled() ? 79 : 97);
		final Object $mtanRecipient = this.getMtanRecipient();
		result = result * PRIME + ($mtanRecipient == null ? 0 : $mtanRecipient.hashCode());
		final Object $mtanEnabled = this.getMtanEnabled();
		result = result * PRIME + ($mtanEnabled == null ? 0 : $mtanEnabled.hashCode());
		// Content-based hash to match Arrays.equals in equals. A null array contributes 0.
		result = result * PRIME + java.util.Arrays.hashCode(this.getGuiProperties());
		final Object $appSupport = this.getAppSupport();
		result = result * PRIME + ($appSupport == null ? 0 : $appSupport.hashCode());
		final Object $applosPerTouch = this.getApplosPerTouch();
		result = result * PRIME + ($applosPerTouch == null ? 0 : $applosPerTouch.hashCode());
		final Object $upadSupport = this.getUpadSupport();
		result = result * PRIME + ($upadSupport == null ? 0 : $upadSupport.hashCode());
		final Object $applosSupportSendPerMail = this.getApplosSupportSendPerMail();
		result = result * PRIME + ($applosSupportSendPerMail == null ? 0 : $applosSupportSendPerMail.hashCode());
		final Object $applosSupportSendPerSms = this.getApplosSupportSendPerSms();
		result = result * PRIME + ($applosSupportSendPerSms == null ? 0 : $applosSupportSendPerSms.hashCode());
		final Object $appKundeSupport = this.getAppKundeSupport();
		result = result * PRIME + ($appKundeSupport == null ? 0 : $appKundeSupport.hashCode());
		final Object $applosKundeSupportSendPerMail = this.getApplosKundeSupportSendPerMail();
		result = result * PRIME + ($applosKundeSupportSendPerMail == null ? 0 : $applosKundeSupportSendPerMail.hashCode());
		final Object $applosKundeSupportSendPerSms = this.getApplosKundeSupportSendPerSms();
		result = result * PRIME + ($applosKundeSupportSendPerSms == null ? 0 : $applosKundeSupportSendPerSms.hashCode());
		result = result * PRIME + (this.isShowHinweisExitNichtFertig() ? 79 : 97);
		final Object $applosMailText = this.getApplosMailText();
		result = result * PRIME + ($applosMailText == null ? 0 : $applosMailText.hashCode());
		final Object $applosMailBetreff = this.getApplosMailBetreff();
		result = result * PRIME + ($applosMailBetreff == null ? 0 : $applosMailBetreff.hashCode());
		final Object $applosSmsText = this.getApplosSmsText();
		result = result * PRIME + ($applosSmsText == null ? 0 : $applosSmsText.hashCode());
		final Object $applosKundeMailText = this.getApplosKundeMailText();
		result = result * PRIME + ($applosKundeMailText == null ? 0 : $applosKundeMailText.hashCode());
		final Object $applosKundeMailBetreff = this.getApplosKundeMailBetreff();
		result = result * PRIME + ($applosKundeMailBetreff == null ? 0 : $applosKundeMailBetreff.hashCode());
		final Object $applosLink = this.getApplosLink();
		result = result * PRIME + ($applosLink == null ? 0 : $applosLink.hashCode());
		result = result * PRIME + (this.isApplosAppendLink() ? 79 : 97);
		final Object $applosKundeSmsText = this.getApplosKundeSmsText();
		result = result * PRIME + ($applosKundeSmsText == null ? 0 : $applosKundeSmsText.hashCode());
		final Object $beraterPairingTemporary = this.getBeraterPairingTemporary();
		result = result * PRIME + ($beraterPairingTemporary == null ? 0 : $beraterPairingTemporary.hashCode());
		final Object $beraterFocusSigField = this.getBeraterFocusSigField();
		result = result * PRIME + ($beraterFocusSigField == null ? 0 : $beraterFocusSigField.hashCode());
		final Object $customerFocusSigField = this.getCustomerFocusSigField();
		result = result * PRIME + ($customerFocusSigField == null ? 0 : $customerFocusSigField.hashCode());
		final Object $anhangVerschluesseln = this.getAnhangVerschluesseln();
		result = result * PRIME + ($anhangVerschluesseln == null ? 0 : $anhangVerschluesseln.hashCode());
		final Object $burgerExit = this.getBurgerExit();
		result = result * PRIME + ($burgerExit == null ? 0 : $burgerExit.hashCode());
		final Object $defaultEmpfaengerReadOnly = this.getDefaultEmpfaengerReadOnly();
		result = result * PRIME + ($defaultEmpfaengerReadOnly == null ? 0 : $defaultEmpfaengerReadOnly.hashCode());
		final Object $defaultEmpfaengerReadOnlyExtern = this.getDefaultEmpfaengerReadOnlyExtern();
		result = result * PRIME + ($defaultEmpfaengerReadOnlyExtern == null ? 0 : $defaultEmpfaengerReadOnlyExtern.hashCode());
		// The blob changes on the first prePersist, so an entity put into a HashSet before its
		// insert sits under its old hash and may not be found afterwards.
		result = result * PRIME + java.util.Arrays.hashCode(this.getPropertiesJson());
		final Object $additionalValuesMap = this.additionalValuesMap;
		// Reads the field, as equals does, so a lazy parse since the last call changes the result
		// without any setter having run.
		result = result * PRIME + ($additionalValuesMap == null ? 0 : $additionalValuesMap.hashCode());
		return result;
	}

	public long getDbid() {
		return this.dbid;
	}

	/**
	 * Changing the id changes the results of equals and hashCode, because both include it.
	 */
	public void setDbid(final long dbid) {
		this.dbid = dbid;
	}

	public boolean isDevMode() {
		return this.devMode;
	}

	public void setDevMode(final boolean devMode) {
		this.devMode = devMode;
	}

	@Override
	public boolean isPhotoUploadEnabled() {
		return this.photoUploadEnabled;
	}

	@Override
	public void setPhotoUploadEnabled(final boolean photoUploadEnabled) {
		this.photoUploadEnabled = photoUploadEnabled;
	}

	@Override
	public boolean isAushaendigenPflicht() {
		return this.aushaendigenPflicht;
	}

	@Override
	public void setAushaendigenPflicht(final boolean aushaendigenPflicht) {
		this.aushaendigenPflicht = aushaendigenPflicht;
	}

	/**
	 * Jackson uses this public pair to write the value into the blob and to restore it in
	 * postLoad.
	 */
	public Boolean getAushaendigenBestaetigungspflicht() {
		return this.aushaendigenBestaetigungspflicht;
	}

	public void setAushaendigenBestaetigungspflicht(final Boolean aushaendigenBestaetigungspflicht) {
		this.aushaendigenBestaetigungspflicht = aushaendigenBestaetigungspflicht;
	}

	@Override
	public boolean isShowHiddenSignatures() {
		return this.showHiddenSignatures;
	}

	@Override
	public void setShowHiddenSignatures(final boolean showHiddenSignatures) {
		this.showHiddenSignatures = showHiddenSignatures;
	}

	/**
	 * Jackson derives the property name signatureRoleBased from this is-getter, and with the
	 * setter below it carries the value through the blob.
	 */
	public boolean isSignatureRoleBased() {
		return this.signatureRoleBased;
	}

	public void setSignatureRoleBased(final boolean signatureRoleBased) {
		this.signatureRoleBased = signatureRoleBased;
	}

	/**
	 * Returns the live list, so changes made through it show in equals, hashCode and the next
	 * snapshot.
	 */
	public ArrayList<String> getRollenZuPrimaerUnterschrift() {
		return this.rollenZuPrimaerUnterschrift;
	}

	/**
	 * postLoad restores the list through this setter from the blob's JSON array.
	 */
	public void setRollenZuPrimaerUnterschrift(final ArrayList<String> rollenZuPrimaerUnterschrift) {
		this.rollenZuPrimaerUnterschrift = rollenZuPrimaerUnterschrift;
	}

	public ArrayList<String> getRollenZuSekundaerUnterschrift() {
		return this.rollenZuSekundaerUnterschrift;
	}

	public void setRollenZuSekundaerUnterschrift(final ArrayList<String> rollenZuSekundaerUnterschrift) {
		this.rollenZuSekundaerUnterschrift = rollenZuSekundaerUnterschrift;
	}

	@Override
	public boolean isUploadEnabled() {
		return this.uploadEnabled;
	}

	@Override
	public void setUploadEnabled(final boolean uploadEnabled) {
		this.uploadEnabled = uploadEnabled;
	}

	@Override
	public boolean isSmsVersandEnabled() {
		return this.smsVersandEnabled;
	}

	@Override
	public void setSmsVersandEnabled(final boolean smsVersandEnabled) {
		this.smsVersandEnabled = smsVersandEnabled;
	}

	@Override
	public boolean isExternEnabled() {
		return this.externEnabled;
	}

	@Override
	public void setExternEnabled(final boolean externEnabled) {
		this.externEnabled = externEnabled;
	}

	public boolean isDocumentEmailDownload() {
		return this.documentEmailDownload;
	}

	public void setDocumentEmailDownload(final boolean documentEmailDownload) {
		this.documentEmailDownload = documentEmailDownload;
	}

	public boolean isVorgangsverwaltungEnabled() {
		return this.vorgangsverwaltungEnabled;
	}

	public void setVorgangsverwaltungEnabled(final boolean vorgangsverwaltungEnabled) {
		this.vorgangsverwaltungEnabled = vorgangsverwaltungEnabled;
	}

	public Boolean getAppSupport() {
		return this.appSupport;
	}

	public void setAppSupport(final Boolean appSupport) {
		this.appSupport = appSupport;
	}

	/**
	 * Read by Jackson for the blob and by equals, hashCode and toString. Null means the value was
	 * never set.
	 */
	public Boolean getApplosPerTouch() {
		return this.applosPerTouch;
	}

	public void setApplosPerTouch(final Boolean applosPerTouch) {
		this.applosPerTouch = applosPerTouch;
	}

	public Boolean getUpadSupport() {
		return this.upadSupport;
	}

	public void setUpadSupport(final Boolean upadSupport) {
		this.upadSupport = upadSupport;
	}

	public Boolean getApplosSupportSendPerMail() {
		return this.applosSupportSendPerMail;
	}

	public void setApplosSupportSendPerMail(final Boolean applosSupportSendPerMail) {
		this.applosSupportSendPerMail = applosSupportSendPerMail;
	}

	public Boolean getApplosSupportSendPerSms() {
		return this.applosSupportSendPerSms;
	}

	public void setApplosSupportSendPerSms(final Boolean applosSupportSendPerSms) {
		this.applosSupportSendPerSms = applosSupportSendPerSms;
	}

	public Boolean getAppKundeSupport() {
		return this.appKundeSupport;
	}

	public void setAppKundeSupport(final Boolean appKundeSupport) {
		this.appKundeSupport = appKundeSupport;
	}

	public Boolean getApplosKundeSupportSendPerMail() {
		return this.applosKundeSupportSendPerMail;
	}

	public void setApplosKundeSupportSendPerMail(final Boolean applosKundeSupportSendPerMail) {
		this.applosKundeSupportSendPerMail = applosKundeSupportSendPerMail;
	}

	public Boolean getApplosKundeSupportSendPerSms() {
		return this.applosKundeSupportSendPerSms;
	}

	public void setApplosKundeSupportSendPerSms(final Boolean applosKundeSupportSendPerSms) {
		this.applosKundeSupportSendPerSms = applosKundeSupportSendPerSms;
	}

	public boolean isShowHinweisExitNichtFertig() {
		return this.showHinweisExitNichtFertig;
	}

	public void setShowHinweisExitNichtFertig(final boolean showHinweisExitNichtFertig) {
		this.showHinweisExitNichtFertig = showHinweisExitNichtFertig;
	}

	/**
	 * Part of the blob, like the other applosKunde texts.
	 */
	public String getApplosKundeMailText() {
		return this.applosKundeMailText;
	}

	public void setApplosKundeMailText(final String applosKundeMailText) {
		this.applosKundeMailText = applosKundeMailText;
	}

	public String getApplosKundeMailBetreff() {
		return this.applosKundeMailBetreff;
	}

	public void setApplosKundeMailBetreff(final String applosKundeMailBetreff) {
		this.applosKundeMailBetreff = applosKundeMailBetreff;
	}

	@Override
	public boolean isApplosAppendLink() {
		return this.applosAppendLink;
	}

	@Override
	public void setApplosAppendLink(final boolean applosAppendLink) {
		this.applosAppendLink = applosAppendLink;
	}

	public String getApplosKundeSmsText() {
		return this.applosKundeSmsText;
	}

	public void setApplosKundeSmsText(final String applosKundeSmsText) {
		this.applosKundeSmsText = applosKundeSmsText;
	}

	/**
	 * Declared by a supertype, while the value itself is stored in the blob.
	 */
	@Override
	public Boolean getBeraterPairingTemporary() {
		return this.beraterPairingTemporary;
	}

	@Override
	public void setBeraterPairingTemporary(final Boolean beraterPairingTemporary) {
		this.beraterPairingTemporary = beraterPairingTemporary;
	}

	@Override
	public Boolean getBeraterFocusSigField() {
		return this.beraterFocusSigField;
	}

	@Override
	public void setBeraterFocusSigField(final Boolean beraterFocusSigField) {
		this.beraterFocusSigField = beraterFocusSigField;
	}

	@Override
	public Boolean getCustomerFocusSigField() {
		return this.customerFocusSigField;
	}

	@Override
	public void setCustomerFocusSigField(final Boolean customerFocusSigField) {
		this.customerFocusSigField = customerFocusSigField;
	}

	/**
	 * Accepts null, which the column then stores instead of the initial true.
	 */
	@Override
	public Boolean getAnhangVerschluesseln() {
		return this.anhangVerschluesseln;
	}

	@Override
	public void setAnhangVerschluesseln(final Boolean anhangVerschluesseln) {
		this.anhangVerschluesseln = anhangVerschluesseln;
	}

	/**
	 * The value survives a reload through the blob, because the field is transient.
	 */
	@Override
	public Boolean getDefaultEmpfaengerReadOnly() {
		return this.defaultEmpfaengerReadOnly;
	}

	@Override
	public void setDefaultEmpfaengerReadOnly(final Boolean defaultEmpfaengerReadOnly) {
		this.defaultEmpfaengerReadOnly = defaultEmpfaengerReadOnly;
	}

	@Override
	public Boolean getDefaultEmpfaengerReadOnlyExtern() {
		return this.defaultEmpfaengerReadOnlyExtern;
	}

	/**
	 * postLoad calls this setter when the blob holds the key, replacing the field's current value.
	 */
	@Override
	public void setDefaultEmpfaengerReadOnlyExtern(final Boolean defaultEmpfaengerReadOnlyExtern) {
		this.defaultEmpfaengerReadOnlyExtern = defaultEmpfaengerReadOnlyExtern;
	}
}
