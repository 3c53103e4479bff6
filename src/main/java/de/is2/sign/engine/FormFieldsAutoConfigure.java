/*
 * Reads a PDF's AcroForm fields and turns their visible widgets into AnnotationConfiguration
 * entries, which are appended to a document's annotation configuration. autoConfigureFormFields
 * opens the stored PDF and calls findFormFields. findFormFields passes every checkbox, combo,
 * radio and text field to configureType. configureType sends non-text fields whose widgets carry
 * more than two appearance states to configureMultiType, which makes one true/false element per
 * widget, and all other fields to configureSingleType, which makes one element per widget and
 * merges in combo option texts. Both paths read flags through isFlag and isFieldFlag, derive a
 * default with getDefault, and pass each element to the injected metadata parser and readonly
 * remover.
 */
package de.is2.sign.engine;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.InsignAcroFields;
import com.lowagie.text.pdf.InsignPdfReader;
import com.lowagie.text.pdf.PdfAnnotation;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfFormField;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfNumber;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.XfaForm;

import de.is2.sign.engine.parser.MetadataParser;
import de.is2.sign.service.Log;
import de.is2.sign.service.model.AnnotationConfiguration;
import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.exceptions.DocumentStoreException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.w3c.dom.Element;

@Component
@Scope("singleton")
public class FormFieldsAutoConfigure {
	@Autowired
	@Qualifier("metadataParser")
	private MetadataParser metadataParser;

	@Autowired
	@Qualifier("DWSReadonlyRemover")
	private DWSReadonlyRemover dwsReadonlyRemover;

	/**
	 * Used both as the two possible values of grouped widgets and as what getDefault returns for
	 * buttons, so checks on the default text must compare against these exact strings.
	 */
	public final static String strTRUE = "true";
	public final static String strFALSE = "false";

	/**
	 * Returns true only when at least one field was found. Found fields are appended to whatever
	 * the document's configuration already holds rather than replacing it.
	 */
	public boolean autoConfigureFormFields(Document doc) throws IOException, DocumentStoreException
	{
		Log.jlog.info("Konfiguriere Formularfelder...");
		// An empty owner password becomes null, so the reader opens the PDF without one.
		// String.getBytes() without a charset encodes the password in the platform default
		// charset.
		List<AnnotationConfiguration> fields = findFormFields(doc.getDocumentStorage().createInputStream(), StringUtils.isNotEmpty(doc.getOwnerPasswordForReading()) ? doc.getOwnerPasswordForReading().getBytes() : null);
		if(fields.size() > 0)
		{
			doc.getAnnotationConfigMap().addAll(fields);
			return true;
		}
		return false;
	}

	/**
	 * Scans for declared Form Fields in the given document and returns the 
	 * configuration of each field.
	 * @param instream
	 * @param ownerPassword
	 * @return
	 * @throws IOException
	 */
	protected List<AnnotationConfiguration> findFormFields(InputStream instream, 
			byte[] ownerPassword) throws IOException {
		ArrayList<AnnotationConfiguration> ret = new ArrayList<AnnotationConfiguration>();

		InsignPdfReader reader = new InsignPdfReader(instream, ownerPassword);

		InsignAcroFields acroFields = (InsignAcroFields) reader.getAcroFields();
		// The keys are full field names. For XFA forms they may end in a bracketed index, which
		// the configure methods treat specially.
		Collection fields = acroFields.getFields().keySet();

		// XFA unterstuetzung
		XfaForm.Xml2SomTemplate xfaTemplate = acroFields.getXfa() != null ? acroFields.getXfa().getTemplateSom() : null;

		// iteriere alle Formularfelder
		for (Object field : fields) {

			String fieldname = field.toString();
			int fieldtype = acroFields.getFieldType(fieldname);
			// Any type not listed here, including FIELD_TYPE_NONE, falls through to the default
			// branch and produces no configuration.
			switch (fieldtype) {
			case AcroFields.FIELD_TYPE_CHECKBOX:
				configureType("checkbox",ret,reader,acroFields,xfaTemplate,fieldname);
				break;
			case AcroFields.FIELD_TYPE_COMBO:
				configureType("combo",ret,reader,acroFields,xfaTemplate,fieldname);
				break;
			case AcroFields.FIELD_TYPE_RADIOBUTTON:
				configureType("radio",ret,reader,acroFields,xfaTemplate,fieldname);
				break;
			case AcroFields.FIELD_TYPE_TEXT:
				configureType("text",ret,reader,acroFields,xfaTemplate,fieldname);
				break;
			case AcroFields.FIELD_TYPE_NONE:
			default:
			// ignore unknown widget types
		}
	}
	// An empty result is returned silently. The caller decides from the size whether anything
	// changed.
	if(ret.size() > 0){
		Log.jlog.info(ret.size() + " Formularfelder gefunden.");
	}
	return ret;
}

/**
	 * Configures the given field; radio groups are configured per widget.
	 * @param type
	 * @param ret
	 * @param reader
	 * @param acroFields
	 * @param xfaTemplate
	 * @param fieldname
	 */
	protected void configureType(String type, ArrayList<AnnotationConfiguration> ret, 
			InsignPdfReader reader, InsignAcroFields acroFields, 
			XfaForm.Xml2SomTemplate xfaTemplate, String fieldname){
		// The group test applies to every non-text type, so a checkbox field that has several
		// widgets and more than two states is also configured with type "radio".
		if(isRadioGroup(type, acroFields, fieldname)){
				//Sonderbehandlung fuer Buttons um States fuer Gruppen richig auszuwerten. 
				configureMultiType("radio", ret, reader, acroFields, xfaTemplate, fieldname);
		}else{
			configureSingleType(type,ret,reader,acroFields,xfaTemplate,fieldname);
		}
	}


