/*
 * Holds the metadata for one document as a serializable bean: identifiers and names, a checksum,
 * status and permission flags, product assignment, page count, per-page ratios, annotations and
 * signature counters. Each field is read and written only through its plain getter and setter,
 * with no checks or derived values in between, so every flag and counter stays exactly as the last
 * caller set it. equals, hashCode and toString all read the fields through those getters and cover
 * every instance field, so two instances are equal only when all of them match. Besides a
 * DocumentedType description on each field, the only constraint is a validation rule on the
 * document ID.
 */
package de.is2.sign.service.rest.json;

import java.io.Serializable;
import java.util.Collection;

import org.hibernate.validator.constraints.NotEmpty;

public class JSONDocumentData implements Serializable {

	/**
	 * Fixed at 1, so Java serialization treats streams written by any form of this class as
	 * compatible; changing it makes earlier serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * NotEmpty makes a Hibernate Validator run reject a null or empty document ID; it has no
	 * effect unless a validator is invoked, and setDocid itself accepts any value.
	 */
	@NotEmpty
	@DocumentedType("Dokument-ID des Dokuments")
	private String docid;

	@DocumentedType("Anzeigename des Dokuments")
	private String displayname;

	/**
	 * volatile makes each write to the checksum visible to later reads on other threads without
	 * locking; only this field and docname have that guarantee, the other fields rely on whatever
	 * synchronization callers provide.
	 */
	@DocumentedType("Dokument-Prüfsumme")
	private volatile String docchecksum;

	/**
	 * Same volatile visibility as docchecksum; equals and hashCode still read it without a lock,
	 * so a concurrent write can change their result between two calls.
	 */
	@DocumentedType("Dokumentname")
	private volatile String docname;

	/**
	 * The boolean flags are primitives that start false, so they can never be null and equals
	 * compares them directly with != instead of a null-safe check.
	 */
	@DocumentedType("Dokument muss gelesen werden")
	private boolean mustberead = false;

	@DocumentedType("Pflicht-Dokument Text für GUI.")
	private String mustbereadText;

	@DocumentedType("Dokument muss unterschrieben werden")
	private boolean mustbesigned = false;

	@DocumentedType("Dokument wurde bereits gelesen")
	private boolean hasbeenread = false;

	@DocumentedType("Dokument wurde geändert")
	private boolean hasbeenchanged = false;

	@DocumentedType("Dokument wurde schon einmal editiert")
	private boolean hasbeenedited = false;

	@DocumentedType("Dokument wurde mindestens einmal unterschrieben")
	private boolean hasbeensigned = false;

	@DocumentedType("Dokument wurde mindestens einmal und alle Pflichtfelder wurden bereits unterschrieben")
	private boolean hasbeensignedRequired = false;

	@DocumentedType("Dokument wurde vollständig(alle möglichen Unterschriftsfelder) unterschrieben")
	private boolean hasbeensignedCompletely = false;

	@DocumentedType("Dokument hat Felder die benötigt werden und ggf. noch nicht ausgefüllt wurden")
	private boolean hasrequired = false;

	/**
	 * Its accessors are isUserAusgefuellt and setUserAusgefuellt, so under JavaBeans naming the
	 * property is userAusgefuellt, not the field name; isUploadedByUser follows the same pattern,
	 * while isbipro and isformular keep the prefix as isIsbipro and setIsbipro.
	 */
	@DocumentedType("Alle Pflichttextfelder wurden ausgefüllt oder das Ausfüllen wurde übersprungen")
	private boolean isUserAusgefuellt = false;

	@DocumentedType("Dokument wurde als BiPRO Konformes Dokument erkannt")
	private boolean isbipro = false;

	@DocumentedType("Dokument ist hochgeladen durch User")
	private boolean isUploadedByUser = false;

	@DocumentedType("Dokument wurde als Fomular erkannt")
	private boolean isformular = false;

	@DocumentedType("Ausfüllen erlaubt")
	private boolean formfillingallowed = false;

	@DocumentedType("Produktzuordnung des Dokuments")
	private String productid;

	@DocumentedType("Name des zugeordneten Produkts")
	private String productname;

	@DocumentedType("Icon id des Dateityps")
	private String typeicon;

