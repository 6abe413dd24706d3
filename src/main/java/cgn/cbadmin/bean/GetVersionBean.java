/*
 * Reports the versions of several components. It sends GET_VERSION_REQUEST or
 * SWITCH_VERSION_REQUEST messages to a starter or driver process, reads the main package version
 * from a local file on Windows or from the package manager on Linux, and reads the web
 * application's own version from its manifest. Driver queries go to the shared cbDriverPort field,
 * which setCaPropsList and setCaName recompute once both are set and which getAnyCbDriverVersion
 * overwrites from the running CAs. Each remote query yields "" unless the reply has the matching
 * response type and ACK_GOOD.
 */
package cgn.cbadmin.bean;

import AdminMessages.AdminMessagesC;

import cgn.csta.proto.admin.CBDriverClient;
import cgn.csta.proto.admin.CBStarterClient;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import javax.servlet.ServletContext;

import src.CaConfig;

public class GetVersionBean {
    
    /**
     * Per-CA properties keyed by CA name; setCbDriverPort reads the "TCP_PORT" entry of the inner
     * map for the current caName.
     */
    private HashMap<String,HashMap<String,String>> caPropsList;
    
    private String caName;
    
    /** Creates a new instance of GetVersionBean */
    public GetVersionBean() {
    }
    
    /**
     * Returns "" when the starter's reply is missing, has another type, or is not ACK_GOOD; I/O
     * errors propagate to the caller.
     */
    public String getCbStarterVersion() throws IOException {
        String returnValue = "";
        CBStarterClient cbStarterClient = new CBStarterClient();
        AdminMessagesC.AdminMessage am = AdminMessagesC.AdminMessage.newBuilder().clear().setMessageType(
                AdminMessagesC.MessageType.
                GET_VERSION_REQUEST).build();
        
        AdminMessagesC.AdminMessage receivedMessage = cbStarterClient.sendMessage(am);
        if(receivedMessage != null){
            if(receivedMessage.getMessageType() == AdminMessagesC.MessageType.
                    GET_VERSION_RESPONSE){
                if(receivedMessage.getResponseAck() == AdminMessagesC.ResponseAck.
                        ACK_GOOD){
                    AdminMessagesC.GetVersionResponse getVersionResponse =
                            receivedMessage.getGetVersionResponse();
                    returnValue = getVersionResponse.getVersion();
                }
            }
        }
        
        return returnValue;
    }
    
    private ServletContext servletContext;
    
    public void setServletContext(ServletContext servletContext) {
        this.servletContext = servletContext;
    }
    /**
     * -1 means no port has been resolved yet; getAnyCbDriverVersion skips its queries while the
     * value is still -1.
     */
    private int cbDriverPort = -1;
    
    /**
     * Both setters call setCbDriverPort, so the port is derived whichever of the two is set last.
     */
    public void setCaPropsList(HashMap<String,HashMap<String,String>> caProps) {
        this.caPropsList = caProps;
        setCbDriverPort();
    }
    
    public void setCaName(String caName){
        this.caName = caName;
        setCbDriverPort();
    }
    
    /**
     * Changes the port only when both fields are set; caPropsList must then hold caName with a
     * decimal "TCP_PORT" entry, or a NullPointerException or NumberFormatException is thrown. For
     * example, {"ca1": {"TCP_PORT": "5001"}} with caName "ca1" gives port 5001.
     */
    public void setCbDriverPort(){
        if(caPropsList!=null && caName!=null)
            cbDriverPort = Integer.parseInt(caPropsList.get(caName).
                get("TCP_PORT").toString());
        
    }
    
    /**
     * Same exchange as getCbStarterVersion but sent to the driver at cbDriverPort; if no port was
     * resolved, -1 is passed to the client.
     */
    public String getCbDriverVersion() throws IOException {
        String returnValue = "";
        CBDriverClient cbDriverClient = new CBDriverClient(cbDriverPort);
        AdminMessagesC.AdminMessage am = AdminMessagesC.AdminMessage.newBuilder().clear().setMessageType(
                AdminMessagesC.MessageType.
                GET_VERSION_REQUEST).build();
        
        AdminMessagesC.AdminMessage receivedMessage = cbDriverClient.sendMessage(am);
        if(receivedMessage != null){
            if(receivedMessage.getMessageType() == AdminMessagesC.MessageType.
                    GET_VERSION_RESPONSE){
                if(receivedMessage.getResponseAck() == AdminMessagesC.ResponseAck.
                        ACK_GOOD){
                    AdminMessagesC.GetVersionResponse getVersionResponse =
                            receivedMessage.getGetVersionResponse();
                    returnValue = getVersionResponse.getVersion();
                }
            }
        }
        return returnValue;
    }
    
