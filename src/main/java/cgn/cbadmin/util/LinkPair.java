package cgn.cbadmin.util;

import cgn.cbadmin.exception.ScriptRunException;

import src.CaUtil;
import src.ScriptRunner;

/**
 * A PBX link and sub-application pair, whose offered mode is read and set by the host script
 * bin/offered_mode.sh.
 */
public class LinkPair {

	private final int link;
	private final int subApp;

	public LinkPair(int link, int subApp) {
		this.link = link;
		this.subApp = subApp;
	}

	public static String getName(int link, int subApp) {
		return link + "/" + subApp;
	}

	public String getName() {
		return getName(link, subApp);
	}

	public State getOfferedMode() throws ScriptRunException {
		return State.valueOf(run("get"));
	}

	public void setOfferedMode(State state) throws ScriptRunException {
		run("set " + state);
	}

	/**
	 * Runs the script with the given action for this pair and returns what it printed.
	 */
	private String run(String action) throws ScriptRunException {
		String command = "sudo " + CaUtil.HOMEDIRECTORY + "bin/offered_mode.sh " + link + " " + subApp + " " + action;
		ScriptRunner runner = new ScriptRunner();
		try {
			if (runner.runMe(command) != 0) {
				throw new ScriptRunException("Offered mode script failed: " + runner.getErrorMsg());
			}
		} catch (ScriptRunner.ScriptRunnerException e) {
			throw new ScriptRunException(e);
		}
		return runner.getOutputMsg().trim();
	}
}
