/*
 * Maps between AcroForm text-field dictionaries and the flat field configuration used by the
 * signing engine, in both directions. Reading goes through parseMetadata, which takes flags,
 * length, tab order, page position and format script straight from the dictionaries and lets iText
 * decode the appearance into a BaseField, whose numeric codes parseBorderStyle, parseAlignment and
 * parseVisibility turn into names. Writing goes through writeFieldMetadata, where the String
 * overloads of those three methods turn the names back into codes for a TextField. Unknown codes
 * are written out as decimal text, which the String overloads read back with Integer.valueOf, so
 * both directions round-trip.
 */
package de.is2.sign.engine.parser;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.BaseField;
import com.lowagie.text.pdf.InsignAcroFields;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfNumber;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.TextField;

import de.is2.sign.engine.ColorConverter;
import de.is2.sign.engine.PagePositionConverter;
import de.is2.sign.model.signature.IFieldConfiguration;
import de.is2.sign.service.Log;
import de.is2.sign.service.model.AnnotationData;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Spring keeps one shared instance whose only state is the two injected converters, so calls do
 * not depend on each other.
 */
@Component
@Scope("singleton")
public class MetadataParser {

	/**
	 * Used through its getter in parseMetadata to turn the field's widget position into the
	 * position stored in the configuration.
	 */
	@Autowired
	@Qualifier("pagePositionConverter")
	private PagePositionConverter pagePositionConverter;

	/**
	 * Converts AWT colours to HTML colour strings when reading and back again when writing.
	 */
	@Autowired
	@Qualifier("colorConverter")
	private ColorConverter colorConverter;

	/**
	 * Extracts field metadata from the acrofields- and pdfdictionary objects
	 * and puts them into the parameter retelem.
	 */
	public void parseMetadata(AcroFields.Item item, PdfDictionary merged,
			IFieldConfiguration retelem, int index, PdfReader reader,
			String fieldname, InsignAcroFields acroFields) {

		// The flags come from the first merged widget of the item, while max length, script and
		// appearance are read from the merged dictionary passed in; a missing flags entry counts
		// as no flag set.
		PdfNumber ff = (PdfNumber) item.getMerged(0).get(PdfName.FF);

		// REQUIRED
		// ----------------------------------------------------------------------
		retelem.setRequired(ff == null ? false : (ff.intValue() & 2) != 0);

		// MAXLEN
		// ----------------------------------------------------------------------
		PdfNumber maxlen = (PdfNumber) merged.get(PdfName.MAXLEN);

		// comb flag set, while multiline, password and file select are not
		boolean isLengthFixed = (ff != null)
				&& ((ff.intValue() & (16777216 + 1048576 + 8192 + 4096)) == 16777216);

		// Example: flags 16777218 (comb plus required) masked by the four bits give 16777216, so
		// with MaxLen 8 both maxlen and exactlen become 8; adding the multiline bit 4096 makes the
		// masked value 16781312, and exactlen stays null while maxlen is still 8.
		retelem.setMaxlen(maxlen != null ? maxlen.intValue() : null);
		retelem.setExactlen(isLengthFixed && maxlen != null ? maxlen.intValue()
				: null);

		// POSINDEX
		// ----------------------------------------------------------------------
		retelem.setPosindex(item.getTabOrder(index));

		// POSITION
		// ----------------------------------------------------------------------
		retelem.setPosition(getPagePositionConverter().convertPosition(reader,
				fieldname, acroFields.getFieldPosition(item, index), false));

		// SCRIPT
		// ----------------------------------------------------------------------
		retelem.setScript(getFieldScript(merged));

		// AT THIS POINT: FILL IN DETAILS
		// no "official" API - bloody hack: throwing everything into implementation

		BaseField tx = new BaseField(null, null, null) {
		};

		// The setters above have already run; a failure in this block is only logged, leaving just
		// the styling that was set before the failing call.
		try {
			// Fills tx from the merged dictionary so its getters can be read below; the empty
			// anonymous subclass exists only because BaseField is abstract.
			acroFields.decodeGenericDictionary(merged, tx);

			retelem.setBackgroundcolor(colorConverter.awt2html(tx
					.getBackgroundColor()));
			retelem.setBordercolor(colorConverter.awt2html(tx.getBorderColor()));
			// Width is stored as text, e.g. 1.0f becomes "1.0", which writeFieldMetadata reads
			// back with Float.valueOf.
			retelem.setBordersize(Double.toString(tx.getBorderWidth()));
			// With no decoded font the font entry is left unchanged.
			if (tx.getFont() != null)
				retelem.setFont(tx.getFont().getPostscriptFontName());
			// Size is rounded to a whole number, e.g. 11.6 becomes 12; writeFieldMetadata later
			// skips sizes that are not positive.
			retelem.setSize(Math.round((tx.getFontSize())));
			retelem.setTextcolor(colorConverter.awt2html(tx.getTextColor()));
			parseBorderStyle(retelem, tx);
			parseAlignment(retelem, tx);
			parseVisibility(retelem, tx);

		} catch (Exception e) {
			Log.jlog.warn("Error parsing Field: " + fieldname, e);
		}
	}

