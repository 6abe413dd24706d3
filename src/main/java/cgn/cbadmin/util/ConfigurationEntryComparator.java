/*
 * Comparison is String.compareTo on the names, so it is case-sensitive, and a null name throws a
 * NullPointerException.
 */
package cgn.cbadmin.util;

import cgn.config.message.ConfigMsg.ConfigurationEntry;

import java.util.Comparator;

/**
 * Orders configuration entries by name.
 */
public class ConfigurationEntryComparator implements Comparator<ConfigurationEntry> {

	@Override
	public int compare(ConfigurationEntry e1, ConfigurationEntry e2) {
		return e1.getName().compareTo(e2.getName());
	}
}
