/*
 * Mutable entity describing one CA: its name, its AppConfig apps, port, running state, status, a
 * string map of raw configuration attributes, link, gateway ids and profile flags. The name-taking
 * constructor sets the map to empty, both gateway ids to 0 and both profile flags to false.
 * getExtFunctionality reads that map to turn each named switch into a Boolean. Because it reads
 * the map, a map must have been set by that constructor or by setMap before it is called.
 */
package src;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * CA Config info - entity class.
 */
public class CaConfig {
	
	private String caName;
	private ArrayList<AppConfig> caApps;
	private int caPort;
	private Boolean running;
	private String status;
	private HashMap<String, String> map;
	private String link;
	private int gwLink;
	private int gwSubApp;
	private Boolean profileActivated;
	private Boolean profileChanged;
	private String profileName;
	private Boolean offeredModeNeeded;
	
	// array containing extended functionality names
    public static final String[] extFunctionality = {
	"E164_NUMBER_FORMAT",
	"OFFERED_TO_BOTH_SIDE",
	"DIVERTED_TO_BOTH_SIDE",
	"ONS_MONITORING", 
	"MAP_REMOTE_FEATURE"};

	/**
	 * Leaves every field null or 0, including map and caApps.
	 */
	public CaConfig() {
	}
	
	public CaConfig(String caName) {
		this.caName = caName;
		this.gwLink = 0;
		this.gwSubApp = 0;
		this.map = new HashMap<String, String>();
		this.profileActivated = false;
		this.profileChanged = false;
	}

	public String getCaName() {
		return caName;
	}
	public void setCaName(String caName) {
		this.caName = caName;
	}

	public ArrayList<AppConfig> getCaApps() {
		return caApps;
	}
	public void setCaApps(ArrayList<AppConfig> caApps) {
		this.caApps = caApps;
	}

	public int getCaPort() {
		return caPort;
	}
	public void setCaPort(int caPort) {
		this.caPort = caPort;
	}

	public Boolean getRunning() {
		return running;
	}
	public void setRunning(Boolean running) {
		this.running = running;
	}

	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}

	public HashMap<String, String> getMap() {
		return map;
	}

	public void setMap(HashMap<String, String> map) {
		this.map = map;
	}

	public String getLink() {
		return link;
	}
	public void setLink(String link) {
		this.link = link;
	}
	
	public int getGwLink() {
		return gwLink;
	}

	public void setGwLink(int gwLink) {
		this.gwLink = gwLink;
	}

	public int getGwSubApp() {
		return gwSubApp;
	}

	public void setGwSubApp(int gwSubApp) {
		this.gwSubApp = gwSubApp;
	}

	// Returns list of CA extended functionality switches
	public Map<String, Boolean> getExtFunctionality() {
	    // Every name in extFunctionality gets an entry. Only the exact string "1" gives true, so
	    // "0", "true", " 1" or a missing key all give false. Example: the map {ONS_MONITORING=1,
	    // E164_NUMBER_FORMAT=0} yields ONS_MONITORING true and the other four false.
	    Map<String, Boolean> result = new HashMap<String, Boolean>();
	    for(String name : extFunctionality) {
		if(map.get(name) != null && map.get(name).equals("1")) {
		    result.put(name, true);
		} else{
		    result.put(name, false);
		}
	    }
	    return result;
	}
	
	public Boolean getProfileActivated(){
	    return this.profileActivated;
	}
	
	public void setProfileActivated(Boolean profileActivated){
	    this.profileActivated = profileActivated;
	}
	
	public Boolean getProfileChanged(){
	    return this.profileChanged;
	}
	
	public void setProfileChanged(Boolean profileChanged){
	    this.profileChanged = profileChanged;
	}	
	
	public String getProfileName(){
	    return this.profileName;
	}
	
	public void setProfileName(String profileName){
	    this.profileName = profileName;
	}
	
	public Boolean getOfferedModeNeeded() {
	    return this.offeredModeNeeded;
	}
	
	public void setOfferedModeNeeded(Boolean offeredModeNeeded) {
	    this.offeredModeNeeded = offeredModeNeeded;
	}
}
