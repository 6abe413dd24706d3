package cgn.cbadmin.bean;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import src.CaConfig;
import src.CaUtil;

/**
 * Static helpers that run host commands through Runtime.exec and interpret their output or exit
 * status. Only the memory, CICA and IP/date checks have Windows branches. The other methods assume
 * /bin/sh and sudo.
 */
public class CommandRunnerBean {
	/**
	 * Read once at class load. Every Windows branch tests for the substring "win" in it.
	 */
	private static String os = System.getProperty("os.name").toLowerCase();
	/**
	 * 153600 KB = 150 × 1024 KB.
	 */
	private static long minimumMemLimit = 153600;	// in KB ~ 0.15 GB
	/**
	 * 1536000 KB = 1500 × 1024 KB, about 1.46 GiB.
	 */
	private static long minimum16CbdriverLimit = 1536000;	// in KB ~ 1.5 GB
	private static final Logger logger = Logger.getLogger(CommandRunnerBean.class);
    
    /**
     * Wraps a value in single quotes so that the shell passes it as one literal argument.
     */
    private static String shellQuote(String value){
    	// Each ' becomes '\'' (close quote, escaped quote, reopen). For example, O'Neil becomes
    	// 'O'\''Neil'. A null value becomes 'null'.
    	return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }
    
    /**
     * Executes a command and returns its output. 
     * Only the STDOUT stream is read, its lines are joined without separators. 
     * Function executes a single command per time.
     * 
     * @param[in]	command[]	Commands to be executed, consist of executing binary and its parameters separated by space within array cells
     * 
     * @return	Output of the command (or empty string if unsuccessful)
     */
    private static String runCommand(String command[]){  
    	String command_exec = "", line = "";
    	Process proc;
    	
    	try {
    		if(os.indexOf( "win" ) >= 0) {
        		// On Windows only command[0] runs, and exec splits it on whitespace. The Windows
        		// branches of the callers build one-element arrays for this.
        		proc = Runtime.getRuntime().exec(command[0]);
        	} else {
        		proc = Runtime.getRuntime().exec(command);
        	}
    		// The method returns once stdout reaches EOF and does not wait for exit or read
    		// stderr. An IOException yields "", which callers treat as failure.
    		BufferedReader input = new BufferedReader(new InputStreamReader(proc.getInputStream()));
    		while ((line=input.readLine()) != null) {
    			command_exec += line;
    		}
    		input.close();
    	} catch (IOException e) {
    		e.printStackTrace();
    		return "";
    	}
    	return command_exec;
    }
    
    /**
     * Executes a one-liner command and returns its exit status.
     * If multiple commands are assigned via concatenation operators (concatenated via &&, ||, or chains of pipes),
     * exit status of the last command in the group is returned.
     * 
     * @param[in]	command			Command (or multiple commands connected via &&, ||,...) to be executed
     * 
     * @return	Exit status of command (or -1 if unsuccessful)
     */
    private static int runOneLineCommand(String command){  
    	String command_exec = "", line = "";
    	Process proc;
    	int exitStatus;
    	
    	exitStatus = -1;
    	try {
    		// The string is split on whitespace with no shell, so "sudo" and the script
    		// path become separate arguments and quotes are not interpreted.
    		proc = new ProcessBuilder(command.trim().split("\\s+")).redirectErrorStream(true).start();
    		// Stdout, with stderr merged into it, is drained to EOF before waitFor, so a child that
    		// prints a lot cannot block on a full pipe while this thread waits for it to exit.
    		BufferedReader input = new BufferedReader(new InputStreamReader(proc.getInputStream()));
    		while ((line=input.readLine()) != null) {
    			command_exec += line;
    		}
    		input.close();
    		try {
				proc.waitFor();
				exitStatus = proc.exitValue();
			} catch (InterruptedException ie) {
				logger.error("runOneLineCommand(): Execution of command: " + command + " was interrupted by another thread. See ", ie);
			}
    	} catch (IOException e) {
    		logger.error("runOneLineCommand(): Exception occurred while executing command: " + command + " : ", e);
    	}
    	// -1 means exec failed or the wait was interrupted. Callers comparing against 0 or 1
    	// therefore read it as failure.
    	return exitStatus;
    }
    