	@DocumentedType("Date kann vom Benutzer gelöscht werden")
	private boolean canbedeleted = false;

	@DocumentedType("Dokument kann nur unterschrieben werden wenn Unterschriftsfelder vorhanden")
	private boolean canbesigned = false;

	/**
	 * Boxed Integer, so null means no page count was set; equals treats null as its own value and
	 * hashCode adds 0 for it.
	 */
	@DocumentedType("Anzahl der Seiten des Dokuments")
	private Integer numberofpages;

	/**
	 * Stored and returned by reference through setRatios and getRatios, so later changes the
	 * caller makes to the collection show up here and alter equals and hashCode.
	 */
	@DocumentedType("Seitenverhältnis jeder Seite des Dokuments")
	private Collection<JSONPageRatio> ratios;

	@DocumentedType("Die Annotationen zu einem Document")
	private Collection<JSONAnnotation> annotations;

	/**
	 * The four signature counters are independent boxed values: nothing in this class checks that
	 * the done count stays within the needed count, that needed stays within the with-optional
	 * count, or that they agree with the hasbeensigned flags.
	 */
	@DocumentedType("Anzahl aller geleisteten Unterschriften")
	private Integer numberOfSignatures;

	@DocumentedType("Anzahl der Pflicht-Unterschriftsfelder")
	private Integer numberOfSignaturesNeeded;

	@DocumentedType("Anzahl der geleisteten Pflicht-Unterschriften")
	private Integer numberOfSignaturesNeededDone;

	@DocumentedType("Anzahl aller Unterschriftsfelder")
	private Integer numberOfSignaturesNeededWithOptional;

	public String getDocid() {
		return this.docid;
	}

	public String getDisplayname() {
		return this.displayname;
	}

	public String getDocchecksum() {
		return this.docchecksum;
	}

	public String getDocname() {
		return this.docname;
	}

	public boolean isMustberead() {
		return this.mustberead;
	}

	public String getMustbereadText() {
		return this.mustbereadText;
	}

	public boolean isMustbesigned() {
		return this.mustbesigned;
	}

	public boolean isHasbeenread() {
		return this.hasbeenread;
	}

	public boolean isHasbeenchanged() {
		return this.hasbeenchanged;
	}

	public boolean isHasbeenedited() {
		return this.hasbeenedited;
	}

	public boolean isHasbeensigned() {
		return this.hasbeensigned;
	}

	public boolean isHasbeensignedRequired() {
		return this.hasbeensignedRequired;
	}

	public boolean isHasbeensignedCompletely() {
		return this.hasbeensignedCompletely;
	}

	public boolean isHasrequired() {
		return this.hasrequired;
	}

	public boolean isUserAusgefuellt() {
		return this.isUserAusgefuellt;
	}

	public boolean isIsbipro() {
		return this.isbipro;
	}

	public boolean isUploadedByUser() {
		return this.isUploadedByUser;
	}

	public boolean isIsformular() {
		return this.isformular;
	}

	public boolean isFormfillingallowed() {
		return this.formfillingallowed;
	}

	public String getProductid() {
		return this.productid;
	}

	public String getProductname() {
		return this.productname;
	}

	public String getTypeicon() {
		return this.typeicon;
	}

	public boolean isCanbedeleted() {
		return this.canbedeleted;
	}

	public boolean isCanbesigned() {
		return this.canbesigned;
	}

	/**
	 * Returns the stored collection itself, not a copy, so callers can modify the annotations held
	 * here.
	 */
	public Collection<JSONAnnotation> getAnnotations() {
		return this.annotations;
	}

	public Integer getNumberOfSignatures() {
		return this.numberOfSignatures;
	}

	public Integer getNumberOfSignaturesNeeded() {
		return this.numberOfSignaturesNeeded;
	}

	public Integer getNumberOfSignaturesNeededDone() {
		return this.numberOfSignaturesNeededDone;
	}

	public Integer getNumberOfSignaturesNeededWithOptional() {
		return this.numberOfSignaturesNeededWithOptional;
	}

	public void setDocid(final String docid) {
		this.docid = docid;
	}

	public void setDisplayname(final String displayname) {
		this.displayname = displayname;
	}

