package com.sap.smp.client.httpc.utils.keymanagers;

import java.security.Principal;

/**
 * To manage key store related access infomation.
 */
public interface IKeyStoreAccessInfo {
    /**
     * To get the key store password for loading the key store.
     * 
     * @return the password
     */
    public char[] getPasswordToLoad();

    /**
     * To get the alias of the certificate in the key store.
     * 
     * @param keyTypes
     *            ALLOWED client certificate types
     * @param issuers
     *            the acceptable CA issuer names, or null if it does not matter which issuers are used
     * @return alias
     */
    public String getCertificateAlias(final String[] keyTypes, final Principal[] issuers);

    /**
     * To get the private key password of the given alias.
     * 
     * @param alias
     *            of the certificate
     * @return private key password
     */
    public char[] getPrivateKeyPassword(String alias);
}