    /**
     * Executes a one-liner command with assigned system environment and returns its exit status.
     * If multiple commands are assigned via concatenation operators (concatenated via &&, ||, or chains of pipes),
     * exit status of the last command in the group is returned.
     * 
     * @param[in]	command			Command (or multiple commands connected via &&, ||,...) to be executed
     * @param[in]	system_env		System environment to be assigned to command
     * 
     * @return	Exit status of command (or -1 if unsuccessful)
     */
    private static int runOneLineCommand(String command[], String system_env[]){  
    	String command_exec = "", line = "";
    	Process proc;
    	int exitStatus;
    	
    	exitStatus = -1;
    	try {
    		proc = Runtime.getRuntime().exec(command, system_env);
    		BufferedReader input = new BufferedReader(new InputStreamReader(proc.getInputStream()));
    		while ((line=input.readLine()) != null) {
    			command_exec += line;
    		}
    		input.close();
    		try {
				proc.waitFor();
				exitStatus = proc.exitValue();
			} catch (InterruptedException ie) {
				logger.error("runOneLineCommand(): Execution of command: " + command + " was interrupted by another thread. See ", ie);
			}
    	} catch (IOException e) {
    		logger.error("runOneLineCommand(): Exception occurred while executing command: " + command + " : ", e);
    	}
    	return exitStatus;
    }
    
    /**
     * Checks free memory of the host and compares it with a predefined minimum limit.
     *  
     * @return	True if there is enough memory, False if there is not 
     */
	public static boolean isMemoryEnough(){
		long mem_size;
		String mem_data = "", command[];
		if(os.indexOf( "win" ) >= 0) {
			command = new String[1];
			command[0] = ("wmic OS get FreePhysicalMemory /Value");
		} else {
			command = new String[3];
			command[0] = ("/bin/sh");
			command[1] = ("-c");
			command[2] = ("free | awk '/^Mem:/{print $4}'");
		}
		mem_data = runCommand(command);
		if(mem_data == ""){
			return false;
		}
		// wmic prints "FreePhysicalMemory=<KB>", so only the text after '=' is kept. free prints
		// the bare number in KB. Long.parseLong throws NumberFormatException on anything
		// non-numeric.
		if(mem_data.contains("=")){
			mem_data=mem_data.substring(mem_data.indexOf("=")+1);
		}
		mem_size = Long.parseLong(mem_data, 10);
		if(mem_size < minimumMemLimit){
			return false;
		}
		return true;
	}
	
	/**
     * Checks total memory of the host and returns how many instances of Connector should be allowed based on the values:
     * 
     * @return	(int) 16 if there is 1.5+ GB of total memory, 8 otherwise 
     */
	public static int allowedCbdriverNum(){
		long mem_size;
		String mem_data = "", command[];
		boolean is_win = false;
		if(os.indexOf( "win" ) >= 0) {
			command = new String[1];
			command[0] = ("wmic ComputerSystem get TotalPhysicalMemory /Value");
			is_win = true;
		} else {
			command = new String[3];
			command[0] = ("/bin/sh");
			command[1] = ("-c");
			command[2] = ("grep MemTotal /proc/meminfo | awk '{print $2}'");
		}
		mem_data = runCommand(command);
		if(mem_data == ""){
			return 8;
		}
		if(mem_data.contains("=")){
			mem_data=mem_data.substring(mem_data.indexOf("=")+1);
		}
		mem_size = Long.parseLong(mem_data, 10);
		// Windows TotalPhysicalMemory is in bytes, while MemTotal is in kB. For example,
		// 2147483648 bytes / 1024 = 2097152 KB, which is at least 1536000, so the result is 16.
		if(is_win) {
			mem_size /= 1024;
		}
		if(mem_size < minimum16CbdriverLimit){
			return 8;
		}
		return 16;
	}
    
