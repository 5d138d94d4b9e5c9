package de.melrobex.STPad.api.util;

import de.melrobex.STPad.api.SigPadUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Wraps an already loaded KeyStore. The getFirst methods return null rather than throwing when
 * nothing matches.
 */
public class KeyLoader
{

	/**
	 * KeyStore type names for the getInstance factories.
	 */
	public static String STORE_TYPE_JAVA_KEYSTORE = "JKS";
	public static String STORE_TYPE_PKCS12 = "PKCS12";

	private final KeyStore store;

	public KeyLoader(KeyStore store)
	{
		// Rejecting null here keeps every accessor from failing later with a NullPointerException.
		if (store == null)
		{
			throw new IllegalArgumentException("store must not be null");
		}
		this.store = store;
	}

	/**
	 * @return the store
	 */
	public KeyStore getStore()
	{
		return store;
	}

	/**
	 * @see java.security.KeyStore#aliases()
	 */
	public List<String> getAliases() throws KeyStoreException
	{
		return Collections.list(this.store.aliases());
	}

	/**
	 * @return private key or <code>null</code> if there is no private key
	 * @see java.security.KeyStore#getKey(String, char[])
	 */
	public PrivateKey getPrivateKey(String alias, char[] password) throws UnrecoverableKeyException,
	KeyStoreException, NoSuchAlgorithmException
	{
		// The cast throws ClassCastException if the alias holds a non-private key, such as a
		// secret key. null passes through the cast.
		return (PrivateKey) this.store.getKey(alias, password);
	}

	/***
	 * Iterates over all aliases but the first key returned will be used.
	 *
	 * @param password password to use
	 *
	 * @return first PrivateKey or <code>null</code> if there is no private key
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 */
	public PrivateKey getFirstPrivateKey(char[] password) throws KeyStoreException, NoSuchAlgorithmException
	{
		Enumeration<String> aliases = this.store.aliases();
		PrivateKey key = null;
		// Stops at the first alias that yields a PrivateKey. The order is the store's alias
		// enumeration order, which KeyStore does not define.
		while (key == null && aliases.hasMoreElements())
		{
			try
			{
				Key candidate = this.store.getKey(aliases.nextElement(), password);
				if (candidate instanceof PrivateKey)
				{
					key = (PrivateKey) candidate;
				}
			}
			catch (UnrecoverableKeyException e)
			{
				// tries next alias if current alias has no PrivateKey
			}
		}
		return key;
	}

	/**
	 * @return private key or <code>null</code> if there is no private key
	 * @see java.security.KeyStore#getKey(String, char[])
	 */
	public RSAPrivateCrtKey getRSAPrivateCrtKey(String alias, char[] password) throws UnrecoverableKeyException,
	KeyStoreException, NoSuchAlgorithmException
	{
		// The cast throws ClassCastException for private keys that are not RSA CRT keys.
		return (RSAPrivateCrtKey) this.store.getKey(alias, password);
	}

	/***
	 * Iterates over all aliases but the first key returned will be used.
	 *
	 * @param password password to use
	 *
	 * @return first RSAPrivateCrtKey or <code>null</code> if there is no private key
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 */
	public RSAPrivateCrtKey getFirstRSAPrivateCrtKey(char[] password) throws KeyStoreException,
	NoSuchAlgorithmException
	{
		Enumeration<String> aliases = this.store.aliases();
		RSAPrivateCrtKey key = null;
		// RSA keys without CRT parameters and other key types are skipped, not returned.
		while (key == null && aliases.hasMoreElements())
		{
			try
			{
				Key candidate = this.store.getKey(aliases.nextElement(), password);
				if (candidate instanceof RSAPrivateCrtKey)
				{
					key = (RSAPrivateCrtKey) candidate;
				}
			}
			catch (UnrecoverableKeyException e)
			{
				// tries next alias if current alias has no PrivateKey
			}
		}
		return key;
	}

	/**
	 * @param alias
	 * @return the X509 certificate, or null if the given alias does not exist or does not contain a certificate.
	 * @see java.security.KeyStore#getCertificate(String)
	 */
	public X509Certificate getX509Certificate(String alias) throws KeyStoreException
	{
		// The cast throws ClassCastException if the entry holds a non-X.509 certificate.
		return (X509Certificate) this.store.getCertificate(alias);
	}

	/**
	 * Iterates over all aliases but the first certificate returned will be used.
	 *
	 * @return first X509Certificate or <code>null</code> if there is no certificate
	 * @throws KeyStoreException
	 */
	public X509Certificate getFirstX509Certificate() throws KeyStoreException
	{
		Enumeration<String> aliases = this.store.aliases();
		X509Certificate c = null;
		// Trusted-certificate entries and key entries are checked alike. Non-X.509 certificates
		// are skipped.
		while (c == null && aliases.hasMoreElements())
		{
			Certificate candidate = this.store.getCertificate(aliases.nextElement());
			if (candidate instanceof X509Certificate)
			{
				c = (X509Certificate) candidate;
			}
		}
		return c;
	}

