/*
 * Reports whether any process listing contains cica by reading the system's whole process list.
 */
package cgn.cbadmin.bean;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class CicaRunningBean {

	/**
	 * Read once at class load; Windows uses tasklist, others use ps.
	 */
	private static String os = System.getProperty("os.name").toLowerCase();

	public static boolean isCicaRunning() {

		String str = "";
		String command = "";
		String proc = "";

		if (os.indexOf("win") >= 0) {
			command = System.getenv("windir") + "\\system32\\" + "tasklist.exe";
		} else {
			command = "ps axco pid,command";
		}
		try {
			Process p = Runtime.getRuntime().exec(command);
			BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));

			while ((proc = input.readLine()) != null) {
				// Lines are joined without separators, so a match can span two lines.
				str += proc;
			}
			input.close();
			// the listing is read: this closes the process's other pipes
			p.destroy();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		// The match is case-insensitive and can fall anywhere, so names like "Cica" or "mycica"
		// also count.
		if (str.toLowerCase().contains("cica"))
			return true;
		else
			return false;
	}

}
