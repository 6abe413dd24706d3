/*
 * Checks whether the host has a marker file at /etc/V6marker.conf, and reports the CSTA
 * component's status by running a status script through sudo. Both checks are static, and the
 * instance getter hands off to the script run.
 */
package cgn.cbadmin.bean;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import src.CaUtil;
import src.ScriptRunner;

public class V6MarkerBean {
    
    int cstaStatus;

    /** Creates a new instance of V6MarkerBean */
    public V6MarkerBean() {
        
    }
    
    /**
     * True exactly when the file can be opened for reading; a missing or unopenable file gives
     * false, and an error while closing is ignored.
     */
    public static boolean isV6(){
        FileInputStream fis = null;
        try {
            fis = new FileInputStream("/etc/V6marker.conf");
        } catch (FileNotFoundException e) {
            return false;
        }
        if (fis != null){
            try {
                fis.close();
            } catch (IOException e) {
                
            }
        }
        return true;
    }
    
    /*******
     *Runs the script status.sh to retrieve the current status of the CSTA component 
     *******/
    public static int cstaStatus() {
    
        // runMe's result is returned as given, while -1 marks a ScriptRunnerException.
        int retVal = 0;
    
        String arg = "bin/status.sh";
        // The script path is HOMEDIRECTORY with "bin/status.sh" appended directly, so
        // HOMEDIRECTORY has to end with a separator.
        String path = CaUtil.HOMEDIRECTORY + arg;
    
        String command = "sudo " + path ;
    
        try{
            ScriptRunner sr = new ScriptRunner();
    	    retVal = sr.runMe( command);
        }
        catch( ScriptRunner.ScriptRunnerException sre){
            sre.printStackTrace();
            retVal = -1;
        } 
       return retVal;
    }
    
    /**
     * Runs the status script again on each call.
     */
    public int getCstaStatus(){
        return cstaStatus();
    }
    
    public void setCstaStatus(int cstaStatus ){
        this.cstaStatus = cstaStatus;
    }

    
}