	/**
	 * @param alias
	 * @return certificate chain (ordered with the user's certificate first and the root certificate authority last), or null if the given alias does not exist or contains a trusted certificate entry
	 *         rather than a key entry.
	 * @throws KeyStoreException
	 * @see java.security.KeyStore#getCertificateChain(String)
	 */
	public Certificate[] getCertificateChain(String alias) throws KeyStoreException
	{
		return this.store.getCertificateChain(alias);
	}

	/**
	 * Loads a KeyLoader from a given URL
	 * 
	 * @param keyStoreURL
	 * @param type
	 * @param password
	 * @return keyloader instance
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws IOException
	 */
	public static KeyLoader getInstance(URL keyStoreURL, String type, char[] password) throws KeyStoreException,
	NoSuchAlgorithmException, CertificateException, IOException
	{
		// The stream opened here is closed even when loading fails.
		InputStream keyStream = null;
		try
		{
			keyStream = keyStoreURL.openStream();
			return getInstance(keyStream, type, password);
		}
		finally
		{
			if (keyStream != null)
			{
				keyStream.close();
			}
		}
	}

	/**
	 * @param inputStream
	 * @param type
	 * @param password
	 * @return keyloader instance
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws IOException
	 */
	public static KeyLoader getInstance(InputStream inputStream, String type, char[] password)
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException
    {
        // The stream is not closed here, so the caller still owns it. Following KeyStore.load, a
        // null stream gives an empty store.
        KeyStore ks = KeyStore.getInstance(type);
        ks.load(inputStream, password);
        return new KeyLoader(ks);
    }

    public static KeyLoader getInstance(File file, String type, char[] password)
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException
    {
        // Opened before the try, so a failure to open leaves nothing to close.
        InputStream inputStream = new FileInputStream(file);
        try
        {
            KeyStore ks = KeyStore.getInstance(type);
            ks.load(inputStream, password);
            return new KeyLoader(ks);
        }
        finally
        {
            inputStream.close();
        }
    }

    public static KeyLoader getInstance(byte[] buffer, String type, char[] password) throws KeyStoreException,
	NoSuchAlgorithmException, CertificateException, IOException
	{
		// Closing a ByteArrayInputStream has no effect. The try/finally only mirrors the other
		// factories.
		InputStream inputStream = new ByteArrayInputStream(buffer);
		try
		{
			KeyStore ks = KeyStore.getInstance(type);
			ks.load(inputStream, password);
			return new KeyLoader(ks);
		}
		finally
		{
			inputStream.close();
		}
	}

	public static X509Certificate getX509Certificate(File file) throws IOException, CertificateException
	{
		InputStream inputStream = null;
		try
		{
			inputStream = new FileInputStream(file);
			return getX509Certificate(inputStream);
		}
		finally
		{
			if (inputStream != null)
			{
				inputStream.close();
			}
		}
	}

	/**
	 * @param inputStream
	 * @return X509 certificate
	 * @throws CertificateException
	 **/
	public static X509Certificate getX509Certificate(InputStream inputStream) throws CertificateException
	{
		// The whole stream is read into memory so the same bytes can be parsed twice: first by the
		// default provider, then by Bouncy Castle.
		final byte[] buffer;
		try
		{
			buffer = SigPadUtils.getStreamContent(inputStream);
		}
		catch (IOException e)
		{
			// Read failures surface as CertificateException, so callers handle a single type.
			throw new CertificateException(e);
		}

		try
		{
			final CertificateFactory factory = CertificateFactory.getInstance("X.509");
			return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(buffer));
		}
		catch (CertificateException e1)
		{
			try
			{
				// Registers Bouncy Castle for the whole JVM. Security.addProvider returns -1
				// without change if a provider of that name is already installed, so repeated
				// calls do not add duplicates.
				Security.addProvider(new BouncyCastleProvider());

				// A fresh stream is needed because the first attempt may have consumed the
				// previous one.
				final ByteArrayInputStream certStream = new ByteArrayInputStream(buffer);
				final CertificateFactory factory = CertificateFactory.getInstance("X.509", "BC");
				final Certificate cert = factory.generateCertificate(certStream);
				if (cert != null)
				{
					return (X509Certificate) cert;
				}
				else
				{
					// The default provider's failure is kept as the cause.
					throw new CertificateException("unable to load certificate", e1);
				}
			}
			catch (NoSuchProviderException e)
			{
				// Reached only if the provider named "BC" is not registered.
				throw new CertificateException(e);
			}
		}
	}

	public static X509Certificate getX509Certificate(byte[] buffer)
			throws CertificateException
	{
		return getX509Certificate(new ByteArrayInputStream(buffer));
	}

	/**
	 * @param resource
	 * @return X509 certificate
	 * @throws CertificateException
	 */
	public static X509Certificate getX509Certificate(URL resource) throws CertificateException, IOException
	{
		InputStream certStream = null;
		try
		{
			certStream = resource.openStream();
			return getX509Certificate(certStream);
		}
		finally
		{
			if (certStream != null)
			{
				certStream.close();
			}
		}
	}

	/**
	 * The KeyStore calls above take the password arrays directly, so clear an array only after its
	 * last use.
	 */
	public static void clearPassword(char[] password)
	{
		SigPadUtils.clearArray(password);
	}
}
