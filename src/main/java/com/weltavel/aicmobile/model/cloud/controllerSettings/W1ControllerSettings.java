/*
 * Holds one controller's configuration: clock and time sync, SSID and network addressing, zones,
 * security, and controller options that include a per-pulse volume with its unit and a sensor-open
 * flag. The constructor fills every field; each field then has its own getter and setter, and
 * toString reports them in declaration order. Fields sit in commented sections next to the
 * accessors that use them. No method checks a value or ties fields together, and the list fields
 * share the caller's list objects.
 */
package com.weltavel.aicmobile.model.cloud.controllerSettings;

import com.weltavel.aicmobile.model.cloud.ExpansionBlock;

import java.io.Serializable;
import java.util.List;

public class W1ControllerSettings extends ControllerSettings implements Serializable{
    /**
     * long, so Java serialization uses it as the version and a field change does not alter it.
     */
    private static final long serialVersionUID = 316162;

    /**
     * Takes 24 arguments in the same field order that toString uses, and the parameter named
     * zoneNames fills zNames. Reference arguments, including null, are stored without copying.
     */
    public W1ControllerSettings(String icVersion, boolean isNTP, boolean isDST, String ntpServer, float timezone,
                                String ssid, String hostname, boolean isDHCP, int httpPort, String ipAddress, String netMask, String gateway,
                                List<ExpansionBlock> expBlocks, List<String> zoneNames, boolean isAuth, int maxZones,
                                float volPerPulse, String volUnit, int maxZRunTime, boolean useSensor1, boolean isSensor1Open,
                                boolean useSensor2, boolean useMaster, int maxProgs) {
        this.icVersion = icVersion;
        this.isNTP = isNTP;
        this.isDST = isDST;
        this.ntpServer = ntpServer;
        this.timezone = timezone;
        this.ssid = ssid;
        this.hostname = hostname;
        this.isDHCP = isDHCP;
        this.httpPort = httpPort;
        this.ipAddress = ipAddress;
        this.netMask = netMask;
        this.gateway = gateway;
        this.expBlocks = expBlocks;
        // No "this." is needed here because the parameter name zoneNames differs from the field
        // name zNames.
        zNames = zoneNames;
        this.isAuth = isAuth;
        this.maxZones = maxZones;
        this.volPerPulse = volPerPulse;
        this.volUnit = volUnit;
        this.maxZRunTime = maxZRunTime;
        this.useSensor1 = useSensor1;
        this.isSensor1Open = isSensor1Open;
        this.useSensor2 = useSensor2;
        this.useMaster = useMaster;
        this.maxProgs = maxProgs;
    }

    @Override
    public String toString() {
        // Strings are wrapped in single quotes while numbers and flags are not, so a null ssid
        // prints as 'null' and a volPerPulse of 2.5 prints as 2.5.
        return "W1ControllerSettings{" +
                "icVersion='" + icVersion + '\'' +
                ", isNTP=" + isNTP +
                ", isDST=" + isDST +
                ", ntpServer='" + ntpServer + '\'' +
                ", timezone=" + timezone +
                ", ssid='" + ssid + '\'' +
                ", hostname='" + hostname + '\'' +
                ", isDHCP=" + isDHCP +
                ", httpPort=" + httpPort +
                ", ipAddress='" + ipAddress + '\'' +
                ", netMask='" + netMask + '\'' +
                ", gateway='" + gateway + '\'' +
                ", expBlocks=" + expBlocks +
                ", zNames=" + zNames +
                ", isAuth=" + isAuth +
                ", maxZones=" + maxZones +
                ", volPerPulse=" + volPerPulse +
                ", volUnit='" + volUnit + '\'' +
                ", maxZRunTime=" + maxZRunTime +
                ", useSensor1=" + useSensor1 +
                ", isSensor1Open=" + isSensor1Open +
                ", useSensor2=" + useSensor2 +
                ", useMaster=" + useMaster +
                ", maxProgs=" + maxProgs +
                '}';
    }

    //General
    private String icVersion;
    private boolean isNTP;
    private boolean isDST;
    private String ntpServer;
    /**
     * This is a float, so a fractional value such as -3.5 is kept exactly; no range is checked.
     */
    private float timezone;

    public String getIcVersion() {
        return icVersion;
    }

    public void setIcVersion(String icVersion) {
        this.icVersion = icVersion;
    }

    public boolean isNTP() {
        return isNTP;
    }

    public void setNTP(boolean NTP) {
        isNTP = NTP;
    }

