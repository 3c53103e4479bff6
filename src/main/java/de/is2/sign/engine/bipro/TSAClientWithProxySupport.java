/*
 * Gets RFC 3161 time stamp tokens through a proxy. getTimeStampToken builds a request over the
 * imprint, and getTSAResponse posts it through the proxy and returns the raw answer. The answer is
 * checked against the request before the token is returned. Each token's size is stored in
 * tokSzEstimate for later size estimates.
 */
package de.is2.sign.engine.bipro;

import com.lowagie.text.pdf.TSAClientBouncyCastle;
import com.lowagie.text.pdf.codec.Base64;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * RFC 3161 TSA client that reaches the time stamp server through the given proxy. Request and response
 * are handled as in TSAClientBouncyCastle, but compiled against the BouncyCastle on the class path.
 */
public class TSAClientWithProxySupport extends TSAClientBouncyCastle {

    private final Proxy proxy;

    public TSAClientWithProxySupport(String url, Proxy proxy, String username, String password) {
        super(url, username, password);
        this.proxy = proxy;
    }

    /**
     * Asks for a time stamp token over the SHA-1 imprint and returns it encoded.
     */
    @Override
    protected byte[] getTimeStampToken(byte[] imprint) throws Exception {
        TimeStampRequestGenerator tsqGenerator = new TimeStampRequestGenerator();
        // Asks the TSA to include its signing certificate in the token.
        tsqGenerator.setCertReq(true);
        // The nonce is the current time in milliseconds; validate below checks that the response
        // matches this request, including imprint and nonce, and throws if it does not.
        BigInteger nonce = BigInteger.valueOf(System.currentTimeMillis());
        // The request declares SHA-1, so the imprint must be a SHA-1 hash.
        TimeStampRequest request = tsqGenerator.generate(X509ObjectIdentifiers.id_SHA1.getId(), imprint, nonce);

        TimeStampResponse response = new TimeStampResponse(getTSAResponse(request.getEncoded()));
        response.validate(request);
        TimeStampToken tsToken = response.getTimeStampToken();
        // A response that passes validation but carries no token, such as a rejection, is reported
        // with the TSA's status text.
        if (tsToken == null) {
            throw new Exception("TSA '" + tsaURL + "' failed to return time stamp token: " + response.getStatusString());
        }
        byte[] encoded = tsToken.getEncoded();
        // padded estimate for the next call
        tokSzEstimate = encoded.length + 32;
        return encoded;
    }

    /**
     * Sends the encoded time stamp request through the proxy and returns the raw response.
     */
    @Override
    protected byte[] getTSAResponse(byte[] requestBytes) throws Exception {
        URLConnection tsaConnection = new URL(tsaURL).openConnection(proxy);
        tsaConnection.setDoInput(true);
        tsaConnection.setDoOutput(true);
        tsaConnection.setUseCaches(false);
        tsaConnection.setRequestProperty("Content-Type", "application/timestamp-query");
        tsaConnection.setRequestProperty("Content-Transfer-Encoding", "binary");
        // Basic authentication is sent only when a non-empty username is set.
        if (tsaUsername != null && tsaUsername.length() > 0) {
            String userPassword = tsaUsername + ":" + tsaPassword;
            tsaConnection.setRequestProperty("Authorization", "Basic " + Base64.encodeBytes(userPassword.getBytes()));
        }
        OutputStream out = tsaConnection.getOutputStream();
        out.write(requestBytes);
        // The request body is written and closed before the response is read to its end.
        out.close();

        InputStream inp = tsaConnection.getInputStream();
        byte[] respBytes = IOUtils.toByteArray(inp);
        inp.close();
        String encoding = tsaConnection.getContentEncoding();
        // A response sent with Content-Encoding base64 is decoded to raw bytes first.
        if (encoding != null && encoding.equalsIgnoreCase("base64")) {
            respBytes = Base64.decode(new String(respBytes));
        }
        return respBytes;
    }
}
