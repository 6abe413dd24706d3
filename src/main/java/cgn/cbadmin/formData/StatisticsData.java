package cgn.cbadmin.formData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatisticsData {
	/** Name of component. */
	String caName;
	int cbDriverPort;
	String statistics_from;
	String statistics_to;

	/**
	 * Contains data of link statuses. Key is "LINK1" or "LINK2" and value is the
	 * string representation of status value.
	 */
	Map<String, String> link_status = new HashMap<String, String>();

	/**
	 * Contains statistics data for received messages. Key and value are defined by
	 * message structure for statisticsResponse->caStatistics16->ca_pbxMessagesList
	 */
	Map<String, String> ca_PBX_comm_received = new HashMap<String, String>();

	/**
	 * Contains statistics data for sent messages. Key and value are defined by
	 * message structure for statisticsResponse->caStatistics16->ca_pbxSentMessageList
	 */
	Map<String, String> ca_PBX_comm_sent = new HashMap<String, String>();

	/**
	 * Contains OSI TCP statistics data for received messages. Key and value are
	 * defined by message structure for statisticsResponse.caStatistics16.osi_tcpMessageList.osi_tcpMessage
	 */
	Map<String, Integer> osi_tcp_received = new HashMap<String, Integer>();

	/**
	 * Contains OSI TCP statistics data for sent messages. Key and value are defined
	 * by message structure for statisticsResponse.caStatistics16.osi_tcpSentMessageList.osi_tcpSentMessage
	 */
	Map<String, Integer> osi_tcp_sent = new HashMap<String, Integer>();

	/**
	 * Contains DB statistics data. Key and value are defined by message structure
	 * for statisticsResponse.caStatistics16.db_statList.db
	 */
	Map<String, Integer> db_stat = new HashMap<String, Integer>();

	/**
	 * Contains ROSE statistics data. Key and value are defined by message structure
	 * for statisticsResponse.caStatistics16.rose_statList.rose_service
	 */
	Map<String, Integer> rose_stat = new HashMap<String, Integer>();

	List<AppStatData> appStatData = new ArrayList<AppStatData>();

	public String getCaName() {
		return caName;
	}

	public void setCaName(String caName) {
		this.caName = caName;
	}

	public int getCbDriverPort() {
		return cbDriverPort;
	}

	public void setCbDriverPort(int cbDriverPort) {
		this.cbDriverPort = cbDriverPort;
	}

	public Map<String, String> getLink_status() {
		return link_status;
	}

	public void setLink_status(Map<String, String> link_status) {
		this.link_status = link_status;
	}

	public Map<String, String> getCa_PBX_comm_received() {
		return ca_PBX_comm_received;
	}

	public void setCa_PBX_comm_received(Map<String, String> ca_PBX_comm_received) {
		this.ca_PBX_comm_received = ca_PBX_comm_received;
	}

	public Map<String, String> getCa_PBX_comm_sent() {
		return ca_PBX_comm_sent;
	}

	public void setCa_PBX_comm_sent(Map<String, String> ca_PBX_comm_sent) {
		this.ca_PBX_comm_sent = ca_PBX_comm_sent;
	}

	public Map<String, Integer> getOsi_tcp_received() {
		return osi_tcp_received;
	}

	public void setOsi_tcp_received(Map<String, Integer> osi_tcp_received) {
		this.osi_tcp_received = osi_tcp_received;
	}

	public Map<String, Integer> getOsi_tcp_sent() {
		return osi_tcp_sent;
	}

	public void setOsi_tcp_sent(Map<String, Integer> osi_tcp_sent) {
		this.osi_tcp_sent = osi_tcp_sent;
	}

	public Map<String, Integer> getDb_stat() {
		return db_stat;
	}

	public void setDb_stat(Map<String, Integer> db_stat) {
		this.db_stat = db_stat;
	}

	public Map<String, Integer> getRose_stat() {
		return rose_stat;
	}

	public void setRose_stat(Map<String, Integer> rose_stat) {
		this.rose_stat = rose_stat;
	}

	public List<AppStatData> getAppStatData() {
		return appStatData;
	}

	public void setAppStatData(List<AppStatData> appStatData) {
		this.appStatData = appStatData;
	}

	public String getStatistics_from() {
		return statistics_from;
	}

	public void setStatistics_from(String statistics_from) {
		this.statistics_from = statistics_from;
	}

	public String getStatistics_to() {
		return statistics_to;
	}

	public void setStatistics_to(String statistics_to) {
		this.statistics_to = statistics_to;
	}
}
