/*
 * Wraps a TLS socket factory built from the given key and trust managers and applies one fixed
 * setup to every socket it makes. The constructor works out the cipher suite list and the protocol
 * list once. Each createSocket overload delegates to the wrapped factory and passes the result
 * through configure, which enables those lists. getDefaultCipherSuites reports the computed suites
 * rather than the wrapped factory's defaults.
 */
package fi.dallatra.ape.comm;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * SSLSocketFactory whose sockets use the selected cipher suites and every TLS protocol version
 * the platform supports.
 */
public class SSLSocketFactoryEx extends SSLSocketFactory {
	// Same suites as ApeComm.TLS_SELECT_CIPHERSUITES
	private static final String TLS_SELECT_CIPHERSUITES[] = { "TLS_RSA_WITH_AES_128_CBC_SHA", "TLS_DHE_RSA_WITH_AES_128_CBC_SHA" };

	/**
	 * Built once in the constructor; every socket handed out comes from it.
	 */
	private final SSLSocketFactory factory;
	private final String[] ciphers;
	private final String[] protocols;

	public SSLSocketFactoryEx(KeyManager[] km, TrustManager[] tm, SecureRandom random) throws NoSuchAlgorithmException, KeyManagementException {
		SSLContext context = SSLContext.getInstance("TLS");
		// km, tm and random go straight to SSLContext.init, where null arrays select the
		// platform's default managers.
		context.init(km, tm, random);
		factory = context.getSocketFactory();

		// Selected suites the platform has; none of them means the platform defaults stay.
		List<String> supported = Arrays.asList(factory.getSupportedCipherSuites());
		// Keeps the order of TLS_SELECT_CIPHERSUITES; e.g. if the platform has only the DHE suite,
		// the list is just that one.
		List<String> selected = new ArrayList<String>();
		for (String suite : TLS_SELECT_CIPHERSUITES) {
			if (supported.contains(suite)) {
				selected.add(suite);
			}
		}
		ciphers = selected.isEmpty() ? factory.getDefaultCipherSuites() : selected.toArray(new String[0]);

		List<String> tls = new ArrayList<String>();
		// Matching is by prefix, so names such as "TLSv1", "TLSv1.1" and "TLSv1.2" are kept and
		// "SSLv3" is dropped.
		for (String protocol : context.getSupportedSSLParameters().getProtocols()) {
			if (protocol.startsWith("TLS")) {
				tls.add(protocol);
			}
		}
		protocols = tls.toArray(new String[0]);
	}

	/**
	 * Only SSLSocket instances are changed; any other socket comes back untouched.
	 */
	private Socket configure(Socket socket) {
		if (socket instanceof SSLSocket) {
			((SSLSocket) socket).setEnabledProtocols(protocols);
			((SSLSocket) socket).setEnabledCipherSuites(ciphers);
		}
		return socket;
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return ciphers;
	}

	@Override
	public String[] getSupportedCipherSuites() {
		// The supported list stays the wrapped factory's, so callers can see suites beyond the
		// selected ones.
		return factory.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		return configure(factory.createSocket(s, host, port, autoClose));
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return configure(factory.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return configure(factory.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return configure(factory.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return configure(factory.createSocket(address, port, localAddress, localPort));
	}
}
