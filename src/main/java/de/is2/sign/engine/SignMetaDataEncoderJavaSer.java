/*
 * Stores SignatureMetaData with standard Java serialization. Decoding runs through an
 * ObjectInputStream whose class lookup accepts only classes under a fixed set of package prefixes,
 * plus primitives and arrays of either.
 */
package de.is2.sign.engine;

import de.is2.sign.model.signature.helper.SignatureList;
import de.is2.sign.model.signature.helper.SignatureMetaData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.zip.DataFormatException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = "singleton")
public class SignMetaDataEncoderJavaSer implements SignMetaDataEncoder {


	@Override
	public byte[] encode(SignatureMetaData data) throws IOException {
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ObjectOutputStream javaEncoder = new ObjectOutputStream(out);
		
		javaEncoder.writeObject(data);
		// Closing the object stream flushes its buffered block data into the byte buffer before
		// toByteArray is read.
		javaEncoder.close();
		out.close();
		byte[] byteArray = out.toByteArray();
		
		return byteArray;
	}

	@Override
	public SignatureMetaData decode(byte[] data) throws IOException, ClassNotFoundException {

		ObjectInputStream javaDecoder = new ObjectInputStream(new ByteArrayInputStream(data)) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				// Every class descriptor in the stream passes through this check before its object
				// is read, so a rejected type stops readObject with an InvalidClassException.
				Class<?> cls = super.resolveClass(desc);
				Class<?> element = cls;
				// Arrays are unwrapped to their element type, so String[][] is judged as
				// java.lang.String and int[] passes as a primitive.
				while (element.isArray()) {
					element = element.getComponentType();
				}
				if (!element.isPrimitive() && !isPermittedClass(element.getName())) {
					throw new InvalidClassException(desc.getName(), "class not permitted in signature metadata");
				}
				return cls;
			}
		};
		Object ret = javaDecoder.readObject();
		javaDecoder.close();
		// A permitted top-level object of another type fails here with ClassCastException.
		return (SignatureMetaData) ret;
	}

	private static boolean isPermittedClass(String name) {
		return name.startsWith("de.is2.sign.model.") || name.startsWith("java.lang.") || name.startsWith("java.util.")
				|| name.startsWith("java.math.") || name.startsWith("java.time.");
	}

	@Override
	public byte[] encode(SignatureList data) throws IOException {
		
		throw new RuntimeException("not yet implemented");
	}

	@Override
	public SignatureList decodeAll(byte[] data) throws IOException, DataFormatException, IllegalArgumentException, IllegalAccessException, ClassNotFoundException {
		
		throw new RuntimeException("not yet implemented");
	}

	
}
