/*
 * Signs a PDF through a signature appearance and embeds a time stamp in the PKCS#7 signature. The
 * stamp comes either from an embedded TSA built from a local keystore or from an external TSA
 * reached over HTTP, optionally through a proxy. init builds the embedded response generator when
 * timestamping is enabled, and property reloading repeats it. timestamp prepares the signature
 * dictionary, reserves space, hashes the signed byte ranges, builds the signature with optional
 * OCSP data and a token from createTSAClient, then writes it into the reserved space.
 */
package de.is2.sign.engine.bipro;

import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.InsignPdfSignatureAppearance;
import com.lowagie.text.pdf.OcspClientBouncyCastle;
import com.lowagie.text.pdf.PdfDate;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfSignature;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.TSAClient;
import com.lowagie.text.pdf.TSAClientBouncyCastle;

import de.is2.properties.internal.PropertyReloadingWatcher;
import de.is2.sign.engine.KeyData;
import de.is2.sign.service.Log;
import de.is2.sign.utils.KeystoreUtils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertStore;
import java.security.cert.CertificateParsingException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import javax.annotation.PostConstruct;

import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = "singleton")
public class TSATimeStamper implements PropertyReloadingWatcher {

    /**
     * When false, init builds no response generator, so the embedded client has none to use.
     */
    @Value("${timestamping.tsa.enabled}")
	private boolean tsaEnabled;
    /**
     * Selects the embedded generator instead of the external TSA URL in createTSAClient.
     */
    @Value("${timestamping.tsa.embedded}")
	private boolean tsaEmbedded;
    @Value("${timestamping.tsa.url}")
    private String tsaURL;
    /**
     * Empty or blank means a direct connection; otherwise it is a URL whose host and port name an
     * HTTP proxy.
     */
    @Value("${timestamping.tsa.proxy}")
    private String tsaProxy;
    private KeyData tsakeydata;
    @Value("${timestamping.keystore.password}")
    private String timestampingKeystorePassword;
    @Value("${timestamping.privatekey.password}")
    private String timestampingPrivateKeyPassword;
    @Value("${timestamping.keystore.path}")
    private String timestampingKeystorePath;
    @Autowired @Qualifier("keystoreUtils")
    private KeystoreUtils keyutils;
    /**
     * Built only by init or the setter and shared by every embedded client; a reload with
     * timestamping disabled leaves the old one in place.
     */
    private TimeStampResponseGenerator timeStampResponseGenerator;

    /**
     * Init keystore (path and password) for TSA device (server) for embedded TSA device
     */
    @PostConstruct
    public void init() {
        try {
        	if(tsaEnabled){
	            tsakeydata = keyutils.loadKeystore(timestampingKeystorePath, timestampingKeystorePassword, timestampingPrivateKeyPassword);
	            // The first chain entry is the TSA certificate that signs tokens, paired with the
	            // key from the same keystore entry.
	            X509Certificate tsacert = (X509Certificate) tsakeydata.getChain()[0];
	            TimeStampTokenGenerator tokengen = new TimeStampTokenGenerator(tsakeydata.getKey(), tsacert, X509ObjectIdentifiers.id_SHA1.getId(), "1.2.250.1.78.1.2.3.1.4.1.6.1");
	            // The whole chain is attached through the "BC" provider, so tokens can carry the
	            // certificates when a request asks for them.
	            CertStore certsAndCRLs = CertStore.getInstance("Collection", new CollectionCertStoreParameters(Arrays.asList(tsakeydata.getChain())), "BC");
	            tokengen.setCertificatesAndCRLs(certsAndCRLs);
	            // TSPAlgorithms.ALLOWED limits which imprint hash algorithms the generator
	            // accepts.
	            timeStampResponseGenerator = new TimeStampResponseGenerator(tokengen, TSPAlgorithms.ALLOWED);
        	}
		} catch (Exception e) {
			// Wrapping makes a failure at startup abort bean creation, and a failure on reload
			// reach whoever triggered the reload.
			throw new RuntimeException(e);
		}
    }