    public boolean isDST() {
        return isDST;
    }

    public void setDST(boolean DST) {
        isDST = DST;
    }

    public String getNtpServer() {
        return ntpServer;
    }

    public void setNtpServer(String ntpServer) {
        this.ntpServer = ntpServer;
    }

    public float getTimezone() {
        return timezone;
    }

    public void setTimezone(float timezone) {
        this.timezone = timezone;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    //Networking

    private String ssid;
    private String hostname;
    /**
     * isDHCP is independent of ipAddress, netMask and gateway. Setting it does not clear or change
     * them, so the object can hold a DHCP flag and a fixed address at the same time.
     */
    private boolean isDHCP;
    /**
     * Any int is stored, including 0, negative values or values above 65535.
     */
    private int httpPort;
    private String ipAddress;
    private String netMask;
    private String gateway;

    /**
     * The setter drops the "is" prefix, so the flag is set with setDHCP and read with isDHCP.
     */
    public boolean isDHCP() {
        return isDHCP;
    }

    public void setDHCP(boolean DHCP) {
        isDHCP = DHCP;
    }

    public int getHttpPort() {
        return httpPort;
    }

    public void setHttpPort(int httpPort) {
        this.httpPort = httpPort;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getNetMask() {
        return netMask;
    }

    public void setNetMask(String netMask) {
        this.netMask = netMask;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    //Zones

    private List<ExpansionBlock> expBlocks;
    private List<String> zNames;

    public List<ExpansionBlock> getExpBlocks() {
        return expBlocks;
    }

    public void setExpBlocks(List<ExpansionBlock> expBlocks) {
        this.expBlocks = expBlocks;
    }

    /**
     * Returns the held list itself, so edits to the result change this object's zone names.
     */
    public List<String> getZoneNames() {
        return zNames;
    }

    /**
     * Stores the given reference. Its size is not compared with maxZones, so 10 names with
     * maxZones 8 are both kept.
     */
    public void setZoneNames(List<String> zoneNames) {
        zNames = zoneNames;
    }

    //Security

    private boolean isAuth;

    public boolean isAuth() {
        return isAuth;
    }

    public void setAuth(boolean auth) {
        isAuth = auth;
    }

    //Controller Option

    private int maxZones;
    /**
     * volPerPulse and volUnit are stored separately, and nothing here converts or validates the
     * unit, so changing the unit text does not rescale the number.
     */
    private float volPerPulse;
    private String volUnit;
    /**
     * maxZRunTime, like maxZones and maxProgs, accepts any int, including zero or negative values.
     */
    private int maxZRunTime;
    private boolean useSensor1;
    /**
     * Set through setSensor1Open and read through isSensor1Open; it is stored whether or not
     * useSensor1 is true.
     */
    private boolean isSensor1Open;
    private boolean useSensor2;
    private boolean useMaster;
    private int maxProgs;

    public int getMaxZones() {
        return maxZones;
    }

    public void setMaxZones(int maxZones) {
        this.maxZones = maxZones;
    }

    public float getVolPerPulse() {
        return volPerPulse;
    }

    public void setVolPerPulse(float volPerPulse) {
        this.volPerPulse = volPerPulse;
    }

    public String getVolUnit() {
        return volUnit;
    }

    public void setVolUnit(String volUnit) {
        this.volUnit = volUnit;
    }

    public int getMaxZRunTime() {
        return maxZRunTime;
    }

    public void setMaxZRunTime(int maxZRunTime) {
        this.maxZRunTime = maxZRunTime;
    }

    public boolean isUseSensor1() {
        return useSensor1;
    }

    public void setUseSensor1(boolean useSensor1) {
        this.useSensor1 = useSensor1;
    }

    public boolean isSensor1Open() {
        return isSensor1Open;
    }

    public void setSensor1Open(boolean sensor1Open) {
        isSensor1Open = sensor1Open;
    }

    public boolean isUseSensor2() {
        return useSensor2;
    }

    public void setUseSensor2(boolean useSensor2) {
        this.useSensor2 = useSensor2;
    }

    public boolean isUseMaster() {
        return useMaster;
    }

    /**
     * useMaster, like the sensor flags, is an independent boolean with no link to any other field.
     */
    public void setUseMaster(boolean useMaster) {
        this.useMaster = useMaster;
    }

    public int getMaxProgs() {
        return maxProgs;
    }

    public void setMaxProgs(int maxProgs) {
        this.maxProgs = maxProgs;
    }
}
