package cgn.cbadmin.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.log4j.Logger;

import src.CaUtil;

/**
 * Reads the server's keystore, config/keystore.jks under the home directory. Its certificates are
 * public, so it is opened without the store password. A keystore that cannot be read gives empty
 * results.
 */
public class KeyStoreManager {

	private static final Logger logger = Logger.getLogger(KeyStoreManager.class);
	private KeyStore keyStore;

	public KeyStoreManager() {
		try (InputStream in = new FileInputStream(CaUtil.HOMEDIRECTORY + "config/keystore.jks")) {
			KeyStore store = KeyStore.getInstance("JKS");
			store.load(in, null);
			keyStore = store;
		} catch (Exception e) {
			logger.error("Keystore could not be read", e);
		}
	}

	/**
	 * One pair per certificate: its alias and its subject with the end of its validity.
	 */
	public List<NameValuePair> getKeyStoreInfo() {
		List<NameValuePair> info = new ArrayList<NameValuePair>();
		try {
			for (String alias : getAliases()) {
				Certificate certificate = keyStore.getCertificate(alias);
				if (certificate instanceof X509Certificate) {
					X509Certificate x509 = (X509Certificate) certificate;
					info.add(new BasicNameValuePair(alias, x509.getSubjectX500Principal().getName() + ", valid until "
							+ x509.getNotAfter()));
				}
			}
		} catch (Exception e) {
			logger.error("", e);
		}
		return info;
	}

	public List<String> getAliases() {
		try {
			return keyStore == null ? new ArrayList<String>() : Collections.list(keyStore.aliases());
		} catch (Exception e) {
			logger.error("", e);
			return new ArrayList<String>();
		}
	}

	/**
	 * The key entry the server uses: the first one, or null when there is none.
	 */
	public String getUsedAlias() {
		try {
			for (String alias : getAliases()) {
				if (keyStore.isKeyEntry(alias)) {
					return alias;
				}
			}
		} catch (Exception e) {
			logger.error("", e);
		}
		return null;
	}
}
