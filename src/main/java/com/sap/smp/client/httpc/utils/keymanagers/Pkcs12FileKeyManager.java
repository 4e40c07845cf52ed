package com.sap.smp.client.httpc.utils.keymanagers;

import com.sap.smp.client.httpc.utils.InputStreamWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.X509KeyManager;

/**
 * X.509 key manager for keys stored in a PKCS#12 file. This implementation always uses a single certificate
 * (represented by an alias).
 * <p>
 * Key/certificate is stored in a password protected PKCS#12 (.p12) file which is loaded the first time a certificate
 * chain or private key is requested. File passwords will be requested from the registered callback
 * {@link IKeyStoreAccessInfo}. Same callback will also be used to request the private key password (when loading the
 * key file it is possible to specify different passwords for the key store itself and for the specific certificate or
 * key available in the key store).
 */
public final class Pkcs12FileKeyManager implements X509KeyManager {

    /**
     * Opened afresh on first use; the stream is closed after the load.
     */
    private final InputStreamWrapper is;
    private final IKeyStoreAccessInfo accessInfo;
    
    /**
     * Null until a load succeeds, and stays null if the load fails or is skipped.
     */
    private KeyStore keyStore;
    /**
     * Set on the first attempt whatever its outcome, so the file is read at most once.
     */
    private boolean keyStoreOpened;
    private String alias;
    /**
     * Kept apart from the alias so that a null answer from the callback is also cached and not
     * asked for again.
     */
    private boolean aliasCached;
    
    /**
     * Create a new instance of {@link Pkcs12FileKeyManager}.
     * 
     * @param is
     *            the input stream wrapper to open the key/certificate file
     * @param accessInfo
     *            the access information to access the key/certificate file
     */
    public Pkcs12FileKeyManager(final InputStreamWrapper is, final IKeyStoreAccessInfo accessInfo) {
        this.is = is;
        this.accessInfo = accessInfo;
    }

    /**
     * Offers at most the single alias chosen by the access info, or null when it chose none.
     */
    @Override
    public String[] getClientAliases(final String keyType, final Principal[] issuers) {
        final String alias = getAlias(new String[] { keyType }, issuers);
        if (alias == null) {
            return null;
        } else {
            return new String[] {alias};
        }
    }

    @Override
    public String chooseClientAlias(final String[] keyType, final Principal[] issuers, final Socket socket) {
        return getAlias(keyType, issuers);
    }

    /**
     * Client authentication only: no server alias is ever offered.
     */
    @Override
    public String[] getServerAliases(final String keyType, final Principal[] issuers) {
        return null;
    }

    @Override
    public String chooseServerAlias(final String keyType, final Principal[] issuers, final Socket socket) {
        return null;
    }

    @Override
    public X509Certificate[] getCertificateChain(final String alias) {
        // Any alias other than the cached one yields null, including any alias asked for before
        // the alias was chosen.
        if (!alias.equals(this.alias)) {
            return null;
        }
        return getCertificateChain();
    }

    @Override
    public PrivateKey getPrivateKey(final String alias) {
        if (!alias.equals(this.alias)) {
            return null;
        }
        return getPrivateKeyFromAccessInfo(alias);
    }
    
    /**
     * Private helper method that checks if the alias has been already cached, also caches it. At most execute the
     * callback methods once.
     * 
     * @param keyType
     *            the key algorithm type name(s), ordered with the most-preferred key type first.
     * @param issuers
     *            the list of acceptable CA issuer subject names or null if it does not matter which issuers are used.
     * @return the alias name for the desired key.
     */
    private String getAlias(final String[] keyType, final Principal[] issuers) {
        // Only the key types and issuers of the first request reach the callback; later requests
        // get the same answer whatever they pass.
        if (!aliasCached) {
            alias = accessInfo.getCertificateAlias(keyType, issuers);
            aliasCached = true;
        }
        return alias;
    }

    /**
     * Private helper method to get the certificate chain and ensure the backing store is open.
     * 
     * @return the certificate chain corresponding to the alias, or null if the alias can't be found or does not have a
     *         certificate chain.
     */
    private X509Certificate[] getCertificateChain() {
        ensureKeyStoreOpen();

        X509Certificate[] x509Chain = null;
        if (keyStore != null) {
            try {
                Certificate[] chain = keyStore.getCertificateChain(alias);
                if (chain == null) {
                    return null;
                }
                if (chain.length > 0 && !(chain[0] instanceof X509Certificate)) {
                    throw new IllegalStateException(
                        "Certificate chain returned from the file is not a chain of X.509 certificates: "
                            + Arrays.toString(chain));
                }
                x509Chain = new X509Certificate[chain.length];
                for (int i = 0; i < chain.length; i++) {
                    x509Chain[i] = (X509Certificate)chain[i];
                }
            } catch (KeyStoreException e) {
                throw new IllegalStateException("Error accessing key store", e);
            }
        }
        return x509Chain;
    }

    /**
     * Private helper method to get the private key using the required password and ensure the backing store is open.
     * The password is retrieved from the access information.
     * 
     * @param alias
     *            the alias name for the desired key.
     * @return private key associated with the given alias, or null if the key store could not be opened.
     */
    private PrivateKey getPrivateKeyFromAccessInfo(final String alias) {
        ensureKeyStoreOpen();

        PrivateKey privateKey = null;
        if (keyStore != null) {
            try {
                // The private key password is requested from the callback on every call and is not
                // kept here.
                final Key key = keyStore.getKey(alias, accessInfo.getPrivateKeyPassword(alias));
                // A null key also fails this test, so an alias without a key raises an exception
                // instead of returning null.
                if (!(key instanceof PrivateKey)) {
                    throw new IllegalStateException("Key returned from the file is not a private key");
                }
                privateKey = (PrivateKey)key;
            } catch (KeyStoreException e) {
                // Checked exceptions are wrapped because the X509KeyManager methods declare none.
                throw new IllegalStateException("Error accessing key store", e);
            } catch (UnrecoverableKeyException e) {
                throw new IllegalStateException("Error recovering key", e);
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException("No algorithm found", e);
            }
        }
        return privateKey;
    }

    /**
     * Private helper method to ensure the certificate storage is open and ready.
     */
    private void ensureKeyStoreOpen() {
        if (!keyStoreOpened) {
            // Marked before loading, so a failed or skipped load is not retried on later calls.
            keyStoreOpened = true;

            // Without a chosen alias the file is never read and the store stays null.
            if (alias == null) {
                return;
            }

            boolean okay = false;
            try {
                keyStore = KeyStore.getInstance("PKCS12");

                InputStream inputStream = null;
                try {
                    inputStream = is.get();

                    // A missing stream leaves the store null, so callers get null chains and keys.
                    if (inputStream == null) {
                        return;
                    }

                    final char[] passwordToLoad = accessInfo.getPasswordToLoad();
                    keyStore.load(inputStream, passwordToLoad);
                    okay = true;
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                }
            } catch (KeyStoreException e) {
                throw new IllegalStateException("Error accessing key store", e);
            } catch (CertificateException e) {
                throw new IllegalStateException("Certificate related error", e);
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException("No algorithm found", e);
            } catch (IOException e) {
                throw new IllegalStateException("IO error accessing key store", e);
            } finally {
                // Any early return or exception drops the unloaded instance, so later lookups see
                // null rather than a store that was never loaded.
                if (!okay) {
                    keyStore = null;
                }
            }
        }
    }

}
