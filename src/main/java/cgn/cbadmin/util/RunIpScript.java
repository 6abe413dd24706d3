/*
 * Runs bin/trusted_ips.sh from the home directory through sudo, and only logs the outcome. Nothing
 * is returned or thrown to the caller.
 */
package cgn.cbadmin.util;

import org.apache.log4j.Logger;

import src.CaUtil;
import src.ScriptRunner;

/**
 * Re-applies the trusted addresses of the configuration database on the host.
 */
public class RunIpScript {

	private static final Logger logger = Logger.getLogger(RunIpScript.class);

	public static void Rip() {
		String command = "sudo " + CaUtil.HOMEDIRECTORY + "bin/trusted_ips.sh";
		try {
			// A non-zero exit code is only logged at debug level, not treated as an error.
			int rc = new ScriptRunner().runMe(command);
			logger.debug("Rip(): " + command + " RC:" + rc);
		} catch (ScriptRunner.ScriptRunnerException e) {
			logger.error("Rip(): " + command + " failed", e);
		}
	}
}
