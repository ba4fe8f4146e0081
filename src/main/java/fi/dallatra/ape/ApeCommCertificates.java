/*
 * Builds a trust configuration from one CA certificate bundled as a raw resource. The constructor
 * parses it as X.509 and stores it under the alias "ca" in a new, empty key store of the platform
 * default type. It then initializes an X509 trust manager factory with that store.
 * getSSLSocketFactory passes that factory's trust managers to SSLSocketFactoryEx, with null as the
 * other two arguments. Any failure while reading, parsing or storing the certificate propagates
 * out of the constructor.
 */
package fi.dallatra.ape;

import android.content.Context;
import android.util.Log;

import fi.dallatra.ape.comm.SSLSocketFactoryEx;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ApeCommCertificates
{
	private KeyStore ourKeyStore;
	private TrustManagerFactory ourTMF;
	private Logger log;

	/**
	 * Loads the bundled CA certificate into a key store and initializes a
	 * trust manager factory with it. Throws Exception if any of the
	 * certificate operations fails.
	 * @param con
	 * @throws Exception
	 */
	public ApeCommCertificates(Context con) throws Exception
	{
		InputStream caInput;
		CertificateFactory cf;
		Certificate ca = null;
		
		
		this.log = LogManager.getLogger("ACERT");

		/*
		 * 	Load ca.crt as raw resource
		 */
		caInput = con.getResources().openRawResource(R.raw.ca);
		log.info("Bundled CA cert inputStream opened successfully.");
		
		cf = CertificateFactory.getInstance("X.509");
		BufferedInputStream bin = new BufferedInputStream(caInput);

		// The finally block closes the stream even when parsing throws; the exception then leaves
		// the constructor.
		try{
			ca = cf.generateCertificate(bin);
			log.info("CA loaded: " + ((X509Certificate) ca).getSubjectDN());


		}
		finally{
			Log.d("ACERT", "Closed CA inputStream");
			bin.close();
		}

		
		ourKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		// load(null, null) initializes an empty store, which is required before an entry can be
		// added.
		ourKeyStore.load(null, null);
		ourKeyStore.setCertificateEntry("ca",ca);
		
		ourTMF = TrustManagerFactory.getInstance("X509");
	    ourTMF.init(ourKeyStore);
	    
	    log.debug("TMF algorithm: " + ourTMF.getAlgorithm());
	}

	public SSLSocketFactoryEx getSSLSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
		// Each call creates a new factory from the same trust managers.
		return new SSLSocketFactoryEx(null, ourTMF.getTrustManagers(), null);
	}
}
