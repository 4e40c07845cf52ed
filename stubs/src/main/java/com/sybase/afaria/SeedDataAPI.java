/*
 * Stand-in for the device-management client's API (com.sybase.afaria), which asks the
 * device-management app on the device (and its server's certificate authority) for the user's
 * certificate; neither can be had here. Only what the library calls: it checks the credentials
 * against the user enrolled in the device-management app (system properties "afaria.user" and
 * "afaria.password"), checks that the caller holds the private key of the public key, and issues
 * a certificate for that key, signed by a certificate authority of its own (BouncyCastle).
 */
package com.sybase.afaria;

import android.content.Context;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

public class SeedDataAPI {

	/** Thrown when the device-management app refuses or fails to give a certificate. */
	public static class SeedDataAPIException extends Exception {
		private static final long serialVersionUID = 1L;

		public SeedDataAPIException(String message) {
			super(message);
		}

		public SeedDataAPIException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	private static final String AUTHORITY = "CN=Device Management Stand-in CA";
	private static final long YEAR = 365L * 24 * 60 * 60 * 1000;

	private static KeyPair authorityKeys;
	private static Context context;

	/** Connects to the device-management app of this device. */
	public static synchronized void initialize(Context ctx) {
		context = ctx;
	}

	/**
	 * Asks for the user's certificate for the public key.
	 * @param other unused
	 */
	public static synchronized X509Certificate retrieveUserCertificate(PublicKey publicKey, PrivateKey privateKey,
			SeedDataCredentials credentials, Object other) throws SeedDataAPIException {
		if (context == null) {
			throw new SeedDataAPIException("SeedDataAPI is not initialized");
		}
		String user = System.getProperty("afaria.user");
		if (user == null || !user.equals(credentials.getUser())
				|| !System.getProperty("afaria.password", "").equals(credentials.getPassword())) {
			throw new SeedDataAPIException("Invalid credentials");
		}
		try {
			PKCS10CertificationRequest request = new JcaPKCS10CertificationRequestBuilder(
					new X500Principal("CN=" + user), publicKey).build(signer(privateKey));
			if (!request.isSignatureValid(new JcaContentVerifierProviderBuilder().build(publicKey))) {
				throw new SeedDataAPIException("The private key does not match the public key");
			}
			if (authorityKeys == null) {
				KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
				generator.initialize(2048);
				authorityKeys = generator.generateKeyPair();
			}
			Date now = new Date();
			X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(AUTHORITY),
					new BigInteger(64, new SecureRandom()), now, new Date(now.getTime() + YEAR),
					request.getSubject(), publicKey);
			return new JcaX509CertificateConverter().getCertificate(builder.build(signer(authorityKeys.getPrivate())));
		} catch (SeedDataAPIException e) {
			throw e;
		} catch (Exception e) {
			throw new SeedDataAPIException("Certificate can't be issued", e);
		}
	}

	private static ContentSigner signer(PrivateKey key) throws Exception {
		return new JcaContentSignerBuilder("SHA256withRSA").build(key);
	}
}