	/**
     * Checks for any running instances of CICA.
     * 
     * @return	True if any instances of CICA are running, False otherwise 
     */
	public static boolean isCicaRunning(){
		String process_data = "", command[];
		
		if(os.indexOf( "win" ) >= 0) {
			command = new String[1];
			command[0] = System.getenv("windir") + "\\system32\\" + "tasklist.exe";
		} else {
			command = new String[3];
			command[0] = ("/bin/sh");
			command[1] = ("-c");
			command[2] = ("ps axco pid,command");
		}
		process_data = runCommand(command);
		
		// This is a case-insensitive substring test over all process names joined together, so any
		// name containing "cica" counts.
		if(process_data.toLowerCase().contains("cica")){
			return true;
		} else {
			return false;
		}
	}
	
	/**
     * Checks if instance of specific CA is running at the time of function call.
     * 
     * @param[in]	ca_name		Unique name of instance of Connector
     * 
     * @return	True if instance of CA is running, False otherwise 
     */
	public static boolean isCARunning(String ca_name){
		String process_data = "", command[];
		
		command = new String[3];
		command[0] = ("/bin/sh");
		command[1] = ("-c");
		// grep -w matches ca_name as a whole word anywhere on a command line, and grep -v grep
		// drops the grep process itself. The method reports running if any digit (a PID) is
		// printed.
		command[2] = "ps -eo pid,command | grep -w " + shellQuote(ca_name) + " | grep -v grep | awk '{print $1}'";

		process_data = runCommand(command);
		if(process_data.matches(".*\\d+.*")){
			return true;
		}
		return false;
	}
	
	public static ArrayList<CaConfig> getAllRunningCA(){
		
		String process="";
		ArrayList<CaConfig> caList = new ArrayList<CaConfig>();
		String[] command = new String[3];
		command[0] = ("/bin/sh");
		command[1] = ("-c");
		
		
		// Only processes started with exactly this relative path are listed.
		command[2] = "ps -eo pid,command | grep -w './/distribution/exe/cbdriver4000' | grep -v grep";

		process = runCommand(command);
		logger.debug(process);
		if(!process.isEmpty())
		{
			// The lines are joined without separators, so tokens are scanned across all matching
			// processes. A CaConfig is added each time an adminport= token is seen, carrying the
			// most recent pbx= name, so pbx= must come before adminport= on each command line.
			String[] params= process.split("\\s+");
			boolean newPbx=false;
			CaConfig ca= new CaConfig();
			
			for(String s:params)
			{
				newPbx=false;
				if(s.contains("pbx="))
				{
					// split("=")[1] takes only the text between the first and second '='. A bare
					// "pbx=" has no second element and throws ArrayIndexOutOfBoundsException.
					ca.setCaName(s.split("=")[1]);
				}
				if(s.contains("adminport="))
				{
					ca.setCaPort(Integer.parseInt(s.split("=")[1]));
					caList.add(ca);
					newPbx=true;
				}
				if(newPbx==true)
				{
					ca= new CaConfig();
				}
			}
		}
		return caList;
	}
	
