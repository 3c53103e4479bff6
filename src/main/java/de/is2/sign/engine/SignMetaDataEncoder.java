package de.is2.sign.engine;

import de.is2.sign.model.signature.helper.SignatureList;
import de.is2.sign.model.signature.helper.SignatureMetaData;

import java.io.IOException;
import java.util.zip.DataFormatException;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import org.springframework.validation.annotation.Validated;

@Validated
public interface SignMetaDataEncoder {

        /**
         * Decodes the provided signature meta data of a PDF document and creates a
         * SignatureMetaData object.
         *
         * @param metaData
         *                 the byte[] containing the signature meta data
         * @return the SignMetaData object of the PDF document
         * @throws IOException
         * @throws DataFormatException
         * @throws ClassNotFoundException
         * @throws IllegalAccessException
         * @throws IllegalArgumentException
         */
        SignatureMetaData decode(@NotNull @Size(min = 1) byte metaData[])
                throws IOException, DataFormatException, IllegalArgumentException, IllegalAccessException, ClassNotFoundException;

        /**
         * Same input rules as decode. The result is a SignatureList instead of a single
         * SignatureMetaData.
         */
        SignatureList decodeAll(@NotNull @Size(min = 1) byte metaData[])
                throws IOException, DataFormatException, IllegalArgumentException, IllegalAccessException, ClassNotFoundException;

        /**
         * Encodes a SignMetaData object into bytes.
         *
         * @param metaData
         *                 the SignMetaData object to be encoded.
         * @return the encoded bytes
         * @throws IOException
         *                      when the data can not be encoded
         */
        byte[] encode(@NotNull SignatureMetaData metaData)
                throws IOException;

        byte[] encode(@NotNull SignatureList signatureList)
                throws IOException;

}
