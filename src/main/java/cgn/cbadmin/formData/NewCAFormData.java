/*
 * Holds lists of names, links, ports and tables plus two profile maps, with plain getters and
 * setters that do no checks.
 */
package cgn.cbadmin.formData;

import java.util.List;
import java.util.Map;

public class NewCAFormData {
	List<String> caNames;
	List<String> pbxLinks;
	List<String> pbxSubApps;
	List<String> appNames;
	/**
	 * Ports are kept as strings, so any numeric format checking has to happen wherever these
	 * values are produced or read.
	 */
	List<String> appPorts;
	List<String> profileTables;
	
	Map<String,String> profileMap;
	/**
	 * Unlike profileMap, values here are Integer, so a lookup of an absent key gives null, and
	 * unboxing that null to int throws.
	 */
	Map<String,Integer> profileOfferedModeMap;
	
	
	/**
	 * There is no constructor or field initializer, so every getter returns null until its setter
	 * runs; setters store the caller's list or map reference, so later changes by the caller show
	 * through.
	 */
	public List<String> getCaNames() {
		return caNames;
	}
	public void setCaNames(List<String> caNames) {
		this.caNames = caNames;
	}
	public List<String> getPbxLinks() {
		return pbxLinks;
	}
	public void setPbxLinks(List<String> pbxLinks) {
		this.pbxLinks = pbxLinks;
	}
	public List<String> getPbxSubApps() {
		return pbxSubApps;
	}
	public void setPbxSubApps(List<String> pbxSubApps) {
		this.pbxSubApps = pbxSubApps;
	}
	public List<String> getAppNames() {
		return appNames;
	}
	public void setAppNames(List<String> appNames) {
		this.appNames = appNames;
	}
	public List<String> getAppPorts() {
		return appPorts;
	}
	public void setAppPorts(List<String> appPorts) {
		this.appPorts = appPorts;
	}
	public Map<String, String> getProfileMap() {
		return profileMap;
	}
	public void setProfileMap(Map<String, String> profileMap) {
		this.profileMap = profileMap;
	}
	public Map<String,Integer> getProfileOfferedModeMap() {
		return profileOfferedModeMap;
	}
	public void setProfileOfferedModeMap(Map<String, Integer> profileOfferedModeMap) {
		this.profileOfferedModeMap = profileOfferedModeMap;
	}
	public List<String> getProfileTables() {
		return profileTables;
	}
	public void setProfileTables(List<String> profileTables) {
		this.profileTables = profileTables;
	}	
}
