package cgn.cbadmin.bean;

/**
 * A bean to hold the BLF configuration values
 *
 */
public class BLFBean {

    /**
     * Filled from blf_config by BLFConfigBean.getBLFConfig().
     */
    private int cstaport;
    private int listenport;
    private boolean server_enabled;
    private boolean ssl_enabled;
    /**
     * Kept as 1 or 0. setLog_enabled only stores those two values, and isLog_enabled treats
     * anything but 1 as disabled.
     */
    private int log_enabled;
    /**
     * Numeric level from 0 to 5, matching BLFConfigBean.logLevelUnits (OFF is 0, Info is 5).
     */
    private int log_level;
    /**
     * Whole megabytes, rounded up from the byte count in blf_config. For example, 1500000 bytes
     * becomes 2.
     */
    private int log_fsize;
    private boolean console_enabled;
    private String syncUsername;
    /**
     * Held exactly as read from blf_config.
     */
    private String syncPassword;
    /**
     * Hour and minute are Strings cut from sync_time "hh:mm:ss", so leading zeros stay. For
     * example, "07:30:00" gives "07" and "30".
     */
    private String syncHour;
    private String syncMinute;


    /**
     * Get the current CSTA port
     * @return CSTA port value
     */
    public int getCstaport() {

        return this.cstaport;

    }

    /**
     * Set the CSTA port
     * @param cstaport CSTA port value
     */
    public void setCstaport(int cstaport) {

        this.cstaport = cstaport;
    }
    /**
     * Get the current listen port value
     * @return listen port value
     */

    public int getListenport() {

        return this.listenport;
    }

    /**
     * Set the listen port value
     * @param listenport listen port value
     */

    public void setListenport(int listenport) {

        this.listenport = listenport;
    }

    /**
     * Retrieve the current value of the server enabled property
     * @return boolean true : enabled / false: disabled
     */
    public boolean isServer_enabled() {

        return this.server_enabled;
    }

    /**
     * Set the server enabled property value
     * @param server_enabled boolean true : enabled / false: disabled
     */
    public void setServer_enabled(boolean server_enabled) {

        this.server_enabled = server_enabled;

    }

    /**
     * Returns the BLF log enabled value
     * @return boolean: true if logging is enabled (value 1), otherwise false
     */
    public boolean isLog_enabled() {

        return this.log_enabled == 1 ? true : false;
    }

    /**
     * Returns the BLF log enabled value
     * @return int: 1 - enabled, 0 - disabled
     */
    public int getLog_enabled() {

        return this.log_enabled;
    }

    /**
     * Set the log_enabled property value
     * @param log_enabled boolean: true stores 1, false stores 0
     */
    public void setLog_enabled(boolean log_enabled) {

        this.log_enabled = log_enabled ? 1 : 0;
    }

    /**
     * Retrieve the value of the BLF log level property
     * @return value of the BLF log level
     */
    public int getLog_level() {

        return this.log_level;
    }


    /**
     * Set the BLF log level property
     * @param log_level int value of the BLF log level
     */
    public void setLog_level(int log_level) {

        this.log_level = log_level;
    }


    /**
     * Get the BLF log file size value (fsize) value
     * @return log file size in MB
     */

    public int getLog_fsize() {

        return this.log_fsize;
    }

    /**
     * Set the BLF log file size property
     * @param log_fsize log file size in MB
     */

    public void setLog_fsize(int log_fsize) {

        this.log_fsize = log_fsize;
    }

    /**
     * Retrieve console enabled boolean property
     * @return boolean true/false
     */

    public boolean isConsole_enabled() {

        return this.console_enabled;
    }

    /**
     * Set the console enabled property value
     * @param console_enabled boolean true or false
     */
    public void setConsole_enabled(boolean console_enabled) {

        this.console_enabled = console_enabled;
    }

    /**
     * Get the sync_time (hour) value
     * @return hour of the sync time
     */
    public String getSyncHour() {

        return this.syncHour;
    }

    /**
     * Set the sync_time (hour) value
     * @param syncHour hour of the sync time
     */
    public void setSyncHour(String syncHour) {

        this.syncHour = syncHour;
    }

    /**
     * Retrieve the sync_time (minute) value
     * @return minute of the sync time
     */
    public String getSyncMinute() {

        return this.syncMinute;
    }

    /**
     * Set the sync_time (minute) value
     * @param syncMinute minute of the sync time
     */
    public void setSyncMinute(String syncMinute) {

        this.syncMinute = syncMinute;
    }

    /**
     * Get the sync username
     * @return username
     */
    public String getSyncUsername() {

        return this.syncUsername;
    }

    /**
     * Set the sync username
     * @param syncUsername username
     */
    public void setSyncUsername(String syncUsername) {

        this.syncUsername = syncUsername;
    }

    /**
     * Get the sync password
     * @return password
     */
    public String getSyncPassword() {

        return this.syncPassword;
    }

    /**
     * Set the sync password
     * @param syncPassword password
     */
    public void setSyncPassword(String syncPassword) {

        this.syncPassword = syncPassword;
    }

    /**
     * Set from the ssl_enabled key, where any nonzero number means true.
     */
    public void setSsl_enabled(boolean ssl_enabled) {
        this.ssl_enabled = ssl_enabled;
    }

    public boolean isSslEnabled() {

        return this.ssl_enabled;

    }

}
