package cgn.cbadmin.formData;

import java.util.HashMap;
import java.util.Map;

public class AppStatData {
	
	String appName;
	
	/**
	 * Contains main statistics data. Key is name of variable and "value/value_h"
	 * for given val
	 */
	Map<String,String> mainData;
		
	/**
	 * Contains statistics data for received messages. Key and value are defined
	 * by message structure for statisticsResponse->pbxStatistics->pbxMessagesList
	 */
	Map<String,String> receivedData;
	
	/**
	 * Contains statistics data for sent messages. Key and value are defined
	 * by message structure for statisticsResponse->pbxStatistics->pbxSentMessagesList
	 */
	Map<String,String> sentData;
	
	public AppStatData(String appName){
		this.appName=appName;
		mainData= new HashMap<String, String>();
		receivedData= new HashMap<String, String>();
		sentData= new HashMap<String, String>();
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public Map<String, String> getMainData() {
		return mainData;
	}

	public void setMainData(Map<String, String> mainData) {
		this.mainData = mainData;
	}

	public Map<String, String> getReceivedData() {
		return receivedData;
	}

	public void setReceivedData(Map<String, String> receivedData) {
		this.receivedData = receivedData;
	}

	public Map<String, String> getSentData() {
		return sentData;
	}

	public void setSentData(Map<String, String> sentData) {
		this.sentData = sentData;
	}
}