	/**
	 * Builds a readable caption for a PDF object: "null" for null, the Unicode text of a string, a
	 * fixed word for arrays and streams, otherwise the object's own toString.
	 */
	public String getCaption(PdfObject object) {

		if (object == null)
			return "null";

		switch (object.type()) {
			case 3: // string:
				return ((PdfString) object).toUnicodeString();
			case 5: // array.
				return "Array";
			case 7: // stream:
				return "Stream";
			// The reference is resolved and its target captioned recursively, giving the reference
			// text, " -> " and the target's caption.
			case 10: // indirect - reference:
				String reffedCaption = getCaption(PdfReader
						.getPdfObject(object));
				return object.toString() + " -> " + reffedCaption;

		}

		return object.toString();
	}

	/**
	 * Defines the visibility of a field.
	 */
	public void parseVisibility(IFieldConfiguration retelem, BaseField tx) {
		// Codes 0 to 3 get names that parseVisibility(String) maps back to the same numbers; any
		// other code is kept as decimal text.
		switch (tx.getVisibility()) {
			case 0:
				retelem.setVisibility("VISIBLE");
				break;
			case 1:
				retelem.setVisibility("HIDDEN");
				break;
			case 2:
				retelem.setVisibility("VISIBLE_BUT_DOES_NOT_PRINT");
				break;
			case 3:
				retelem.setVisibility("HIDDEN_BUT_PRINTABLE");
				break;
			default:
				retelem.setVisibility(String.valueOf(tx.getVisibility()));
				break;
		}
	}

	/**
	 * Parses the text alignment of a field.
	 */
	public void parseAlignment(IFieldConfiguration retelem, BaseField tx) {
		// Codes 0 to 2 get names that parseAlignment(String) maps back; other codes stay decimal
		// text.
		switch (tx.getAlignment()) {
			case 0:
				retelem.setTextalign("LEFT");
				break;
			case 1:
				retelem.setTextalign("CENTER");
				break;
			case 2:
				retelem.setTextalign("RIGHT");
				break;
			default:
				retelem.setTextalign(String.valueOf(tx.getAlignment()));
				break;
		}
	}

	/**
	 * Parses the border style of a field
	 */
	public void parseBorderStyle(IFieldConfiguration retelem, BaseField tx) {
		// Codes 0 to 4 get names that parseBorderStyle(String) maps back; other codes stay decimal
		// text.
		switch (tx.getBorderStyle()) {
			case 0:
				retelem.setBorderstyle("SOLID");
				break;
			case 1:
				retelem.setBorderstyle("DASHED");
				break;
			case 2:
				retelem.setBorderstyle("BEVELED");
				break;
			case 3:
				retelem.setBorderstyle("INSET");
				break;
			case 4:
				retelem.setBorderstyle("UNDERLINE");
				break;
			default:
				retelem.setBorderstyle(String.valueOf(tx.getBorderStyle()));
				break;
		}
	}

	/**
	 * Converts a textual visibility into its numeric PDF value.
	 */
	public Integer parseVisibility(String visibility) {
		// The argument must not be null, since trim runs before the blank check; blank text yields
		// null, names match ignoring case, and other text must be an integer or Integer.valueOf
		// throws NumberFormatException. Example: " hidden " gives 1, "7" gives 7.
		visibility = visibility.trim();
		if (StringUtils.isBlank(visibility))
			return null;
		else if ("VISIBLE".equalsIgnoreCase(visibility))
			return 0;
		else if ("HIDDEN".equalsIgnoreCase(visibility))
			return 1;
		else if ("VISIBLE_BUT_DOES_NOT_PRINT".equalsIgnoreCase(visibility))
			return 2;
		else if ("HIDDEN_BUT_PRINTABLE".equalsIgnoreCase(visibility))
			return 3;
		else
			return Integer.valueOf(visibility);
	}

	/**
	 * Converts a textual alignment into its numeric PDF value.
	 */
	public Integer parseAlignment(String alignment) {
		// Same rules as the visibility conversion: null argument not allowed, blank gives null,
		// non-numeric unknown text throws.
		alignment = alignment.trim();
		if (StringUtils.isBlank(alignment))
			return null;
		else if ("CENTER".equalsIgnoreCase(alignment))
			return 1;
		else if ("LEFT".equalsIgnoreCase(alignment))
			return 0;
		else if ("RIGHT".equalsIgnoreCase(alignment))
			return 2;
		else
			return Integer.valueOf(alignment);
	}

	/**
	 * Converts a textual border style into its numeric PDF value.
	 */
	public Integer parseBorderStyle(String style) {
		// Same rules as the visibility conversion, e.g. "underline" gives 4 and "9" gives 9.
		style = style.trim();
		if (StringUtils.isBlank(style))
			return null;
		else if ("DASHED".equalsIgnoreCase(style))
			return 1;
		else if ("BEVELED".equalsIgnoreCase(style))
			return 2;
		else if ("INSET".equalsIgnoreCase(style))
			return 3;
		else if ("SOLID".equalsIgnoreCase(style))
			return 0;
		else if ("UNDERLINE".equalsIgnoreCase(style))
			return 4;
		else
			return Integer.valueOf(style);
	}

