package src;

import AdminMessages.AdminMessagesC;

import cgn.cbadmin.bean.GetCaConfigBean;
import cgn.cbadmin.bean.GetCaListBean;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

/**
 * Class to perform validation of data from HTML forms.
 *
 */

public class JSPFormValidator {
	
		public enum AclLinkPairStatusType {FREE, GW_LINK_ID_IN_USE, GW_SUBAPPL_ID_IN_USE};
		/**
		 * The method checks if pair GW_LINK_ID - ACL_SERVER_IP_ADDR
		 * and GW_SUBAPPL_ID - ACL_SERVER_IP_ADDR are free.
		 * Returns	GW_LINK_ID_IN_USE if pair GW_LINK_ID - ACL_SERVER_IP_ADDR is in use.
		 * 			GW_SUBAPPL_ID_IN_USE if pair GW_SUBAPPL_ID - ACL_SERVER_IP_ADDR is in use.
		 * 			FREE if neither of above are in use.
		 */
		public AclLinkPairStatusType getAclLinkPairStatus(String ownerCA4000Name, String GW_LINK_ID, String GW_SUBAPPL_ID, String ACL_SERVER_IP_ADDR) throws IOException {
			// Skips the owner CA, so a CA never conflicts with its own values. Returns on the
			// first conflict found. Within one CA, a link id match is reported before a
			// subapplication id match. Values are compared as exact strings, so "01" and "1"
			// differ. A null owner name, id or address throws NullPointerException.
			GetCaListBean caListBean = new GetCaListBean();
			GetCaConfigBean configBean = new GetCaConfigBean();
			List<AdminMessagesC.CaEntry> caList = caListBean.getCAList();
							
			// A null list of CAs counts as no conflict.
			if(caList != null) {
				for(AdminMessagesC.CaEntry entry : caList) {
					if(ownerCA4000Name.equals(entry.getName())) {
						continue;
					}
					// Configs are fetched one CA at a time, and an IOException stops the whole
					// check.
					CaConfigEntry configEntry = configBean.getCaConfig(entry.getName());
					HashMap<String, String> configMap = configEntry.getMap();
					if(configMap.containsKey("GW_LINK_ID") && GW_LINK_ID.equals(configMap.get("GW_LINK_ID")) 
						&& configMap.containsKey("ACL_SERVER_IP_ADDR") && ACL_SERVER_IP_ADDR.equals(configMap.get("ACL_SERVER_IP_ADDR"))) {
						return AclLinkPairStatusType.GW_LINK_ID_IN_USE;
					}
					else if(configMap.containsKey("GW_SUBAPPL_ID") && GW_SUBAPPL_ID.equals(configMap.get("GW_SUBAPPL_ID"))
							&& configMap.containsKey("ACL_SERVER_IP_ADDR") && ACL_SERVER_IP_ADDR.equals(configMap.get("ACL_SERVER_IP_ADDR"))) {
						return AclLinkPairStatusType.GW_SUBAPPL_ID_IN_USE;
					}
				}
			}
			return AclLinkPairStatusType.FREE;
		}
	
		public enum TcpPortStatusType {FREE, USED};
		/**
		 * The method checks if specified TCP_PORT is already used by any existing CA
		 * except CA and OSS4K application for which TCP port is supposed to be changed.
		 * The method assumes that in the moment when it is called TCP_PORT is set already 
		 * for the CA and OSS4K application under consideration, which means that TCP port range
		 * must be checked as well.
		 * @param String port - candidate for new TCP port
		 * @param String caName - name of the CA under consideration
		 * @param String appNumber - OSS4K application number which is planned to have the port changed
		 * Returns FREE if the TCP port is not used by any existing CA,
		 * 		   USED if it is used by any OSS4K application of one of CAs, except for [caName,appNumber]
		 */
		public TcpPortStatusType getTcpPortStatus(String port, String caName, String appNumber) throws IOException {
			// A non-numeric candidate port throws NumberFormatException. So does a non-numeric
			// stored TCP_PORT value.
			int portNumber = Integer.parseInt(port);
			GetCaListBean caListBean = new GetCaListBean();
			GetCaConfigBean configBean = new GetCaConfigBean();
			List<AdminMessagesC.CaEntry> caList = caListBean.getCAList();
							
			if(caList != null) {
				for(AdminMessagesC.CaEntry entry : caList) {
					CaConfigEntry configEntry = configBean.getCaConfig(entry.getName());
					HashMap<String, String> configMap = configEntry.getMap();
					// Checks TCP_PORT_0 through TCP_PORT_4 in every CA and skips only the one slot
					// named by caName and appNumber. For caName "A" and appNumber "2", A's
					// TCP_PORT_2 is ignored, but A's TCP_PORT_1 still counts as USED. appNumber is
					// parsed only when caName matches the entry, so a bad appNumber fails only if
					// that CA is listed.
					for(int i=0; i<=CaUtil.maxAppNumbers; i++) {
						// skip current OSS4K application and next, if port is not defined
						if( ( !caName.equals(entry.getName()) || Integer.parseInt(appNumber) != i) &&
								configMap.containsKey("TCP_PORT_" + i) &&
								portNumber == Integer.parseInt(configMap.get("TCP_PORT_" + i)) ) {
							return TcpPortStatusType.USED;
						}
					}
				}
			}
			return TcpPortStatusType.FREE;
		}
}
