/*
 * Exposes keystore information to callers by handing each query to a new KeyStoreManager created
 * for that call, so no manager state is kept between calls on this bean.
 */
package cgn.cbadmin.bean;

import cgn.cbadmin.util.KeyStoreManager;

import java.util.List;

import org.apache.http.NameValuePair;

public class GetKeystoreContent {
    
    /** Creates a new instance of GetKeystoreContent */
    public GetKeystoreContent() {
    }
    
    
    public List<NameValuePair> getCertificates() {
        KeyStoreManager ksm = new KeyStoreManager();
        return ksm.getKeyStoreInfo();
    }
    
    public List<String> getAliases() {
        KeyStoreManager ksm = new KeyStoreManager();
        return ksm.getAliases();
    }
    
    
    public String getUsedAlias() {
        KeyStoreManager ksm = new KeyStoreManager();
        return ksm.getUsedAlias();
    }
    
    /**
     * Returns null on every call.
     */
    public String getUsedCertificate() {
        return null;
    }
    
}
