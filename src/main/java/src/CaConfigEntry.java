/*
 * Holds one CA's configuration as two string maps, plus a driver status and a link. Config
 * attributes are added with putConfigAttr and apps with putApp; both maps start empty, and putting
 * an existing key again overwrites its value. getUcFunctionality reports each named switch in the
 * attribute map as on or off. getKeysSortedByAppName orders the app keys by their values.
 */
package src;

import AdminMessages.AdminMessagesC;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * CA Config info - entity class.
 */
public class CaConfigEntry {
	
	private String caName;
	private AdminMessagesC.CBDriverStatus status;
	private HashMap<String, String> map;
	private HashMap<String, String> apps;
	private String link;
	
	// array containing exposed UC connector extended functionality names
	public static final String[] ucFunctionality = {
	    "E164_NUMBER_FORMAT",
	    "OFFERED_TO_BOTH_SIDE",
	    "DIVERTED_TO_BOTH_SIDE",
	    "ONS_MONITORING",
	    "MAP_REMOTE_FEATURE"
	    };

	public CaConfigEntry(String caName) {
		this.caName = caName;
		this.map = new HashMap<String, String>();
		this.apps = new HashMap<String, String>();
	}

	public String getCaName() {
		return caName;
	}
	
	public void setStatus(AdminMessagesC.CBDriverStatus s) {
		status = s;
	}
	
	public AdminMessagesC.CBDriverStatus getStatus() {
		return status;
	}
	
	public void putConfigAttr(String key, String value) {
		map.put(key, value);
	}
	
	public void putApp(String key, String value) {
		apps.put(key, value);
	}
	
	public HashMap<String, String> getMap() {
		return map;
	}

	public HashMap<String, String> getApps() {
		return apps;
	}

	// Returns list of CA extended functionality switches
	public Map<String, Boolean> getUcFunctionality() {
	    // Each of the five names gets an entry; only the exact value "1" counts as true, and a
	    // missing or different value gives false.
	    Map<String, Boolean> result = new HashMap<String, Boolean>();
	    for(String name : ucFunctionality) {
		if(map.get(name) != null && map.get(name).equals("1")) {
		    result.put(name, true);
		} else{
		    result.put(name, false);
		}
	    }
	    return result;
	}
	
	public String getLink() {
		return link;
	}
	public void setLink(String link) {
		this.link = link;
	}

	public List<String> getKeysSortedByAppName() {
		// Keys are sorted by their app-name values, ignoring case, so every value must be
		// non-null. Collections.sort is stable, so names that differ only in case keep HashMap
		// iteration order. Example: {1=beta, 2=Alpha} gives [2, 1].
		List<String> keys = new ArrayList<String>(apps.keySet());
		Collections.sort(keys, new Comparator<String>() {
			@Override
			public int compare(final String str1, final String str2) {
				return (apps.get(str1)).toLowerCase().compareTo(apps.get(str2).toLowerCase());
			}
		});
		return keys;
	}
}