	/**
	 * Extracts the script of the field.
	 * 
	 * @return the script of the field
	 */
	public String getFieldScript(PdfDictionary merged) {
		// AA = additional action .. possibly:
		// - SCRIPT like "AFSpecial_Format(0);" as String
		// - SCRIPT-Container

		// this is the quick check; it's not very good.. a better way is to read
		// the actual field-script
		if (PdfReader.getPdfObject(merged.get(PdfName.AA)) instanceof PdfNumber)
			return null;

		// Each lookup resolves indirect objects through PdfReader.getPdfObject; a missing AA
		// dictionary, F action or JS entry each end in null.
		PdfDictionary aa = (PdfDictionary) PdfReader
				.getPdfObject(merged.get(PdfName.AA));

		if (null == aa)
			return null;

		PdfDictionary f = (PdfDictionary) PdfReader.getPdfObject(aa
				.get(PdfName.F));

		if (null == f)
			return null;

		PdfString js = (PdfString) PdfReader.getPdfObject(f.get(PdfName.JS));

		if (null == js)
			return null;

		String script = js.toString().trim();

		// Only scripts starting with one of these five format functions are kept; any other script
		// yields null.
		if (script.startsWith("AFNumber_Format")
				|| script.startsWith("AFDate_Format")
				|| script.startsWith("AFTime_Format")
				|| script.startsWith("AFSpecial_Format")
				|| script.startsWith("AFPercent_Format")) {

			// return "AFSpecial_Format(0);" ==>
			// "AFSpecial_Format(event, 0);"
			String scriptMod = script.replaceFirst("\\(", "(event, ");
			// Only the first parenthesis is changed, e.g. AFNumber_Format(2,0,0,0,"",true);
			// becomes AFNumber_Format(event, 2,0,0,0,"",true);, so the function gets the event as
			// its first argument.
			return scriptMod;
		}

		// not valid script
		return null;
	}

	/**
	 * This method is used to set all the parameters of the form field.
	 * 
	 * @param field
	 *            the text field to which the param will be set.
	 * @param txt
	 *            this the param object containing all parameters of the
	 *            formfield.
	 */
	public void writeFieldMetadata(TextField field, AnnotationData txt) {
		// Text and id are always copied; every other property is applied only when set in txt, so
		// blank or null entries leave the TextField's defaults.
		field.setText(txt.getText());
		field.setFieldName(txt.getId());

		if (StringUtils.isNotBlank(txt.getBackgroundcolor()))
			field.setBackgroundColor(colorConverter.html2awt(txt
					.getBackgroundcolor()));
		if (StringUtils.isNotBlank(txt.getBordercolor()))
			field.setBorderColor(colorConverter.html2awt(txt.getBordercolor()));
		// Expects decimal text such as "1.0", as produced by parseMetadata; other text throws
		// NumberFormatException.
		if (StringUtils.isNotBlank(txt.getBordersize()))
			field.setBorderWidth(Float.valueOf(txt.getBordersize()));

		if (StringUtils.isNotBlank(txt.getBorderstyle()))
			field.setBorderColor(colorConverter.html2awt(txt.getBordercolor()));
		if (StringUtils.isNotBlank(txt.getBordercolor()))
			field.setBorderColor(colorConverter.html2awt(txt.getBordercolor()));
		// Blank values are filtered here, so parseVisibility cannot return null at this call and
		// the result can be unboxed.
		if (StringUtils.isNotBlank(txt.getVisibility()))
			field.setVisibility(parseVisibility(txt.getVisibility()));

		if (StringUtils.isNotBlank(txt.getBorderstyle()))
			field.setBorderStyle(parseBorderStyle(txt.getBorderstyle()));
		if (StringUtils.isNotBlank(txt.getTextalign()))
			field.setAlignment(parseAlignment(txt.getTextalign()));
		// Null and non-positive sizes are skipped, leaving the TextField's own size.
		if (txt.getSize() != null && txt.getSize() > 0)
			field.setFontSize(txt.getSize());

		// Flags are OR-ed into the current options, so each setting adds to the others instead of
		// replacing them.
		if (BooleanUtils.isTrue(txt.getMultiline()))
			field.setOptions(field.getOptions() | TextField.MULTILINE);
		if (BooleanUtils.isTrue(txt.getReadonly()))
			field.setOptions(field.getOptions()
					| TextField.READ_ONLY);
		if (BooleanUtils.isTrue(txt.getRequired()))
			field.setOptions(field.getOptions() | TextField.REQUIRED);
	}

	public void setPagePositionConverter(
			PagePositionConverter pagePositionConverter) {
		this.pagePositionConverter = pagePositionConverter;
	}

	public PagePositionConverter getPagePositionConverter() {
		return pagePositionConverter;
	}

	public void setColorConverter(ColorConverter colorConverter) {
		this.colorConverter = colorConverter;
	}

	public ColorConverter getColorConverter() {
		return colorConverter;
	}

}
