/*
 * Holds the custom PDF name keys, each starting with "bPRO_", that BiPRO262DocumentCreator writes
 * into a signature field dictionary by wrapping them in new PdfName(...).
 */
package de.is2.sign.engine.bipro;

public interface BiPRO262Const {
		/**
		 * The keys from here down to SIG_DeviceVersion describe the signature field itself; the
		 * creator sets SIG_VERSION and the three SHOW_SIG_SUB flags on every field it builds.
		 */
		public static final String SIG_VERSION = "bPRO_sigVersion";
		public static final String SHOW_SIG_SUB_LOCATION = "bPRO_showSigSubLocation"; 
		public static final String SHOW_SIG_SUB_DATE = "bPRO_showSigSubDate";
		public static final String SHOW_SIG_SUB_TEXT = "bPRO_showSigSubText";
		public static final String SIG_MISC = "bPRO_sigMisc";
		public static final String SIG_BIODATA = "bPRO_sigBioData";
		public static final String SIG_BioCertRef = "bPRO_sigBioCertRef";
		public static final String SIG_SoftwareMaker = "bPRO_sigSoftwareMaker";
		public static final String SIG_SoftwareMakerContact = "bPRO_sigSoftwareMakerContact";
		public static final String SIG_SoftwareVersion = "bPRO_sigSoftwareVersion";
		public static final String SIG_DeviceMaker = "bPRO_sigDeviceMaker";
		public static final String SIG_DeviceMakerContact = "bPRO_sigDeviceMakerContact";
		public static final String SIG_DeviceId = "bPRO_sigDeviceId";
		public static final String SIG_DeviceModel = "bPRO_sigDeviceModel";
		public static final String SIG_DeviceVersion = "bPRO_sigDeviceVersion";
		
		/**
		 * Keys with the "bPRO_iS2_" prefix carry signer data from BiPRO262Extension, and the
		 * creator adds each one only when the matching value is present.
		 */
		public static final String Email ="bPRO_iS2_Email";
		public static final String Vorname="bPRO_iS2_Vorname";
		public static final String Nachname="bPRO_iS2_Nachname";
		public static final String Anrede="bPRO_iS2_Anrede";
		public static final String Geschlecht="bPRO_iS2_Geschlecht";
		public static final String Geburtsdatum="bPRO_iS2_Geburtsdatum";
		public static final String Adresse="bPRO_iS2_Adresse";
		public static final String TelefonFestnetz="bPRO_iS2_TelefonFestnetz";
		public static final String TelefonMobil="bPRO_iS2_TelefonMobil";
		/**
		 * Order is the only key here that the creator writes as a PdfNumber rather than a
		 * PdfString.
		 */
		public static final String Order="bPRO_iS2_Order";
		public static final String HashCheckPossible="bPRO_iS2_HashCheckPossible";

}
