/*
 * Turns signature metadata into bytes and back. A single SignatureMetaData is written by a
 * reflective walker that emits brace and bracket text with bare field names. A SignatureList goes
 * through a plain Jackson ObjectMapper. Both decode methods parse with Jackson set to accept
 * unquoted field names, so they read the walker's output as well as standard JSON.
 */
package de.is2.sign.engine;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.is2.sign.model.signature.helper.SignatureList;
import de.is2.sign.model.signature.helper.SignatureMetaData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;
import java.util.zip.DataFormatException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = "singleton")
public class SignMetaDataEncoderJSON implements SignMetaDataEncoder {

	@Override
	public byte[] encode(SignatureMetaData data) throws IOException {


		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {

			// Any reflection or runtime failure from the walk is wrapped in an IOException, so
			// callers see one checked exception type.
			binserialize(data, out, "");
			out.close();
		} catch (Exception e) {
			throw new IOException(e);
		}
		out.close();
		byte[] byteArray = out.toByteArray();

		return byteArray;
	}
	

	/**
	 * Writes a brace/bracket text form with unquoted field names; strings are written as quoted
	 * JSON strings, values of the other listed simple types as their toString() text.
	 */
	protected void binserialize(Object data, ByteArrayOutputStream out, String indent) throws IllegalArgumentException, IllegalAccessException {

		// Each recursion level opens its own PrintWriter over the same buffer; because every level
		// flushes before descending, the bytes reach the buffer in document order.
		PrintWriter writer = new PrintWriter(out);
		indent += "  ";

		if (data.getClass().isArray() || data instanceof Collection) {

			writer.print("[");

			boolean first = true;

			if (data instanceof Collection) {
				// it's a collection
				for (Object ob : (Collection<?>) data) {
					if (!first)
						writer.print(",");
					first = false;
					// Flushing pushes the pending comma into the buffer before the nested call
					// writes its own text right after it.
					writer.flush();
					binserialize(ob, out, indent);
				}
			} else if (data.getClass().isArray()) {
				// it's a java array
				for (int i = 0; i < Array.getLength(data); i++) {
					Object ob = Array.get(data, i);
					if (!first)
						writer.print(",");
					first = false;
					writer.flush();
					binserialize(ob, out, indent);
				}
			}
			writer.print("]");
		} else {
			writer.print("{");

			boolean first = true;

			// Only fields declared on the object's own class are visited, not inherited ones;
			// setAccessible lets private fields be read.
			for (Field field : data.getClass().getDeclaredFields()) {
				field.setAccessible(true);
				Object obj = field.get(data);
				// Null fields and serialVersionUID produce no key at all, so a reader sees them as
				// absent.
				if (obj != null && !field.getName().equals("serialVersionUID")) {
					if (!first)
						writer.print(",");
					first = false;
					writer.print(field.getName() + ":");
					if (obj instanceof String) {
						// Escaping keeps the value parseable: a field name holding He said "hi" is
						// written as name:"He said \"hi\"".
						writer.print("\"" + new String(JsonStringEncoder.getInstance().quoteAsString((String) obj)) + "\"");
					} else if ((obj instanceof Long || obj instanceof Integer || obj instanceof Float || obj instanceof Double || obj.getClass().isPrimitive())) {
						writer.print(obj.toString());
					} else {

						writer.flush();
						binserialize(obj, out, indent);
					}

				}
			}
			writer.print("}");
		}

		// Closing flushes the rest; closing a ByteArrayOutputStream has no effect, so outer levels
		// and encode can still write to and read from it.
		writer.close();
	}

	protected Object bindeserialize(Object data, ByteArrayOutputStream out) throws IllegalArgumentException, IllegalAccessException {

		throw new RuntimeException("not yet implemented");
	}

	@Override
	public byte[] encode(SignatureList data) throws IOException {

		ObjectMapper mapper = new ObjectMapper();
		return mapper.writeValueAsBytes(data);
	}

	@Override
	public SignatureMetaData decode(byte[] data) throws IOException, DataFormatException, IllegalArgumentException, IllegalAccessException, JsonParseException, JsonMappingException {

		ObjectMapper mapper = new ObjectMapper();
		// Bare field names must be accepted here because the reflective writer never quotes them.
		mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);

		return mapper.readValue(data, SignatureMetaData.class);
	}

	@Override
	public SignatureList decodeAll(byte[] data) throws IOException, DataFormatException, IllegalArgumentException, IllegalAccessException, ClassNotFoundException {

		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);

		return mapper.readValue(data, SignatureList.class);

	}

}
