/*
 * Holds one controller's configuration in five commented groups: general clock and time-sync
 * values, networking, zones, security, and controller options such as zone count, zone run time
 * and program count. The constructor sets every field at once; after that, each value can be read
 * or replaced through its own getter and setter, and toString prints them all in declaration
 * order. No method validates a value or relates one field to another, and the two lists are held
 * by reference. Unlike W1ControllerSettings, it has no SSID, DHCP flag, per-pulse volume fields or
 * sensor-open flag.
 */
package com.weltavel.aicmobile.model.cloud.controllerSettings;

import com.weltavel.aicmobile.model.cloud.ExpansionBlock;

import java.io.Serializable;
import java.util.List;

public class S1ControllerSettings extends ControllerSettings implements Serializable{
    private static final int serialVersionUID = 1617717;

    /**
     * Parameters map one to one onto fields in the same order. expBlocks and zNames keep the
     * caller's list objects, so later edits the caller makes to those lists show up here. Null is
     * accepted for every reference argument.
     */
    public S1ControllerSettings(String icVersion, boolean isNTP, boolean isDST, String ntpServer, float timezone,
                                String hostname, int httpPort, String ipAddress, String netMask, String gateway,
                                List<ExpansionBlock> expBlocks, List<String> zNames, boolean isAuth,
                                int maxZones, int maxZRunTime, boolean useSensor1, boolean useSensor2, boolean useMaster,
                                int maxProgs) {
        this.icVersion = icVersion;
        this.isNTP = isNTP;
        this.isDST = isDST;
        this.ntpServer = ntpServer;
        // Stored as a float, so a fractional value such as 5.5 survives; no range is enforced.
        this.timezone = timezone;
        this.hostname = hostname;
        // Any int is kept, including values outside 0 to 65535, such as 70000 or a negative
        // number.
        this.httpPort = httpPort;
        // Address, mask and gateway are plain Strings with no format check, so text like "abc" is
        // stored as is.
        this.ipAddress = ipAddress;
        this.netMask = netMask;
        this.gateway = gateway;
        this.expBlocks = expBlocks;
        this.zNames = zNames;
        this.isAuth = isAuth;
        this.maxZones = maxZones;
        this.maxZRunTime = maxZRunTime;
        this.useSensor1 = useSensor1;
        this.useSensor2 = useSensor2;
        this.useMaster = useMaster;
        this.maxProgs = maxProgs;
    }

    //General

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

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    //Networking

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

    public List<ExpansionBlock> getExpBlocks() {
        return expBlocks;
    }

    public void setExpBlocks(List<ExpansionBlock> expBlocks) {
        this.expBlocks = expBlocks;
    }

    /**
     * Named getZoneNames although the field is zNames. It returns the held list itself, so changes
     * to the result alter this object's zone names.
     */
    public List<String> getZoneNames() {
        return zNames;
    }

    /**
     * Replaces only the reference. The list's size is not compared with maxZones, so, for example,
     * 8 names with maxZones 6 are both kept.
     */
    public void setZoneNames(List<String> zoneNames) {
        this.zNames = zoneNames;
    }

    //Security

    public boolean isAuth() {
        return isAuth;
    }

    public void setAuth(boolean auth) {
        isAuth = auth;
    }

    //Controller Options

    public int getMaxZones() {
        return maxZones;
    }

    public void setMaxZones(int maxZones) {
        this.maxZones = maxZones;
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

    public boolean isUseSensor2() {
        return useSensor2;
    }

    public void setUseSensor2(boolean useSensor2) {
        this.useSensor2 = useSensor2;
    }

    public boolean isUseMaster() {
        return useMaster;
    }

    public void setUseMaster(boolean useMaster) {
        this.useMaster = useMaster;
    }

    public int getMaxProgs() {
        return maxProgs;
    }

    public void setMaxProgs(int maxProgs) {
        this.maxProgs = maxProgs;
    }

    @Override
    public String toString() {
        // Lists print through their own toString, and a null list or String prints as null. String
        // values are wrapped in single quotes, while numbers and flags are not.
        return "S1ControllerSettings{" +
                "icVersion='" + icVersion + '\'' +
                ", isNTP=" + isNTP +
                ", isDST=" + isDST +
                ", ntpServer='" + ntpServer + '\'' +
                ", timezone=" + timezone +
                ", hostname='" + hostname + '\'' +
                ", httpPort=" + httpPort +
                ", ipAddress='" + ipAddress + '\'' +
                ", netMask='" + netMask + '\'' +
                ", gateway='" + gateway + '\'' +
                ", expBlocks=" + expBlocks +
                ", zNames=" + zNames +
                ", isAuth=" + isAuth +
                ", maxZones=" + maxZones +
                ", maxZRunTime=" + maxZRunTime +
                ", useSensor1=" + useSensor1 +
                ", useSensor2=" + useSensor2 +
                ", useMaster=" + useMaster +
                ", maxProgs=" + maxProgs +
                '}';
    }

    /**
     * The fields follow the methods, which Java allows, and their section markers mirror the
     * accessor groups above.
     */
    private String icVersion;
    private boolean isNTP;
    private boolean isDST;
    private String ntpServer;
    private float timezone;

    //Networking
    private String hostname;
    private int httpPort;
    private String ipAddress;
    private String netMask;
    private String gateway;

    //Zones
    private List<ExpansionBlock> expBlocks;
    private List<String> zNames;

    //Security
    private boolean isAuth;

    //Controller Options
    private int maxZones;
    /**
     * maxZRunTime, maxZones and maxProgs take any int, including zero or negative values; the
     * class sets no bounds.
     */
    private int maxZRunTime;
    private boolean useSensor1;
    private boolean useSensor2;
    private boolean useMaster;
    private int maxProgs;
}