    /**
     * Returns false without closing the appearance when no TSA client is available or the
     * signature exceeds the reserved space, and true after the signed PDF is closed; reason,
     * location, contact and sign date are read from sap, so they must be set first.
     */
    public boolean timestamp(InsignPdfSignatureAppearance sap, KeyData certKeyData, Date timestamp) throws IOException, DocumentException, InvalidKeyException, NoSuchProviderException, NoSuchAlgorithmException, CertificateParsingException, SignatureException, Exception {
    	
        // A detached signature covers every byte range outside the Contents entry.
        PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE, new PdfName("adbe.pkcs7.detached"));
        dic.setReason(sap.getReason());
        dic.setLocation(sap.getLocation());
        dic.setContact(sap.getContact());
        dic.setDate(new PdfDate(sap.getSignDate()));
        sap.setCryptoDictionary(dic);

        int contentEstimated = 15000;
        HashMap<PdfName, Object> exc = new HashMap<PdfName, Object>();
        // Reserves 15000 bytes as a hex string: 15000*2 = 30000 hex digits plus '<' and '>' gives
        // 30002 characters.
        exc.put(PdfName.CONTENTS, new Integer(contentEstimated * 2 + 2));
        // preClose fixes the byte layout, after which getRangeStream yields every byte except the
        // reserved Contents.
        sap.preClose(exc);

        final PdfPKCS7 sgn = new PdfPKCS7(certKeyData.getKey(), certKeyData.getChain(), null, "SHA1", null, false);
        InputStream data = sap.getRangeStream();
        MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
        byte buf[] = new byte[8192];
        int n;
        // read returns -1 at the end, which stops the loop; 8192-byte chunks avoid holding the
        // whole PDF in memory.
        while ((n = data.read(buf)) > 0) {
            messageDigest.update(buf, 0, n);
        }

        byte hash[] = messageDigest.digest();
        Calendar cal = Calendar.getInstance();

        byte[] ocsp = null;
        // OCSP needs the issuer certificate at index 1, so single-certificate chains and
        // certificates without an OCSP URL are signed without revocation data.
        if (certKeyData.getChain().length >= 2 )  {
            String url = PdfPKCS7.getOCSPURL((X509Certificate) certKeyData.getChain()[0]);
            if (url != null && url.length() > 0) {
                ocsp = new OcspClientBouncyCastle((X509Certificate) certKeyData.getChain()[0], (X509Certificate) certKeyData.getChain()[1], url).getEncoded();
            }
        }

        // The same hash, calendar and OCSP bytes go to getEncodedPKCS7 below; otherwise the signed
        // attributes would differ from those encoded.
        byte[] sh = sgn.getAuthenticatedAttributeBytes(hash, cal, ocsp);
        sgn.update(sh, 0, sh.length);

        // The client is asked for its token inside getEncodedPKCS7; createTSAClient is protected
        // and may be overridden, and a null client ends without signing.
        TSAClient tsc = createTSAClient(timestamp);
        if (tsc == null) return false;

        byte[] encodedSig = sgn.getEncodedPKCS7(hash, cal, tsc, ocsp);

        // A signature larger than the reserved 15000 bytes cannot be written, so nothing is
        // closed.
        if (contentEstimated < encodedSig.length){
        	return false;
        }

        // Zero padding to exactly 15000 bytes makes the hex string fill all 30002 reserved
        // characters.
        byte[] paddedSig = new byte[contentEstimated];
        System.arraycopy(encodedSig, 0, paddedSig, 0, encodedSig.length);