	public void setDocchecksum(final String docchecksum) {
		this.docchecksum = docchecksum;
	}

	public void setDocname(final String docname) {
		this.docname = docname;
	}

	public void setMustberead(final boolean mustberead) {
		this.mustberead = mustberead;
	}

	public void setMustbereadText(final String mustbereadText) {
		this.mustbereadText = mustbereadText;
	}

	public void setMustbesigned(final boolean mustbesigned) {
		this.mustbesigned = mustbesigned;
	}

	public void setHasbeenread(final boolean hasbeenread) {
		this.hasbeenread = hasbeenread;
	}

	public void setHasbeenchanged(final boolean hasbeenchanged) {
		this.hasbeenchanged = hasbeenchanged;
	}

	public void setHasbeenedited(final boolean hasbeenedited) {
		this.hasbeenedited = hasbeenedited;
	}

	public void setHasbeensigned(final boolean hasbeensigned) {
		this.hasbeensigned = hasbeensigned;
	}

	public void setHasbeensignedRequired(final boolean hasbeensignedRequired) {
		this.hasbeensignedRequired = hasbeensignedRequired;
	}

	public void setHasbeensignedCompletely(final boolean hasbeensignedCompletely) {
		this.hasbeensignedCompletely = hasbeensignedCompletely;
	}

	public void setHasrequired(final boolean hasrequired) {
		this.hasrequired = hasrequired;
	}

	public void setUserAusgefuellt(final boolean isUserAusgefuellt) {
		this.isUserAusgefuellt = isUserAusgefuellt;
	}

	public void setIsbipro(final boolean isbipro) {
		this.isbipro = isbipro;
	}

	public void setUploadedByUser(final boolean isUploadedByUser) {
		this.isUploadedByUser = isUploadedByUser;
	}

	public void setIsformular(final boolean isformular) {
		this.isformular = isformular;
	}

	public void setFormfillingallowed(final boolean formfillingallowed) {
		this.formfillingallowed = formfillingallowed;
	}

	public void setProductid(final String productid) {
		this.productid = productid;
	}

	public void setProductname(final String productname) {
		this.productname = productname;
	}

	public void setTypeicon(final String typeicon) {
		this.typeicon = typeicon;
	}

	public void setCanbedeleted(final boolean canbedeleted) {
		this.canbedeleted = canbedeleted;
	}

	public void setCanbesigned(final boolean canbesigned) {
		this.canbesigned = canbesigned;
	}

	/**
	 * Keeps the passed reference, including null; equality later depends on that collection's own
	 * equals.
	 */
	public void setAnnotations(final Collection<JSONAnnotation> annotations) {
		this.annotations = annotations;
	}

	public void setNumberOfSignatures(final Integer numberOfSignatures) {
		this.numberOfSignatures = numberOfSignatures;
	}

	public void setNumberOfSignaturesNeeded(final Integer numberOfSignaturesNeeded) {
		this.numberOfSignaturesNeeded = numberOfSignaturesNeeded;
	}

	public void setNumberOfSignaturesNeededDone(final Integer numberOfSignaturesNeededDone) {
		this.numberOfSignaturesNeededDone = numberOfSignaturesNeededDone;
	}

	public void setNumberOfSignaturesNeededWithOptional(final Integer numberOfSignaturesNeededWithOptional) {
		this.numberOfSignaturesNeededWithOptional = numberOfSignaturesNeededWithOptional;
	}