	/**
     * Returns system IP address and date in support log name suffix format.
     * 
     * @return	String with LAN IP address of the host and current date in format: "-ipaddress-yyyy.mm.dd-HHMMSS" 
     */
	public static String getSystemIPDate(){
		String str_IP = "";
		String str_date = "";
		
		if(os.indexOf( "win" ) >= 0) {
			return "";	// not implemented for Windows yet
		}
		
		String commandIP[] = new String[3];
		commandIP[0] = ("/bin/sh");
		commandIP[1] = ("-c");
		commandIP[2] = ("hostname -i");
		String commandDate[] = new String[3];
		commandDate[0] = ("/bin/sh");
		commandDate[1] = ("-c");
		commandDate[2] = ("date +'%Y.%m.%d-%H%M%S'");
		
		// The result is "" on Windows or if either command prints nothing. Otherwise it has the
		// form "-<ip>-yyyy.mm.dd-HHMMSS".
		str_IP = runCommand(commandIP);
		str_date = runCommand(commandDate);
		
		if(str_IP.equals("") || str_date.equals("")){
			return "";
		}
		return ("-" + str_IP + "-" + str_date);
		
	}
	
	/**
     * Checks the exit status (0 for SUCCESS) of script blfd.sh, which checks if BLF process is running on system.
     * 
     * @return	True if BLF process is running, False otherwise 
     */
	public static boolean isBLFRunning(boolean do_double_check){
		String command;
		boolean refresh = false;
		int exit_status, test = 0;
		
		command = "/opt/siemens/CSTA/bin/blfd.sh status";
		exit_status = runOneLineCommand(command);
		
		logger.debug("isBLFRunning():\t [" + (++test) + "] Executing: " + command);
		logger.debug("isBLFRunning():\t [" + test + "] Exit status: " + exit_status);
		
		// optional second check after a short pause
		refresh = do_double_check;
		// refresh is flipped on the first pass, so the body runs at most once. The result reflects
		// only the last check, taken after the pause even if the sleep is interrupted.
		while(refresh){
			refresh = !refresh;
			
			try {
			    Thread.sleep(2000L);
			} catch (InterruptedException ie) {
			}
			
			exit_status = runOneLineCommand(command);
			
			logger.debug("isBLFRunning():\t [" + (++test) + "] Executing: " + command);
			logger.debug("isBLFRunning():\t [" + test + "] Exit status: " + exit_status);
		}
		
		return exit_status == 0;
	}
	
	/**
     * Executes script which tries to remove all BLF logs.
     * 
     * @return	True if logs were successfully cleared, False if any of them remains 
     */
	public static boolean clearBLFLogs(){
		String log_loc = "/opt/blf/Log/", log_format = "blf_log*";
		String command[] = new String[3];
		int ret_val = 0;
		String return_1_str = "", return_2_str = "";
		
		// check how many log files are present
		command[0] = ("/bin/sh");
		command[1] = ("-c");
		// runCommand joins the lines, so the single line from wc -l is the count as a string.
		command[2] = ("ls -1 " + log_loc + " | wc -l");
		
		logger.debug("clearBLFLogs(): will execute : " + command[0] + " " + command[1] + " " + command[2] );
		return_1_str = CommandRunnerBean.runCommand(command);
		logger.debug("clearBLFLogs(): result count: " + return_1_str);
		
		if(return_1_str.equals("0")){
			return true;	// no files to delete
		}
		
		// call removeBLFlogs.sh and delete remaining blf log files
		command[0] = CaUtil.HOMEDIRECTORY + "bin/removeBLFlogs.sh";
		ret_val = CommandRunnerBean.runOneLineCommand("sudo " + command[0]);
		logger.debug("clearBLFLogs(): removeBLFlogs.sh RC:" + ret_val);
		// A non-zero or -1 status returns false without recounting.
		if(ret_val != 0){
			return false;	// some files were not successfully deleted while executing the script
		}
		
		// check how many log files remains unremoved
		command[0] = ("/bin/sh");
		command[1] = ("-c");
		command[2] = ("ls -1 " + log_loc + " | wc -l");
		
		logger.debug("clearBLFLogs(): will execute : " + command[0] + " " + command[1] + " " + command[2] );
		return_2_str = CommandRunnerBean.runCommand(command);
		logger.info("clearBLFLogs(): result count : " + return_2_str);
		
		if(return_2_str.equals("0")){
			return true;	// no files remain
		}
		
		// A partial removal still counts as success. For example, 5 files before and 3 after
		// returns true. parseInt throws if either count is not a plain number.
		if(Integer.parseInt(return_2_str) < Integer.parseInt(return_1_str)){
			return true;	// even if all deletion trials failed, but at least some file(s) were removed
		}
		
		return false;	// no file was removed
	}
	
