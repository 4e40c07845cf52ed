/*
 * Key material of the stand-in server's HTTPS port, made when first used (once per process): a test CA, a server
 * certificate for localhost signed by it, and a client certificate signed by it (for the endpoint that asks for one).
 */
package stubs.server;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class TestTls {
	/** Alias of the client certificate in {@link #clientPkcs12(char[])}. */
	public static final String CLIENT_ALIAS = "client";

	private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());
	private static TestTls instance;

	private final KeyPair caKey = newKeyPair();
	private final X509Certificate ca;
	private final KeyPair serverKey = newKeyPair();
	private final X509Certificate server;
	private final KeyPair clientKey = newKeyPair();
	private final X509Certificate client;

	private TestTls() throws Exception {
		ca = sign("CN=Stand-in Test CA", caKey, null, true);
		server = sign("CN=localhost", serverKey, new GeneralNames(new GeneralName[] {
				new GeneralName(GeneralName.dNSName, "localhost"), new GeneralName(GeneralName.iPAddress, "127.0.0.1") }), false);
		client = sign("CN=Stand-in Test Client", clientKey, null, false);
	}

	private static synchronized TestTls get() throws Exception {
		if (instance == null) {
			instance = new TestTls();
		}
		return instance;
	}

	private static KeyPair newKeyPair() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
			generator.initialize(256);
			return generator.generateKeyPair();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A certificate for the key pair, signed by the CA (self-signed when the CA itself is made). */
	private X509Certificate sign(String subject, KeyPair key, GeneralNames names, boolean isCa) throws Exception {
		long now = System.currentTimeMillis();
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(isCa ? subject : ca.getSubjectX500Principal().getName()),
				BigInteger.valueOf(SERIAL.incrementAndGet()), new Date(now - 3_600_000L), new Date(now + 86_400_000L), new X500Name(subject), key.getPublic());
		builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(isCa));
		if (names != null) {
			builder.addExtension(Extension.subjectAlternativeName, false, names);
		}
		PrivateKey signer = isCa ? key.getPrivate() : caKey.getPrivate();
		return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(signer)));
	}

	private static KeyStore keyStore(String alias, PrivateKey key, char[] password, X509Certificate... chain) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null, null);
		store.setKeyEntry(alias, key, password, chain);
		return store;
	}

	/** The server side: the server certificate; any client certificate is taken (/tls/client reports whose). */
	static SSLContext serverContext() throws Exception {
		TestTls tls = get();
		char[] password = "server".toCharArray();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore("server", tls.serverKey.getPrivate(), password, tls.server, tls.ca), password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, null);
		return context;
	}

	/** A trust manager that trusts (only) the stand-in CA, for clients of the HTTPS port. */
	public static X509TrustManager trustManager() throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null, null);
		store.setCertificateEntry("ca", get().ca);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(store);
		return (X509TrustManager) tmf.getTrustManagers()[0];
	}

	/** A PKCS#12 file holding the client certificate and key under {@link #CLIENT_ALIAS}, locked with the password. */
	public static byte[] clientPkcs12(char[] password) throws Exception {
		TestTls tls = get();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		keyStore(CLIENT_ALIAS, tls.clientKey.getPrivate(), password, tls.client, tls.ca).store(out, password);
		return out.toByteArray();
	}
}
