/*
 * Mutable holder for one application's settings on a CA: name, port, connected flag, id, allowed
 * IP and an external-DNIS value. Only the name is set by the constructor. appPort and extDNIS stay
 * 0 and the other fields stay null until their setters run.
 */
package src;

/**
 * Application configuration of a CA - entity class.
 */
public class AppConfig {
	
	private String appName;
	private int appPort;
	private Boolean connected;
	private String appId;
	private String allowedIP;
	private int extDNIS;

	public AppConfig(String appName) {
		this.appName = appName;
	}

	public String getAppName() {
		return appName;
	}
	public void setAppName(String appName) {
		this.appName = appName;
	}

	public int getAppPort() {
		return appPort;
	}
	public void setAppPort(int appPort) {
		this.appPort = appPort;
	}

	public Boolean getConnected() {
		return connected;
	}
	public void setConnected(Boolean connected) {
		this.connected = connected;
	}

	public String getAppId() {
		return appId;
	}
	public void setAppId(String appId) {
		this.appId = appId;
	}

	public int getExtDNIS() {
		return extDNIS;
	}
	public void setExtDNIS(int extDNIS) {
		this.extDNIS = extDNIS;
	}

	public String getAllowedIP() {
		return allowedIP;
	}
	public void setAllowedIP(String allowedIP) {
		this.allowedIP = allowedIP;
	}


}