	/**
	 * A field is a group only when it is not text, has more than one widget, and the union of its
	 * widgets' appearance states holds more than two names. A widget with at most one state
	 * contributes an extra "Off", so a lone on-state still counts as two.
	 */
	protected boolean isRadioGroup(String type, InsignAcroFields acroFields, String fieldname) {
		
		AcroFields.Item item = acroFields.getFieldItem(fieldname);
		if (item == null){
			return false;
		}
		
		// text fields are never groups
		if ("text".equals(type) == false) {
			
			int itemis = item.size();
			//n>1 Entries => Gruppe
			if (itemis <= 1) {
				return false;
			} else {
				HashSet<String> groupstates = new HashSet<String>();
				for (int itemindex = 0; itemindex < item.size(); itemindex++) {
					// collect the appearance states of all widgets
					InsignAcroFields.States states = acroFields.getAppearanceStates(fieldname, itemindex);
					if (null != states) {
						List<String> stateentries = states.getEntries();
						if (null != stateentries) {
							//Wenn optionen fehlen wird wieder ein Off hinzugefuegt
							if (stateentries.size() <= 1) {
								groupstates.add("Off");
							}
							groupstates.addAll(stateentries);
						}
					}
				}
				// Example: three widgets with states {A,Off}, {B,Off} and {C,Off} give
				// {A,B,C,Off}, four names, so the result is true. Two checkbox widgets that both
				// have {Yes,Off} give two names, so the result is false.
				if(groupstates.size() > 2){
					return true;
				}
				return false;
			}
		}
		return false;
	}

	



