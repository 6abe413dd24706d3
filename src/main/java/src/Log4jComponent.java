/*
 * Mutable holder that pairs a Component with its logging settings: level, backup count, and a
 * maximum file size whose unit is kept as a separate string. Only the component is set by the
 * constructor. The level and unit stay null and both counts stay 0 until set.
 */
package src;

import cgn.csta.configdbclient.entity.Component;

public class Log4jComponent {
	
	Component component;
	String logLevel;
	int maxBackupIndex;
	int maxFileSize;
	String maxFileUnit;
	
	public Log4jComponent(Component component) {
		this.component = component;
	}

	public Component getComponent() {
		return component;
	}
	public void setComponent(Component component) {
		this.component = component;
	}

	public String getLogLevel() {
		return logLevel;
	}
	public void setLogLevel(String logLevel) {
		this.logLevel = logLevel;
	}
	public int getMaxBackupIndex() {
		return maxBackupIndex;
	}
	public void setMaxBackupIndex(int maxBackupIndex) {
		this.maxBackupIndex = maxBackupIndex;
	}
	public int getMaxFileSize() {
		return maxFileSize;
	}
	public void setMaxFileSize(int maxFileSize) {
		this.maxFileSize = maxFileSize;
	}
	public String getMaxFileUnit() {
		return maxFileUnit;
	}
	public void setMaxFileUnit(String maxFileUnit) {
		this.maxFileUnit = maxFileUnit;
	}
}
