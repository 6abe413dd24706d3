package src;

import java.util.ArrayList;

/**
 * Descriptor of Connectivity Adapters
 *
 */
public class CADescriptor {

    /** Name of the CA */
    private String caName;

    /** CA Apps names and port */
    private ArrayList caApps;

    /** The CA appport */
    private String caPort;

    /** Is dynamic trace enabled */
    private Boolean dynamicTrace;

    /** Is permanent trace enabled */
    private Boolean permanentTrace;

    /** Is dynamic trace stopped */
    private Boolean stoppedTrace;

    /** Is CA told to wait during dynamic/permanent trace restart */
    private Boolean waitingTrace;

    /** Does the profile corresponding to the CA lock the DB  (editable in the GUI) of the CA or not */
    private Boolean noLock;
    
    /** Is the CA running */
    private Boolean running;
    
    /** Is the CA not responding */
    private Boolean notResponding = false;
    
    /** Number of applications of the CA */
    private int appsCounter;

    /**
     * Leaves every field null except notResponding, which is false, and appsCounter, which is 0.
     */
    public CADescriptor() {
    }

    /**
     * Constructor
     * @param caName
     * @param caApps
     * @param caPort
     */
    public CADescriptor(String caName, ArrayList caApps, String caPort) {
	// Copies the given list, so later changes to the caller's list do not show here. A null list
	// throws NullPointerException.
	this.caName = caName;
	this.caApps = new ArrayList(caApps);
	this.caPort = caPort;
    }

    public String getCaName() {
	return caName;
    }

    /**
     * Returns the stored list itself, so changes made through it alter this descriptor.
     */
    public ArrayList getCaApps() {
	return caApps;
    }

    public String getCaPort() {
	return caPort;
    }

    public void setCaName(String caName) {
	this.caName = caName;
    }

    /**
     * Stores the reference without copying, unlike the constructor.
     */
    public void setCaApps(ArrayList caApps) {
	this.caApps = caApps;
    }

    public void setCaPort(String caPort) {
	this.caPort = caPort;
    }

    /**
     * The trace and state flags are Boolean objects that stay null until set. Unboxing one into
     * boolean before its setter runs throws NullPointerException.
     */
    public Boolean getPermanentTrace() {
	return permanentTrace;
    }

    public void setPermanentTrace(Boolean permanentTrace) {
	this.permanentTrace = permanentTrace;
    }

    public Boolean getRunning(){
	return running;
    }

    public void setRunning(Boolean running){
	this.running = running;
    }

    public Boolean getDynamicTrace() {
	return dynamicTrace;
    }

    public void setDynamicTrace(Boolean dynamicTrace) {
	this.dynamicTrace = dynamicTrace;
    }

    public Boolean getStoppedTrace() {
	return stoppedTrace;
    }

    public void setStoppedTrace(Boolean stoppedTrace) {
	this.stoppedTrace = stoppedTrace;
    }

    public Boolean getWaitingTrace() {
	return waitingTrace;
    }

    public void setWaitingTrace(Boolean waitingTrace) {
	this.waitingTrace = waitingTrace;
    }

    public Boolean getNoLock() {
	return noLock;
    }

    public void setNoLock(Boolean noLock) {
	this.noLock = noLock;
    }

    /**
     * Set separately and never derived from caApps, so the two values are independent.
     */
    public int getAppsCounter() {
        return appsCounter;
    }

    public void setAppsCounter(int appsCounter) {
        this.appsCounter = appsCounter;
    }
    
    public Boolean getNotResponding() {
	return notResponding;
    }

    public void setNotResponding(Boolean notResponding) {
	this.notResponding = notResponding;
    }

}