	/**
	 * Configures every visible widget of a grouped field as a separate
	 * true/false element.
	 * @param type
	 * @param ret
	 * @param reader
	 * @param acroFields
	 * @param xfaTemplate
	 * @param fieldname
	 */
	protected void configureMultiType(String type, ArrayList<AnnotationConfiguration> ret, 
			InsignPdfReader reader, InsignAcroFields acroFields, 
			XfaForm.Xml2SomTemplate xfaTemplate, String fieldname)
	{

			AcroFields.Item fieldItem = acroFields.getFieldItem(fieldname);
			// With an XFA template, the field name is looked up in the template's name-to-node
			// map, and the node's name attribute later becomes the base id of every element.
			String xfaName = xfaTemplate != null ? ((Element) xfaTemplate.getName2Node().get(fieldname)).getAttribute("name") : null;

			for (int index = 0; index < fieldItem.size(); index++) {

				boolean invisible = isFlag(fieldItem,index,PdfAnnotation.FLAGS_INVISIBLE);
				boolean hidden = isFlag(fieldItem,index,PdfAnnotation.FLAGS_HIDDEN);
				// read only kann am Widget oder am Feld (auch im Parent) gesetzt sein
				boolean readonly = isFlag(fieldItem,index,PdfAnnotation.FLAGS_READONLY) || isFieldFlag(fieldItem, index, PdfFormField.FF_READ_ONLY);
				boolean noview = isFlag(fieldItem,index,PdfAnnotation.FLAGS_NOVIEW);
				// Invisible, hidden or no-view widgets are skipped entirely, so their indexes
				// never appear in generated ids.
				if (invisible || hidden || noview) continue;
				
				AnnotationConfiguration retelem = new AnnotationConfiguration();
				InsignAcroFields.States states = acroFields.getAppearanceStates(fieldname, index);
				List<String> entries = states.getEntries();
				// After "Off" is removed, the list holds only this widget's on-state names.
				entries.remove("Off");				

				String append ;
				// One on-state, or a real group, always yields a zero-based "#index" suffix. For
				// example, widget 2 of field "choice" with state "B" gets the id "choice#2.B".
				if(entries.size()==1 || states.isRealGroup()){
						append="#"+index;
				}else{
					// Bei mehreren States wird "Yes" nicht als eigener State gewertet
					if(entries.size() > 1){
						entries.remove("Yes");
					}
					
					// Callers reach this method only with fields that have several widgets, so
					// this branch also produces "#index".
					append = fieldItem.size() > 1 ? "#"+index : "" ;
						
					if(entries.size() > 1){
						Log.jlog.warn("ACHTUNG: Fieldname \""+fieldname+"\" hat "+ fieldItem.size()+" Fielditems, davon min. 1 mit "+entries.size()+" States!");
					}
				}
			
				String[] newStates = entries.toArray(new String[0]);
				ArrayList<String> values = new ArrayList<String>();
				values.add(strTRUE);
				values.add(strFALSE);
				retelem.setPossibleValues(values);
	
				// Only the first remaining state is used, and it is null when the widget has no
				// on-state at all.
				String thisState = newStates.length>0?newStates[0]:null; //nur ein Wert
				
				// An empty or null state leaves the id without a dot part, for example "choice#1".
				String id = fieldname+append+ (null != thisState && thisState.length() > 0 ? "." + thisState : "");
				String fieldValue = acroFields.getField(fieldname);
				if(xfaName != null && fieldname.endsWith("]")){
					//Bei xfa Spezifischen Feldern ohne index wird nur der aktuelle genommen. wir wollen aber den ersten
					fieldValue = acroFields.getField(fieldname.substring(0,fieldname.lastIndexOf("["))+"[0]");
				}
				// For radio widgets, the default is "true" only when the field's current value
				// equals this widget's state.
				retelem.setDefaulttext(this.getDefault(type,thisState,fieldValue));
				retelem.setMultiline(false);
				retelem.setType(type);
				retelem.setReadonly(readonly);
				retelem.setId(id);
				
				//es muss base gesetzt werden sonst gibts ne neue id bei xfa
				if(!fieldname.equals(id) || xfaName != null){
					// Because the id here almost always differs from the field name, nearly every
					// element gets a base id, and with XFA that base id is the template node's
					// name.
					retelem.setBaseid(xfaName != null ? xfaName : fieldname);
				}
				// Here the readonly remover runs before parseMetadata, whereas configureSingleType
				// calls the two in the opposite order.
				this.dwsReadonlyRemover.enableScriptReadonlys(reader, fieldname, retelem);
				this.getMetadataParser().parseMetadata(fieldItem,fieldItem.getMerged(index),retelem,index,reader,fieldname, acroFields);
				ret.add(retelem);
			}
	}