    /**
     * Finds a driver version from any running CA, trying up to two ports with 5000 as the client's
     * second argument and turning I/O errors into "".
     */
    public String getAnyCbDriverVersion() {
        // Each call overwrites cbDriverPort, so later getCbDriverVersion or getHiPathVersion calls
        // use the port chosen here.
        ArrayList<CaConfig> caList = CommandRunnerBean.getAllRunningCA();
        // With no running CA, cbDriverPort keeps whatever value it already had, possibly -1.
        if( !caList.isEmpty()){
            cbDriverPort = caList.get(0).getCaPort();
        }
        
        String returnValue = "";
        if(cbDriverPort != -1){
            try {
                CBDriverClient cbDriverClient = new CBDriverClient(cbDriverPort, 5000);
                AdminMessagesC.AdminMessage am = AdminMessagesC.AdminMessage.newBuilder().clear().setMessageType(
                        AdminMessagesC.MessageType.
                        GET_VERSION_REQUEST).build();
                
                AdminMessagesC.AdminMessage receivedMessage = cbDriverClient.sendMessage(am);
                if(receivedMessage != null){
                    if(receivedMessage.getMessageType() == AdminMessagesC.MessageType.
                            GET_VERSION_RESPONSE){
                        if(receivedMessage.getResponseAck() == AdminMessagesC.ResponseAck.
                                ACK_GOOD){
                            AdminMessagesC.GetVersionResponse getVersionResponse =
                                    receivedMessage.getGetVersionResponse();
                            returnValue = getVersionResponse.getVersion();
                        }
                    }
                }
            }
            catch (IOException ex) {
                returnValue = "";
            }
        }
        // Retries only when the first attempt gave "" and the list size is not exactly 1. With one
        // CA the first and last entries are the same port. With an empty list, size-1 is -1, so
        // the retry still runs on the existing cbDriverPort.
        if( returnValue.isEmpty() && (caList.size()-1) != 0) {
            // The list is fetched again and the last entry's port is used; with CAs on ports 5001,
            // 5002 and 5003, this tries 5001 first and then 5003.
            caList = CommandRunnerBean.getAllRunningCA();
            if( !caList.isEmpty()){
                cbDriverPort = caList.get(caList.size()-1).getCaPort();
            }
            if(cbDriverPort != -1){
                try {
                    CBDriverClient cbDriverClient = new CBDriverClient(cbDriverPort, 5000);
                    AdminMessagesC.AdminMessage am = AdminMessagesC.AdminMessage.newBuilder().clear().setMessageType(
                        AdminMessagesC.MessageType.
                        GET_VERSION_REQUEST).build();
                
                    AdminMessagesC.AdminMessage receivedMessage = cbDriverClient.sendMessage(am);
                    if(receivedMessage != null){
                        if(receivedMessage.getMessageType() == AdminMessagesC.MessageType.
                                GET_VERSION_RESPONSE){
                            if(receivedMessage.getResponseAck() == AdminMessagesC.ResponseAck.
                                    ACK_GOOD){
                                AdminMessagesC.GetVersionResponse getVersionResponse =
                                receivedMessage.getGetVersionResponse();
                                returnValue = getVersionResponse.getVersion();
                            }
                        }
                    }
                }
                catch (IOException ex) {
                    returnValue = "";
                }
            }
        }
        return returnValue;
    }
    
