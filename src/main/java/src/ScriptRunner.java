/*
 * Runs an external command and captures its exit code, standard error and standard output. runMe
 * starts the process and reads both streams on two StreamGobbler threads, so neither pipe fills up
 * and blocks the process. It then waits for exit, joins both readers and stores their text in
 * errorMsg and outputMsg for the getters. Any failure, including a null stream, is wrapped in
 * ScriptRunnerException.
 */
package src;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ScriptRunner {

	private String errorMsg = "";
	private String outputMsg = "";
	
	public String getErrorMsg() {
		return errorMsg;
	}

	public String getOutputMsg() {
		return outputMsg;
	}

	static public class ScriptRunnerException extends Exception {
		private static final long serialVersionUID = -1256739765718538196L;

		public ScriptRunnerException(){
			super();
		}
		
		public ScriptRunnerException(String message, Throwable cause) {
			super(message, cause);
		}

		public ScriptRunnerException(String message) {
			super(message);
		}

		public ScriptRunnerException(Throwable cause) {
			super(cause);
		}
	}

	public int runMe(String command) throws ScriptRunnerException {

		int retVal = 0;
		Runtime rt = Runtime.getRuntime();

		try {
			// exec(String) splits the command on whitespace without a shell, so quotes and pipes
			// are not interpreted.
			Process shell = rt.exec(command);
			if(shell.getErrorStream() == null || shell.getInputStream() == null) {
				throw new ScriptRunnerException("Null streams !");
			}
			
			StreamGobbler errorGobbler  = new StreamGobbler(shell.getErrorStream(), "ERROR");            
			StreamGobbler outputGobbler = new StreamGobbler(shell.getInputStream(), "OUTPUT");

			errorGobbler.start();
			outputGobbler.start();

			retVal = shell.waitFor();
			// Joining after waitFor makes sure both readers have finished before their result is
			// read.
			errorGobbler.join();
			outputGobbler.join();
			// the process has ended: this only closes its pipes
			shell.destroy();
			
			errorMsg = errorGobbler.result;
			outputMsg = outputGobbler.result;
			
		} catch (Exception e) {
			throw new ScriptRunnerException("Failed to execute command.", e);
		}

		return retVal;
	}

	class StreamGobbler extends Thread {
		InputStream is;
		String type;
		public volatile String result = "";

		public StreamGobbler(InputStream is, String type) {
			this.is = is;
			this.type = type;
		}

		@Override
		public void run() {
			try {
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(isr);
				
				String line = br.readLine();
				
				while (line != null){
					// Line breaks are dropped, so output lines "a" and "b" give "ab".
					result += line;
					line = br.readLine();
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		
	}
}