	/**
	 * Visibility, readonly and multiline are read from widget 0 only and applied to all widgets of
	 * the field. A hidden or non-viewable widget 0 therefore drops the whole field.
	 */
	protected void configureSingleType(String type, ArrayList<AnnotationConfiguration> ret, 
			InsignPdfReader reader, InsignAcroFields acroFields, 
			XfaForm.Xml2SomTemplate xfaTemplate, String fieldname)
	{
			AcroFields.Item fieldItem = acroFields.getFieldItem(fieldname);

			boolean readonly = isFlag(fieldItem, 0, PdfAnnotation.FLAGS_READONLY) || isFieldFlag(fieldItem, 0, PdfFormField.FF_READ_ONLY);
			boolean invisible = isFlag(fieldItem,0,PdfAnnotation.FLAGS_INVISIBLE);
			boolean hidden = isFlag(fieldItem,0,PdfAnnotation.FLAGS_HIDDEN);
			boolean noview = isFlag(fieldItem,0,PdfAnnotation.FLAGS_NOVIEW);
			boolean multiline = isFieldFlag(fieldItem,0,PdfFormField.FF_MULTILINE);

			if (invisible || hidden || noview) return;

			for (int index = 0; index < fieldItem.size(); index++) 
			{
					final String xfaName = xfaTemplate != null ? ((Element) xfaTemplate.getName2Node().get(fieldname)).getAttribute("name") : null;

					AnnotationConfiguration retelem = new AnnotationConfiguration();
					
					// The suffix is one-based here, unlike in configureMultiType. A field "name"
					// with two widgets yields "name#1" and "name#2"; with one widget it yields
					// just "name".
					String append = fieldItem.size() > 1 ? "#"+(index+1) : "" ;
					retelem.setMultiline(multiline);
					retelem.setReadonly(readonly);
					retelem.setType(type);

					InsignAcroFields.States states = acroFields.getAppearanceStates(fieldname, index);
					List<String> entries = states.getEntries();

 
					HashMap<String, String> comboBoxValues =  getComboBoxValues(acroFields, fieldname);
					// The first selected export value is translated to its display text. The
					// result is null when that value is not among the options.
					String comboBoxSelection =  comboBoxValues.get(acroFields.getListSelection(fieldname)[0]);
					
					if(comboBoxValues.isEmpty() == false)
					{
						// The option display texts join the appearance states, so a combo's
						// possible values are what the user sees, not the export values.
						entries.addAll(comboBoxValues.values());
					}
					entries.remove("Off");

					

					// If there are no entries, the state is null. Without options it is the first
					// entry; with options it is the selected display text, or the first entry when
					// nothing matches. Example: Opt [["de","Deutsch"],["en","English"]] with "en"
					// selected gives "English".
					String thisState = entries.size() > 0 ? (comboBoxValues.isEmpty()? entries.get(0) : (comboBoxSelection == null ? entries.get(0) : comboBoxSelection)) : null;

					// Ensures that the chosen state is always one of the possible values offered
					// for a combo.
					if(comboBoxValues.isEmpty() == false && entries.contains(thisState) == false)
					{
						entries.add(thisState);
					}

					List<String> finalo = entries;							
					retelem.setPossibleValues(finalo);

					String fieldValue = acroFields.getField(fieldname);
					if(xfaName != null && fieldname.endsWith("]")){
						//Bei xfa Spezifischen Feldern ohne index wird nur der aktuelle genommen. wir wollen aber den ersten
						fieldValue = acroFields.getField(fieldname.substring(0,fieldname.lastIndexOf("["))+"[0]");
					}
					// The stored export value is replaced by its display text, so the default
					// matches the possible values above.
					if(comboBoxValues.isEmpty() == false && comboBoxValues.containsKey(fieldValue))
					{
						fieldValue = comboBoxValues.get(fieldValue);
					}
					retelem.setDefaulttext(this.getDefault(type,thisState,fieldValue));

					retelem.setId(fieldname+append);
					if(append.length()>0 || xfaName != null){
							retelem.setBaseid(xfaName != null ? xfaName : fieldname);
					}
					// A widget with a direct alternate name (TU) string is kept even when its page
					// is not valid. Otherwise it is kept only when its page index is zero or
					// greater.
					if (checkInderectReferences(fieldItem.getMerged(index))) {
						PdfDictionary dictionary = fieldItem.getMerged(index);
						this.getMetadataParser().parseMetadata(fieldItem,dictionary,retelem,index,reader,fieldname, acroFields);
						this.dwsReadonlyRemover.enableScriptReadonlys(reader, fieldname, retelem);
						ret.add(retelem);
					}
					else if (fieldItem.getPage(index).intValue() >= 0)
					{
						PdfDictionary dictionary = fieldItem.getMerged(index);
						this.getMetadataParser().parseMetadata(fieldItem,dictionary,retelem,index,reader,fieldname, acroFields);
						this.dwsReadonlyRemover.enableScriptReadonlys(reader, fieldname, retelem);
						ret.add(retelem);
					}
					else
					  {
							// Widget ohne gueltige Seite: wird nicht uebernommen, nur protokolliert
							PdfDictionary value = fieldItem.getValue(index);
							PdfDictionary merged = fieldItem.getMerged(index);
							PdfObject mergedPdfObject = merged.get(PdfName.TU);
							// The rejected widget is only logged with both captions and is not
							// added to the result.
							Log.jlog.error("Page index: "+fieldItem.getPage(index) +" kann nicht dargestellt werden. Field ITEM TEXT: " +getMetadataParser().getCaption(value)+"  ###### MERGED VALUE : "+getMetadataParser().getCaption(mergedPdfObject)); 
					  }
				}
	}
		
	/**
	 * PdfDictionary.get returns the raw entry, so a TU stored as an indirect reference, or a
	 * missing TU, yields false.
	 */
	private boolean checkInderectReferences(PdfDictionary pdfDictionary) {
				if (pdfDictionary.get(PdfName.TU) instanceof PdfString) {
					return true;
				}
				return false;
	}