    /**
     * Asks the driver at cbDriverPort for its switch release code and turns that code into a
     * display label; I/O errors propagate.
     */
    public String getHiPathVersion() throws IOException {
        String returnValue = "";
        CBDriverClient cbDriverClient = new CBDriverClient(cbDriverPort);
        AdminMessagesC.AdminMessage switchVersionReq = AdminMessagesC.AdminMessage.newBuilder().clear().
                setMessageType(
                AdminMessagesC.MessageType.SWITCH_VERSION_REQUEST).
                build();
        
        AdminMessagesC.AdminMessage receivedMessage = cbDriverClient.
                sendMessage(switchVersionReq);
        if(receivedMessage != null){
            if(receivedMessage.getMessageType() == AdminMessagesC.MessageType.
                    SWITCH_VERSION_RESPONSE){
                if(receivedMessage.getResponseAck() == AdminMessagesC.ResponseAck.
                        ACK_GOOD){
                    AdminMessagesC.SwitchVersionResponse switchVersionResponse =
                            receivedMessage.getSwitchVersionResponse();
                    
                    String switchVersion = null;
                    // Codes 0 to 11 and 255 map to fixed labels. Any other code leaves
                    // switchVersion null, so this method can return null as well as "".
                    switch (switchVersionResponse.getSwitchRelease()){
                        case 0:
                            switchVersion = "R 6.4";
                            break;
                        case 1:
                            switchVersion = "R 6.5";
                            break;
                        case 2:
                            switchVersion = "R 6.6";
                            break;
                        case 3:
                            switchVersion = "HiPath 4000 Version 1.0";
                            break;
                        case 4:
                            switchVersion = "HiPath 4000 Version 2.0";
                            break;
                        case 5:
                            switchVersion = "HiPath 4000 Version 3.0";
                            break;
                        case 6:
                            switchVersion = "HiPath 4000 Version 4.0";
                            break;
                        case 7:
                            switchVersion = "HiPath 4000 Version 5.0";
                            break;
                        case 8:
                            switchVersion = "HiPath 4000 V6";
                            break;
                        case 9:
                            switchVersion = "Unify OpenScape 4000 V6 R2";
                            break;
                        case 10:
                            switchVersion = "Unify OpenScape 4000 V7";
                            break;
                        case 11:
                            switchVersion = "Unify OpenScape 4000 V8";
                            break;
                        case 255:
                            switchVersion = "Unify OpenScape 4000 Unknown Version";
                            break;
                    }
                    
                    returnValue = switchVersion;
                }
            }
        }
        return returnValue;
    }
    
    /**
     * Reads config\CSTA.spa relative to the working directory. The first line starting with
     * "NewRL=" decides: all spaces are removed from the text after '=' and "V1_" is prefixed, so
     * "NewRL= 7.2" gives "V1_7.2".
     */
    private String getMainVersionWindows(){
        try (BufferedReader in = new BufferedReader(new FileReader("config\\CSTA.spa"))) {
           String actLine;
           while ((actLine = in.readLine()) != null) {
                if(actLine.startsWith("NewRL=")){
                    // split drops trailing empty strings, so a bare "NewRL=" line gives a
                    // one-element array, and the failed array[1] access ends in "Unknown" below.
                    // For "NewRL=a=b" only "a" is kept.
                    String[] array = actLine.split("=");
                    String paramValue = array[1].replaceAll(" ","");
                    return "V1_"+paramValue;
                }
           }
           //we get here, so there was no 'NewRL' in the file
           return "Unknown";
            }
        catch (Throwable e) {
           // Any failure, including a missing file, maps to "Unknown".
           return "Unknown";
        }
    }
    
    /**
     * Runs the package query through /bin/sh and keeps the second '-'-separated field of the first
     * output line; output "CSTA-4.1-2" gives "4.1".
     */
    private String getMainVersionLinux(){
       ProcessBuilder pb = new ProcessBuilder("/bin/sh","-c","rpm -q CSTA|cut -f 2 -d'-'");
       // Error output is merged into the same stream, so a shell error line can come back as the
       // version; no output at all returns null.
       pb.redirectErrorStream(true);
       try{
          Process shell = pb.start();
          // Waiting first means the line is read only after the process has exited.
          shell.waitFor();
          InputStream ins = shell.getInputStream();
          InputStreamReader isr = new InputStreamReader(ins);
          BufferedReader br = new BufferedReader(isr);
          String resp = br.readLine();
          // the process has ended: this only closes its pipes
          shell.destroy();
          return resp;
         }
       catch (Exception e){
          return "Unknown";
         }
    }
    
    /*************
     *This function returns the CSTA version.
     *************/
    public String getMainVersion(){
        // Any OS name containing "win", ignoring case, uses the file lookup; every other OS takes
        // the package-manager path.
        String os = System.getProperty("os.name").toLowerCase();

        //Windows
        if (os.indexOf("win") >= 0) 
           return getMainVersionWindows();
        
        //assume Linux
        else
           return getMainVersionLinux();
              
    } 
    
    /**
     * Loads the web application's manifest as properties and returns Specification-Version, or
     * null when that key is absent. setServletContext must be called first, or a
     * NullPointerException is thrown.
     */
    public String getCbAdminVersion() throws IOException {
        Properties prop = new Properties();
        try (InputStream manifest = servletContext.getResourceAsStream("/META-INF/MANIFEST.MF")) {
            prop.load(manifest);
        }
        return prop.getProperty("Specification-Version");
     }
    
}
