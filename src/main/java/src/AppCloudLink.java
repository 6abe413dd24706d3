/*
 * Builds a default database attribute map for a single application entry, with every key ending in
 * _1, when an instance is constructed. The TCP port is chosen at construction time. It collects
 * the port of every app of every CA from GetAllCaConfigBean and takes CaUtil's preferred port, or
 * the first higher port not in that list. If reading the configuration throws IOException, the
 * error is logged and the preferred port is used without a check.
 */
package src;

import cgn.cbadmin.bean.GetAllCaConfigBean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class AppCloudLink {

	private static final Logger logger = Logger.getLogger(AppCloudLink.class);
	private Map<String, String> appDBMap;
	private final String CloudLinkAppName = "CloudLink_CSTAProxy";
	
	public AppCloudLink() {
	    appDBMap = new HashMap<String, String>();
	    appDBMap.put("APP_NAME_1", CloudLinkAppName);
	    appDBMap.put("GLOBAL_TRIGGER_1", "0");
	    appDBMap.put("PRIV_DATA_VERSION_1", "410");
	    appDBMap.put("REVERSE_FILTER_1", "0");
	    appDBMap.put("TCP_PORT_1", getAvailableCloudLinkPort());
	    appDBMap.put("TCP_PORT_TYPE_1", "2");
	    appDBMap.put("USE_EXTERNAL_DNIS_1", "0");
	}
	
	public Map<String, String> getAppDBMap() {
		return appDBMap;
	}
	
	private String getAvailableCloudLinkPort() {
		GetAllCaConfigBean caConfigBean = new GetAllCaConfigBean();
		List<Integer> usedPorts = new ArrayList<Integer>();
		String cld_port = String.valueOf(CaUtil.CLOUDLINK_preferredPortNumber);
		
		try {
			ArrayList<CaConfig> caConfigList = caConfigBean.getAllCaConfig();
			for(CaConfig config : caConfigList) {
				for(AppConfig app : config.getCaApps()) {
					usedPorts.add(app.getAppPort());
				}
			}
		} catch (IOException ex) {
			logger.error("Failed to retrieve complete connectivity adapter configuration",ex);
		}
				
		//try to locate first available port
		if(!usedPorts.isEmpty() && usedPorts.contains(CaUtil.CLOUDLINK_preferredPortNumber)) {
			Boolean nextPortFound = false;
			int nextPort = CaUtil.CLOUDLINK_preferredPortNumber + 1;
			
			while(!nextPortFound) {
				if(usedPorts.contains(nextPort)){
					nextPort++;
				}
				else {
					cld_port = String.valueOf(nextPort);
					nextPortFound = true;
				}
			}
		}
		return cld_port;
	}
}