	/**
     * Synchronize data for BLF from existing persport.txt database into BLF model DB and BLF device DB.
     * 
     * @return	True if synchronization OK, False if it encountered some error
     */
	public static boolean syncBLF(){
		BLFConfigBean blf_conf = new BLFConfigBean();
		
		
		String current_path = "/opt/blf/";
		String assistant_IP = "192.0.2.5";
		String assistant_user = blf_conf.getBLFConfig().getSyncUsername();
		String assistant_pswd = blf_conf.getBLFConfig().getSyncPassword();
		String db_file_name = "persport.txt";
		
		// api2hipath
		String command = current_path + "api2hipath -s displayname,isdn_cc,isdn_ac,isdn_lc,vnac,extension " +
				"-o PERSPORT -h " + assistant_IP + " -l " + shellQuote(assistant_user) + " -p " + shellQuote(assistant_pswd) + " " +
				"-w \"exact_dev_typ!='C61' and exact_dev_typ!='C63' and exact_dev_typ!='229' and exact_dev_typ!='972'\" " +
				current_path + db_file_name + " " + "2>&1";

		
		String command_test[] = new String[3], env_var[];
		command_test[0] = ("/bin/sh");
		command_test[1] = ("-c");
		command_test[2] = command;
		
		// Runtime.exec with an environment array replaces the child's whole environment, so the
		// current environment is copied first and only LD_LIBRARY_PATH is overridden, not appended
		// to.
		Map<String, String> environment = new HashMap<String, String>(System.getenv());
		environment.put("LD_LIBRARY_PATH","/opt/blf/");		
		env_var = new String[environment.size()];
		int i = 0;
		for (Map.Entry<String,String> entry : environment.entrySet()){
			env_var[i++] = entry.getKey() + "=" + entry.getValue();
		}

		// the password is masked in the log
		logger.debug("syncBLF(): will execute : " + command.replace(shellQuote(assistant_pswd), "****"));
		int return_i = CommandRunnerBean.runOneLineCommand(command_test, env_var);
		logger.info("syncBLF(): Synchronization exit status : " + return_i);
		
		if(return_i == 0){
			return true;
		} else {
			return false;
		}
	}
	
	/**
     * Fix permissions of BLF logs by CALL OF SHELL script
     */
	public static void fixBLFLogsPermissions(){
		String command = CaUtil.HOMEDIRECTORY + "bin/fixBLFlogs.sh";
		// The return code is only logged.
		int ret_val = CommandRunnerBean.runOneLineCommand("sudo " + command);
		logger.debug("clearBLFLogs(): fixBLFlogs.sh RC:" + ret_val);
	}
	
	/**
     * Remove log directories belonging to a CA by CALL OF SHELL script
     * 
     * @return	Return code of the script
     */
	public static int cleanCALogsAfterDelete(String ca_name){
		String command = CaUtil.HOMEDIRECTORY + "bin/removeCA.sh";
		int return_value;
		// The array form bypasses the shell, and a null environment makes the child inherit this
		// process's. ca_name reaches the script as one argument with no quoting.
		return_value = CommandRunnerBean.runOneLineCommand(new String[] { "sudo", command, ca_name }, null);
		logger.debug("cleanCALogsAfterDelete(): Result is " +  return_value);
		return return_value;
	}
	
