/*
 * Dumps all AcroForm fields of a PDF as JavaScript-style text for inspection. Per field it writes
 * the name, current value, set field and annotation flags, field type, and for each widget the
 * merged value dictionary, widget dictionary and appearance states. printDict renders dictionaries
 * recursively with tab indentation, and flags are read as bits from the Ff and F entries of the
 * first merged widget dictionary. The output uses single-quoted values, unquoted keys and trailing
 * commas, so it is not strict JSON.
 */
package de.is2.sign.engine;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.InsignAcroFields;
import com.lowagie.text.pdf.InsignPdfReader;
import com.lowagie.text.pdf.PdfAnnotation;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfFormField;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfNumber;
import com.lowagie.text.pdf.PdfObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class FormConverter {

    /**
     * Text is written through a PrintWriter into an in-memory buffer and decoded at the end with
     * the platform default charset, the same encoding the writer used.
     */
    public String convert(InputStream pdf,byte[] ownerPassword) throws IOException {
        InsignPdfReader reader = new InsignPdfReader(pdf,ownerPassword);
        InsignAcroFields fields = (InsignAcroFields) reader.getAcroFields();
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        PrintWriter writer = new PrintWriter(byteStream);

        writer.println("{");
        for(Map.Entry<String,AcroFields.Item> entry : fields.getFields().entrySet()){
            AcroFields.Item field = entry.getValue();
            String name = entry.getKey();
            String value = fields.getField(name);
            int fieldtype = fields.getFieldType(name);

            writer.println("\t{");

            writer.println("\t\tname : '" + name + "',");
            writer.println("\t\tvalue : '" + value + "',");
            writer.print("\t\tflags : [");
            // READ_ONLY comes from the field flags (Ff) and the entries below come from the
            // annotation flags (F), so a field can list both READ_ONLY and READONLY.
            if(isFieldFlag(field, PdfFormField.FF_READ_ONLY)){
                writer.print("'READ_ONLY',");
            }
            if(isAnnotationFlag(field, PdfAnnotation.FLAGS_INVISIBLE)){
                writer.print("'INVISIBLE',");
            }
            if(isAnnotationFlag(field, PdfAnnotation.FLAGS_HIDDEN)){
                writer.print("'HIDDEN',");
            }
            if(isAnnotationFlag(field, PdfAnnotation.FLAGS_PRINT)){
                writer.print("'PRINT',");
            }
            if(isAnnotationFlag(field, PdfAnnotation.FLAGS_NOROTATE)){
                writer.print("'NOROTATE',");
            }
            if(isAnnotationFlag(field, PdfAnnotation.FLAGS_NOVIEW)){
                writer.print("'NOVIEW',");
            }
            if(isAnnotationFlag(field, PdfAnnotation.FLAGS_READONLY)){
                writer.print("'READONLY',");
            }
            if(isAnnotationFlag(field, PdfAnnotation.FLAGS_LOCKED)){
                writer.print("'LOCKED',");
            }
            if(isAnnotationFlag(field, PdfAnnotation.FLAGS_TOGGLENOVIEW)){
                writer.print("'TOGGLENOVIEW',");
            }
            writer.println("],");

            writer.print("\t\ttype : ");
            // Only checkbox, radio button, text and combo fields get the full entry.
            switch(fieldtype){
                case AcroFields.FIELD_TYPE_CHECKBOX: writer.print("'CHECKBOX'"); break;
                case AcroFields.FIELD_TYPE_RADIOBUTTON: writer.print("'RADIOBUTTON'"); break;
                case AcroFields.FIELD_TYPE_TEXT: writer.print("'TEXT'"); break;
                case AcroFields.FIELD_TYPE_COMBO: writer.print("'COMBO'"); break;
                // Any other type, such as push buttons, lists or signatures, prints its numeric
                // type code, closes the entry and continues with the next field. No widget
                // dictionaries or states are printed for it.
                default: writer.print("'"+fieldtype+"'\n\t}\n"); continue;
            }
            writer.println(",");

            // One block of valueDict, widgetDict and state lines is printed per widget index, so a
            // radio group with three buttons yields three blocks under the same field.
            for(int index=0; index < field.size(); index++){
                writer.println("\t\tvalueDict : {"+printDict(3,true,field.getValue(index))+"\n\t\t},");
                writer.println("\t\twidgetDict : {"+printDict(3,true,field.getWidget(index))+"\n\t\t},");
                InsignAcroFields.States states = fields.getAppearanceStates(name,index);
                List<String> entries = states.getEntries();
                for(String stateentry : entries){
                    writer.println("\t\tstate(" + index + ") : " + stateentry);
                }
            }
            writer.println("\t}");
        }

        writer.println("}");
        // Closing flushes the PrintWriter; without it, buffered text would be missing from
        // byteStream.
        writer.close();

        return new String(byteStream.toByteArray());
    }

    /**
     * Each key goes on its own line, indented by einrueckungInTabs tabs. Nested dictionaries
     * recurse one level deeper with neueZeile false, so the nested text starts right after the
     * caller's 'key : {' and is closed by the caller's brace line.
     */
    protected String printDict(int einrueckungInTabs, boolean neueZeile, PdfDictionary dict){
        StringBuilder ret = new StringBuilder();

        makeIndentWithTab(einrueckungInTabs,neueZeile, ret);

        for(PdfName key : (java.util.Set<PdfName>) dict.getKeys()){
            // Keys are compared after decoding, which drops the leading slash, so Fields and DR
            // entries are left out whatever their case.
            if("fields".equalsIgnoreCase(PdfName.decodeName(key.toString()))){
                continue;
            }
            if("dr".equalsIgnoreCase(PdfName.decodeName(key.toString()))){
                continue;
            }
            String strval;
            PdfObject val = dict.get(key);

            // Only direct dictionaries are expanded. Indirect references and all other objects
            // print via toString, so a reference appears as '12 0 R'.
            if(val.isDictionary()){
                strval = printDict(einrueckungInTabs + 1 ,false, (PdfDictionary)val);
                makeIndentWithTab(einrueckungInTabs, true, ret);
                ret.append(PdfName.decodeName(key.toString()) + " : {" + strval);
                makeIndentWithTab(einrueckungInTabs,true, ret);
                ret.append("},");
            }else{
                strval = val.toString();
                makeIndentWithTab(einrueckungInTabs,true, ret);
                ret.append(PdfName.decodeName(key.toString()) + " : '" + strval + "',");
            }
        }

        return ret.toString();
    }

    private void makeIndentWithTab(int einrueckungInTabs, boolean neueZeile, StringBuilder ret) {
        if(neueZeile){
            ret.append("\n");
        }
        for(int i=0;i<einrueckungInTabs;i++){
            ret.append("\t");
        }
    }

    /**
     * Reads the Ff entry of the first merged widget dictionary; the result is null when the field
     * has none.
     */
    protected PdfNumber getFieldFlags(AcroFields.Item fielditem){
        return (PdfNumber) ( fielditem.getMerged(0).get(PdfName.FF) );
    }

    protected boolean isFieldFlag(AcroFields.Item fielditem, int flag){
        PdfNumber flags = getFieldFlags(fielditem);
        // A missing flags entry counts as all bits clear; otherwise the flag bit is tested, so Ff
        // 3 with FF_READ_ONLY (1) gives true.
        return flags == null ? false : (flags.intValue() & flag) != 0 ;
    }

    private boolean isAnnotationFlag(AcroFields.Item fielditem, int flag){
        // Applies the same bit test to the annotation F entry, again of widget 0 only, so the
        // flags of other widgets are not reflected.
        PdfNumber flags = (PdfNumber) ( fielditem.getMerged(0).get(PdfName.F) );
        return flags == null ? false : (flags.intValue() & flag) != 0 ;
    }
}