	/**
	 * Compares every instance field in declaration order and returns false at the first
	 * difference; reference fields use a null-safe equals, booleans use !=. For example, two
	 * instances with the same docid, one with displayname null and the other with "A", fail at the
	 * displayname step.
	 */
	@Override public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof JSONDocumentData)) return false;
		JSONDocumentData other = (JSONDocumentData) o;
		// The reverse canEqual call keeps equals symmetric when a subclass overrides canEqual to
		// reject plain JSONDocumentData instances; without it a.equals(b) and b.equals(a) could
		// disagree.
		if (!other.canEqual((Object)this)) return false;
		Object this$docid = this.getDocid();
		Object other$docid = other.getDocid();
		// Null-safe: two null IDs count as equal, a null and a non-null never do.
		if (this$docid == null ? other$docid != null : !this$docid.equals(other$docid)) return false;
		Object this$displayname = this.getDisplayname();
		Object other$displayname = other.getDisplayname();
		if (this$displayname == null ? other$displayname != null : !this$displayname.equals(other$displayname)) return false;
		Object this$docchecksum = this.getDocchecksum();
		Object other$docchecksum = other.getDocchecksum();
		if (this$docchecksum == null ? other$docchecksum != null : !this$docchecksum.equals(other$docchecksum)) return false;
		Object this$docname = this.getDocname();
		Object other$docname = other.getDocname();
		if (this$docname == null ? other$docname != null : !this$docname.equals(other$docname)) return false;
		if (this.isMustberead() != other.isMustberead()) return false;
		Object this$mustbereadText = this.getMustbereadText();
		Object other$mustbereadText = other.getMustbereadText();
		if (this$mustbereadText == null ? other$mustbereadText != null : !this$mustbereadText.equals(other$mustbereadText)) return false;
		if (this.isMustbesigned() != other.isMustbesigned()) return false;
		if (this.isHasbeenread() != other.isHasbeenread()) return false;
		if (this.isHasbeenchanged() != other.isHasbeenchanged()) return false;
		if (this.isHasbeenedited() != other.isHasbeenedited()) return false;
		if (this.isHasbeensigned() != other.isHasbeensigned()) return false;
		if (this.isHasbeensignedRequired() != other.isHasbeensignedRequired()) return false;
		if (this.isHasbeensignedCompletely() != other.isHasbeensignedCompletely()) return false;
		if (this.isHasrequired() != other.isHasrequired()) return false;
		if (this.isUserAusgefuellt() != other.isUserAusgefuellt()) return false;
		if (this.isIsbipro() != other.isIsbipro()) return false;
		if (this.isUploadedByUser() != other.isUploadedByUser()) return false;
		if (this.isIsformular() != other.isIsformular()) return false;
		if (this.isFormfillingallowed() != other.isFormfillingallowed()) return false;
		Object this$productid = this.getProductid();
		Object other$productid = other.getProductid();
		if (this$productid == null ? other$productid != null : !this$productid.equals(other$productid)) return false;
		Object this$productname = this.getProductname();
		Object other$productname = other.getProductname();
		if (this$productname == null ? other$productname != null : !this$productname.equals(other$productname)) return false;
		Object this$typeicon = this.getTypeicon();
		Object other$typeicon = other.getTypeicon();
		if (this$typeicon == null ? other$typeicon != null : !this$typeicon.equals(other$typeicon)) return false;
		if (this.isCanbedeleted() != other.isCanbedeleted()) return false;
		if (this.isCanbesigned() != other.isCanbesigned()) return false;
		// Integer.equals compares values, so two separately boxed page counts of 300 still match
		// even though they are different objects.
		Object this$numberofpages = this.getNumberofpages();
		Object other$numberofpages = other.getNumberofpages();
		if (this$numberofpages == null ? other$numberofpages != null : !this$numberofpages.equals(other$numberofpages)) return false;
		// Collections are compared by their own equals: a List compares element by element in
		// order, while a collection type that does not override equals compares by identity, so
		// distinct but equivalent instances would not match.
		Object this$ratios = this.getRatios();
		Object other$ratios = other.getRatios();
		if (this$ratios == null ? other$ratios != null : !this$ratios.equals(other$ratios)) return false;
		Object this$annotations = this.getAnnotations();
		Object other$annotations = other.getAnnotations();
		if (this$annotations == null ? other$annotations != null : !this$annotations.equals(other$annotations)) return false;
		Object this$numberOfSignatures = this.getNumberOfSignatures();
		Object other$numberOfSignatures = other.getNumberOfSignatures();
		if (this$numberOfSignatures == null ? other$numberOfSignatures != null : !this$numberOfSignatures.equals(other$numberOfSignatures)) return false;
		Object this$numberOfSignaturesNeeded = this.getNumberOfSignaturesNeeded();
		Object other$numberOfSignaturesNeeded = other.getNumberOfSignaturesNeeded();
		if (this$numberOfSignaturesNeeded == null ? other$numberOfSignaturesNeeded != null : !this$numberOfSignaturesNeeded.equals(other$numberOfSignaturesNeeded)) return false;
		Object this$numberOfSignaturesNeededDone = this.getNumberOfSignaturesNeededDone();
		Object other$numberOfSignaturesNeededDone = other.getNumberOfSignaturesNeededDone();
		if (this$numberOfSignaturesNeededDone == null ? other$numberOfSignaturesNeededDone != null : !this$numberOfSignaturesNeededDone.equals(other$numberOfSignaturesNeededDone)) return false;
		Object this$numberOfSignaturesNeededWithOptional = this.getNumberOfSignaturesNeededWithOptional();
		Object other$numberOfSignaturesNeededWithOptional = other.getNumberOfSignaturesNeededWithOptional();
		if (this$numberOfSignaturesNeededWithOptional == null ? other$numberOfSignaturesNeededWithOptional != null : !this$numberOfSignaturesNeededWithOptional.equals(other$numberOfSignaturesNeededWithOptional)) return false;
		return true;
	}

	/**
	 * Lets a subclass narrow which objects it may equal; this version accepts any
	 * JSONDocumentData, including subclasses.
	 */
	protected boolean canEqual(Object other) {
		return other instanceof JSONDocumentData;
	}

	/**
	 * Combines every field that equals compares, so equal objects always hash alike: starting at
	 * 1, each step multiplies by 59 and adds the field's hash, 0 for null, 79 for true or 97 for
	 * false. With docid and displayname both null the first two steps give 1*59+0 = 59 and 59*59+0
	 * = 3481; later int overflow just wraps around.
	 */
	@Override public int hashCode() {
		final int PRIME = 59;
		int result = 1;
		Object $docid = this.getDocid();
		result = result * PRIME + ($docid == null ? 0 : $docid.hashCode());
		Object $displayname = this.getDisplayname();
		result = result * PRIME + ($displayname == null ? 0 : $displayname.hashCode());
		Object $docchecksum = this.getDocchecksum();
		result = result * PRIME + ($docchecksum == null ? 0 : $docchecksum.hashCode());
		Object $docname = this.getDocname();
		result = result * PRIME + ($docname == null ? 0 : $docname.hashCode());
		// A true flag adds 79 and a false one 97, so a false flag never contributes the same 0
		// that a null reference field does.
		result = result * PRIME + (this.isMustberead() ? 79 : 97);
		Object $mustbereadText = this.getMustbereadText();
		result = result * PRIME + ($mustbereadText == null ? 0 : $mustbereadText.hashCode());
		result = result * PRIME + (this.isMustbesigned() ? 79 : 97);
		result = result * PRIME + (this.isHasbeenread() ? 79 : 97);
		result = result * PRIME + (this.isHasbeenchanged() ? 79 : 97);
		result = result * PRIME + (this.isHasbeenedited() ? 79 : 97);
		result = result * PRIME + (this.isHasbeensigned() ? 79 : 97);
		result = result * PRIME + (this.isHasbeensignedRequired() ? 79 : 97);
		result = result * PRIME + (this.isHasbeensignedCompletely() ? 79 : 97);
		result = result * PRIME + (this.isHasrequired() ? 79 : 97);
		result = result * PRIME + (this.isUserAusgefuellt() ? 79 : 97);
		result = result * PRIME + (this.isIsbipro() ? 79 : 97);
		result = result * PRIME + (this.isUploadedByUser() ? 79 : 97);
		result = result * PRIME + (this.isIsformular() ? 79 : 97);
		result = result * PRIME + (this.isFormfillingallowed() ? 79 : 97);
		Object $productid = this.getProductid();
		result = result * PRIME + ($productid == null ? 0 : $productid.hashCode());
		Object $productname = this.getProductname();
		result = result * PRIME + ($productname == null ? 0 : $productname.hashCode());
		Object $typeicon = this.getTypeicon();
		result = result * PRIME + ($typeicon == null ? 0 : $typeicon.hashCode());
		result = result * PRIME + (this.isCanbedeleted() ? 79 : 97);
		result = result * PRIME + (this.isCanbesigned() ? 79 : 97);
		Object $numberofpages = this.getNumberofpages();
		result = result * PRIME + ($numberofpages == null ? 0 : $numberofpages.hashCode());
		Object $ratios = this.getRatios();
		// Hashing mutable collections means that changing their contents after this object is
		// placed in a HashSet or used as a HashMap key makes the entry unreachable by lookup.
		result = result * PRIME + ($ratios == null ? 0 : $ratios.hashCode());
		Object $annotations = this.getAnnotations();
		result = result * PRIME + ($annotations == null ? 0 : $annotations.hashCode());
		Object $numberOfSignatures = this.getNumberOfSignatures();
		result = result * PRIME + ($numberOfSignatures == null ? 0 : $numberOfSignatures.hashCode());
		Object $numberOfSignaturesNeeded = this.getNumberOfSignaturesNeeded();
		result = result * PRIME + ($numberOfSignaturesNeeded == null ? 0 : $numberOfSignaturesNeeded.hashCode());
		Object $numberOfSignaturesNeededDone = this.getNumberOfSignaturesNeededDone();
		result = result * PRIME + ($numberOfSignaturesNeededDone == null ? 0 : $numberOfSignaturesNeededDone.hashCode());
		Object $numberOfSignaturesNeededWithOptional = this.getNumberOfSignaturesNeededWithOptional();
		result = result * PRIME + ($numberOfSignaturesNeededWithOptional == null ? 0 : $numberOfSignaturesNeededWithOptional.hashCode());
		return result;
	}

	/**
	 * Concatenates every field in declaration order; nulls print as null and the collections print
	 * through their own toString.
	 */
	@Override public String toString() {
		return "JSONDocumentData(docid=" + this.getDocid() + ", displayname=" + this.getDisplayname() + ", docchecksum=" + this.getDocchecksum() + ", docname=" + this.getDocname() + ", mustberead=" + this.isMustberead() + ", mustbereadText=" + this.getMustbereadText() + ", mustbesigned=" + this.isMustbesigned() + ", hasbeenread=" + this.isHasbeenread() + ", hasbeenchanged=" + this.isHasbeenchanged() + ", hasbeenedited=" + this.isHasbeenedited() + ", hasbeensigned=" + this.isHasbeensigned() + ", hasbeensignedRequired=" + this.isHasbeensignedRequired() + ", hasbeensignedCompletely=" + this.isHasbeensignedCompletely() + ", hasrequired=" + this.isHasrequired() + ", isUserAusgefuellt=" + this.isUserAusgefuellt() + ", isbipro=" + this.isIsbipro() + ", isUploadedByUser=" + this.isUploadedByUser() + ", isformular=" + this.isIsformular() + ", formfillingallowed=" + this.isFormfillingallowed() + ", productid=" + this.getProductid() + ", productname=" + this.getProductname() + ", typeicon=" + this.getTypeicon() + ", canbedeleted=" + this.isCanbedeleted() + ", canbesigned=" + this.isCanbesigned() + ", numberofpages=" + this.getNumberofpages() + ", ratios=" + this.getRatios() + ", annotations=" + this.getAnnotations() + ", numberOfSignatures=" + this.getNumberOfSignatures() + ", numberOfSignaturesNeeded=" + this.getNumberOfSignaturesNeeded() + ", numberOfSignaturesNeededDone=" + this.getNumberOfSignaturesNeededDone() + ", numberOfSignaturesNeededWithOptional=" + this.getNumberOfSignaturesNeededWithOptional() + ")";
	}

	/**
	 * equals, hashCode and toString read the page count through this getter rather than the field,
	 * so a subclass override of it changes their results.
	 */
	public Integer getNumberofpages() {
		return numberofpages;
	}

	public void setNumberofpages(Integer numberofpages) {
		this.numberofpages = numberofpages;
	}

	/**
	 * Returns the stored collection itself; it stays null until setRatios is given a value, so
	 * iterating without a check can throw NullPointerException.
	 */
	public Collection<JSONPageRatio> getRatios() {
		return ratios;
	}

	/**
	 * Accepts null, which equals and hashCode handle as an unset value.
	 */
	public void setRatios(Collection<JSONPageRatio> ratios) {
		this.ratios = ratios;
	}

}