	/**
     * Return CA trace type by CALL OF SHELL script
     * 
     * @return	Trace type code printed by trace_lock.sh
     */
	public static int getTraceType(String ca_name) {
		// Command execution
		String command_get[] = new String[3], command_get_exec;
		int ret_val = 0;
		
		// call trace_lock.sh and get current trace state
		command_get[0] = ("/bin/sh");
		command_get[1] = ("-c");
		command_get[2] = CaUtil.HOMEDIRECTORY +"bin/trace_lock.sh get " + shellQuote(ca_name);
		
		command_get_exec = CommandRunnerBean.runCommand(command_get); /* runOneLineCommand() will not work, command_get_exec will be empty */
		logger.debug("getTraceType(): Result for " + command_get[2] + "   ->" + command_get_exec);
		
		// The value comes from what the script prints, not its exit status. parseInt throws
		// NumberFormatException on empty or non-numeric output, and it does not trim whitespace.
		ret_val = Integer.parseInt(command_get_exec);
		return ret_val;
	}
	
	/**
     * Return if CA's simultaneous apps limit has been reached by CALL OF SHELL script
     * 
     * @return	True if trace_lock.sh printed a non-zero value, False otherwise
     */
	public static Boolean isLimitReached(String ca_name){
		String command_get[] = new String[3], command_get_exec;
		int ret_val = 0;
		// call trace_lock.sh and check the apps limit
		command_get[0] = ("/bin/sh");
		command_get[1] = ("-c");
		command_get[2] = CaUtil.HOMEDIRECTORY +"bin/trace_lock.sh check " + shellQuote(ca_name);
		
		command_get_exec = CommandRunnerBean.runCommand(command_get); /* runOneLineCommand() will not work, command_get_exec will be empty */
		logger.debug("isLimitReached(): Result for " + command_get[2] + "   ->" + command_get_exec);

		ret_val = Integer.parseInt(command_get_exec);
		// Any printed non-zero number means the limit was reached. Non-numeric output throws
		// instead of returning false.
		return ret_val != 0;
	}
	
	/**
     * Set CA trace to permanent (force) by CALL OF SHELL script
     * 
     * @return	Result code printed by trace_lock.sh
     */
	public static int setPermanentTrace(String ca_name) {
		String command_get[] = new String[3], command_get_exec;
		int ret_val = 0;
		// call trace_lock.sh and set current trace state
		command_get[0] = ("/bin/sh");
		command_get[1] = ("-c");
		command_get[2] = CaUtil.HOMEDIRECTORY +"bin/trace_lock.sh set " + shellQuote(ca_name) + " p force";
		
		command_get_exec = CommandRunnerBean.runCommand(command_get); /* runOneLineCommand() will not work, command_get_exec will be empty */
		logger.debug("setPermanentTrace(): Result for " + command_get[2] + "   ->" + command_get_exec);
		
		ret_val = Integer.parseInt(command_get_exec);
		return ret_val;
	}
	
	/**
     * Set CA trace to 'off' by CALL OF SHELL script
     * 
     * @return	Result code printed by trace_lock.sh
     */
	public static int setStoppedTrace(String ca_name) {
		String command_get[] = new String[3], command_get_exec;
		int ret_val = 0;
		// call trace_lock.sh and set current trace state
		command_get[0] = ("/bin/sh");
		command_get[1] = ("-c");
		command_get[2] = CaUtil.HOMEDIRECTORY +"bin/trace_lock.sh set " + shellQuote(ca_name) + " off";
		
		command_get_exec = CommandRunnerBean.runCommand(command_get); /* runOneLineCommand() will not work, command_get_exec will be empty */
		logger.debug("setStoppedTrace(): Result for " + command_get[2] + "   ->" + command_get_exec);
		
		ret_val = Integer.parseInt(command_get_exec);
		return ret_val;
	}
	