        PdfDictionary dic2 = new PdfDictionary();
        dic2.put(PdfName.CONTENTS, new PdfString(paddedSig).setHexWriting(true));
        sap.close(dic2);
        return true;
    }

    /**
     * Create TSA client for embedded or external TSA device
     *
     * @param timestamp time to be set into the signature timestamp
     * @return TSA client
     * @throws java.security.InvalidKeyException
     * @throws java.security.NoSuchProviderException
     * @throws java.security.NoSuchAlgorithmException
     * @throws java.net.MalformedURLException
     */
    protected TSAClient createTSAClient(Date timestamp) throws InvalidKeyException, NoSuchProviderException, NoSuchAlgorithmException, MalformedURLException {
    	return tsaEmbedded ? createTSAClientToEmbeddedServer(timestamp) : createTSAClientExternal();
    }

    /**
     * Create TSA client for external TSA device from TSA url
     *
     * @return TSA client
     * @throws java.security.InvalidKeyException
     * @throws java.security.NoSuchProviderException
     * @throws java.security.NoSuchAlgorithmException
     * @throws java.net.MalformedURLException
     */
	public TSAClient createTSAClientExternal() throws InvalidKeyException,
			NoSuchProviderException, NoSuchAlgorithmException,
			MalformedURLException {
		Proxy proxy = null;
        if (tsaProxy != null && tsaProxy.trim().length() >  0) {
            URL proxyurl = new URL(tsaProxy);
            proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyurl.getHost(), proxyurl.getPort()));
        }
        
        Log.jlog.debug("Using TSA Server " + tsaURL);
        // Credentials are null in both branches, so the TSA is contacted without authentication.
        TSAClient tsc = proxy == null ? new TSAClientBouncyCastle(tsaURL, null, null) : new TSAClientWithProxySupport(tsaURL, proxy, null, null);

        return tsc;
	}

    /**
     * Create TSA client for embedded TSA device
     *
     * @param timestamp time to be set into the signature timestamp
     * @return TSA client
     * @throws java.security.InvalidKeyException
     * @throws java.security.NoSuchProviderException
     * @throws java.security.NoSuchAlgorithmException
     */
    public TSAClient createTSAClientToEmbeddedServer(final Date timestamp) throws InvalidKeyException, NoSuchProviderException, NoSuchAlgorithmException {
        return new TSAClient() {
            // Zero until the first token is produced, then the token length plus 32 bytes.
            protected int tokSzEstimate;

            @Override
            public byte[] getTimeStampToken(PdfPKCS7 caller, byte[] imprint) throws Exception {
                return getTimeStampToken(imprint);
            }

            protected byte[] getTimeStampToken(byte[] imprint) throws Exception {
                try {
                    TimeStampRequestGenerator tsqGenerator = new TimeStampRequestGenerator();
                    // Asking for certificates makes the token include the chain that init placed
                    // in the generator's cert store.
                    tsqGenerator.setCertReq(true);

                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(timestamp);
                    // The nonce is the timestamp in milliseconds, so the same timestamp always
                    // yields the same nonce.
                    BigInteger nonce =  BigInteger.valueOf(calendar.getTimeInMillis());
                    TimeStampRequest request = tsqGenerator.generate(X509ObjectIdentifiers.id_SHA1.getId(), imprint, nonce);

                    // Answered in-process by the generator from init, with no network call.
                    TimeStampResponse response = handleEmbeddedTSARequest(request, timestamp);
                    // validate throws unless the response matches the request, including imprint
                    // and nonce.
                    response.validate(request);
                    TimeStampToken tsToken = response.getTimeStampToken();
                    if (tsToken == null) {
                        throw new Exception("Embedded TSA failed to return time stamp token: " + response.getStatusString());
                    }
                    byte[] encoded = tsToken.getEncoded();
                    tokSzEstimate = encoded.length+32;
                	return encoded;
                }catch(Exception e){
					// Logged at debug and rethrown, so getEncodedPKCS7 and timestamp see the
					// failure.
					Log.jlog.debug("Error In TSA:",e);
					throw e;
				}
            }

            @Override
            public int getTokenSizeEstimate() {
                return tokSzEstimate;
            }
        };
    }

    /**
     * Handle request for embedded TSA device
     *
     * @param request time stamp request
     * @param timestamp time to be set into the time stamp
     * @return time stamp response
     */
    public TimeStampResponse handleEmbeddedTSARequest(TimeStampRequest request, Date timestamp) throws NoSuchAlgorithmException, NoSuchProviderException, TSPException {
        // Every token gets serial number 1 and carries the caller's timestamp rather than the
        // clock; it needs the BC provider and a generator built by init.
        return getTimeStampResponseGenerator().generate(request, new BigInteger("1"), timestamp, "BC");
    }

	public TimeStampResponseGenerator getTimeStampResponseGenerator() {
		return timeStampResponseGenerator;
	}

	@Override
	public void propertiesRealoded() {
		// Reruns init; if timestamping is now disabled, the old generator and key data remain.
		init();
	}
	
	public void setTsakeydata(KeyData tsakeydata) {
		this.tsakeydata = tsakeydata;
	}
	
	public KeyData getTsakeydata() {
		return tsakeydata;
	}
	
	public void setKeyutils(KeystoreUtils keyutils) {
		this.keyutils = keyutils;
	}
	
	public KeystoreUtils getKeyutils() {
		return keyutils;
	}
	
	public void setTimeStampResponseGenerator(
			TimeStampResponseGenerator timeStampResponseGenerator) {
		// Replaces the generator used by handleEmbeddedTSARequest until the next init with
		// timestamping enabled.
		this.timeStampResponseGenerator = timeStampResponseGenerator;
	}
}