	/**
	 * Checks the given acroFields if there are values for ComboBox, return this
	 * as a HashMap
	 * 
	 * If item contains the array "Opt" then use this for values.
	 * 
	 * @param acroFields
	 * @param fieldname
	 * @return
	 */
	protected HashMap<String, String> getComboBoxValues(
			InsignAcroFields acroFields, String fieldname) {

		// Options are read from widget 0's merged dictionary. A [export, display] pair maps export
		// to display, a plain string maps to itself, and anything else maps its toString() to
		// itself. A repeated export key keeps the later entry.
		AcroFields.Item fd = acroFields.getFieldItem(fieldname);
		// Export Values for ComboBox
		HashMap<String, String> comboBox = new HashMap<String, String>();
		if (fd != null) {
			PdfArray ar = fd.getMerged(0).getAsArray(PdfName.OPT);
			if (ar != null) {
				for (int k = 0; k < ar.size(); ++k) {
					PdfObject obj = ar.getDirectObject(k);
					try {
						if (obj.isArray()) {
							PdfObject exportObj = ((PdfArray) obj)
									.getDirectObject(0);
							PdfObject displayObj = ((PdfArray) obj)
									.getDirectObject(1);
							String exportStr = exportObj.isString() ? ((PdfString) exportObj)
									.toUnicodeString() : exportObj.toString();
							String displayStr = displayObj.isString() ? ((PdfString) displayObj)
									.toUnicodeString() : displayObj.toString();
							comboBox.put(exportStr, displayStr);
						} else if (obj.isString()) {
							comboBox.put(((PdfString) obj).toUnicodeString(),
									((PdfString) obj).toUnicodeString());
						} else {
							comboBox.put(obj.toString(), obj.toString());
						}

					} catch (Exception e) {
						// An entry that cannot be read, such as a pair array with fewer than two
						// elements, is skipped instead of aborting the whole list.
						continue;
					}
				}
			}
		}
		return comboBox;
	}


	/**
	 * 
	 * True or false based on selection
	 * @param type
	 * @param state
	 * @param value
	 * @return
	 */
	protected String getDefault(String type,
			String state,
			String value){
		// Text and combo fields get their value back unchanged. Only radio buttons and checkboxes
		// are turned into "true" or "false".
		if(!type.equals("radio") && !type.equals("checkbox")) {
			return value;
		}

		if(null==state){
			// Without a state to compare against, any non-empty value counts as selected.
			return value.isEmpty() ? strFALSE : strTRUE;
		}
		return value.equals(state)? strTRUE : strFALSE;
	}
	
	/**
	 * The Ff entry comes from the merged dictionary, so a flag set on a parent field is also seen.
	 * Example: Ff 4097 has the multiline bit 4096 set, so testing FF_MULTILINE returns true.
	 */
	protected boolean isFieldFlag(AcroFields.Item fielditem, int index ,int flag) {
		
		PdfNumber ff = getFieldFlags(fielditem, index);
		return ff == null ? false : ((ff.intValue() & flag) != 0);
	}
	
	protected PdfNumber getFieldFlags(AcroFields.Item fielditem, int index) {
		final PdfDictionary merged = fielditem.getMerged(index);
		final PdfNumber ff = (PdfNumber) merged.get(PdfName.FF);
		return ff;
	}

	/**
	 * Tests the annotation flags (F) of one widget. A widget without an F entry has no flags set.
	 */
	protected boolean isFlag(AcroFields.Item fielditem, int index, int flag) {
		PdfNumber f = getFlags(fielditem, index);
		return f == null ? false : ((f.intValue() & flag) != 0);
	}

	protected PdfNumber getFlags(AcroFields.Item fielditem, int index) {
		final PdfDictionary merged = fielditem.getMerged(index);
		final PdfNumber f = (PdfNumber) merged.get(PdfName.F);
		return f;
	}

	/**
	 * Returns null when the name has no field item. Otherwise it returns the widget's tab order
	 * from the item.
	 */
	protected Integer getTabIndex(InsignAcroFields acroFields, Object fieldname, int index) {
		AcroFields.Item fielditem = acroFields.getFieldItem(fieldname.toString());
		if (fielditem != null) {
			return fielditem.getTabOrder(index);
		}
		return null;
	}

	public void setMetadataParser(MetadataParser metadataParser) {
		this.metadataParser = metadataParser;
	}

	public MetadataParser getMetadataParser() {
		return metadataParser;
	}

	public void setDwsReadonlyRemover(DWSReadonlyRemover dwsReadonlyRemover) {
		this.dwsReadonlyRemover = dwsReadonlyRemover;
	}

	public DWSReadonlyRemover getDwsReadonlyRemover() {
		return dwsReadonlyRemover;
	}
	
}