	/**
     * Set CA trace to dynamic (force) by CALL OF SHELL script
     * 
     * @return	Result code printed by trace_lock.sh
     */
	public static int setDynamicTrace(String ca_name) {
		String command_get[] = new String[3], command_get_exec;
		int ret_val = 0;
		// call trace_lock.sh and set current trace state
		command_get[0] = ("/bin/sh");
		command_get[1] = ("-c");
		command_get[2] = CaUtil.HOMEDIRECTORY +"bin/trace_lock.sh set " + shellQuote(ca_name) + " d force";
		
		command_get_exec = CommandRunnerBean.runCommand(command_get); /* runOneLineCommand() will not work, command_get_exec will be empty */
		logger.debug("setDynamicTrace(): Result for " + command_get[2] + "   ->" + command_get_exec);
		
		ret_val = Integer.parseInt(command_get_exec);
		return ret_val;
	}
	
	/**
     * Get current number of apps for target CA by CALL OF SHELL script
     * 
     * @return	Apps counter printed by trace_lock.sh
     */
	public static int getAppCounter(String ca_name) {
		String command_get[] = new String[3], command_get_exec;
		int ret_val = 0;
		// call trace_lock.sh and get the apps counter
		command_get[0] = ("/bin/sh");
		command_get[1] = ("-c");
		command_get[2] = CaUtil.HOMEDIRECTORY +"bin/trace_lock.sh getApps " + shellQuote(ca_name);
		
		command_get_exec = CommandRunnerBean.runCommand(command_get); /* runOneLineCommand() will not work, command_get_exec will be empty */
		logger.debug("getAppCounter(): Result for " + command_get[2] + "   ->" + command_get_exec);
		
		ret_val = Integer.parseInt(command_get_exec);
		
		return ret_val;
	}
	
	/**
     * Clear CA trace-lock by CALL OF SHELL script
     * 
     * @return	Result code printed by trace_lock.sh
     */
	public static int clearTrace(String ca_name) {
		String command_get[] = new String[3], command_get_exec;
		int ret_val = 0;
		// call trace_lock.sh and clear the trace lock
		command_get[0] = ("/bin/sh");
		command_get[1] = ("-c");
		command_get[2] = "sudo " + CaUtil.HOMEDIRECTORY +"bin/trace_lock.sh clear " + shellQuote(ca_name) + " force";
		
		command_get_exec = CommandRunnerBean.runCommand(command_get); /* runOneLineCommand() will not work, command_get_exec will be empty */
		logger.debug("clearTrace(): Result for " + command_get[2] + "   ->" + command_get_exec);
		
		ret_val = Integer.parseInt(command_get_exec);
		
		return ret_val;
	}

	/**
     * Check platform by CALL OF SHELL script
     * 
     * @return	True if isAPE.sh exits with status 1, False otherwise
     */
	public static Boolean isAPE() {
		// Command execution
		String command;
		int exitVal = 0;

		// call isAPE.sh
		command = "sudo " + CaUtil.HOMEDIRECTORY + "bin/isAPE.sh";

		exitVal = runOneLineCommand(command);
		logger.debug("isAPE(): Result for " + command + " -> " + exitVal);
		// Exit status 1 is the only true case. Status 0 and -1 (exec failure) both give false.
		return exitVal == 1;
	}
	
	/**
     * Kill an unresponsive cbdriver by CALL OF SHELL script
     * 
     * @return	True if cbdriver_forcekill.sh exits with status 0, False otherwise
     */
	public static Boolean kill_unresponsive_cbdriver(String CA_name) {
			// Command execution
			String command;
			int exitVal = 0;
			
			// call cbdriver_forcekill.sh for the given CA
			command = "sudo " + CaUtil.HOMEDIRECTORY + "bin/cbdriver_forcekill.sh " + CA_name;
			
			exitVal = runOneLineCommand(new String[] { "sudo", CaUtil.HOMEDIRECTORY + "bin/cbdriver_forcekill.sh", CA_name }, null);
			logger.debug("kill_unresponsive_cbdriver(): Result for " + command + " -> " + exitVal);
			return exitVal == 0;
	}

}
