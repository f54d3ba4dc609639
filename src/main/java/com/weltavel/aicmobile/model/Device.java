/*
 * Holds one saved device's connection settings and version, and is written to disk as part of the
 * list that DeviceManager serializes. Setting the version also splits a dotted version string into
 * major, minor and build parts.
 */
package com.weltavel.aicmobile.model;

import java.io.Serializable;
import java.util.StringTokenizer;

public class Device implements Serializable {
	/**
	 * The stream id of saved devices, so they still load after the class changes.
	 */
	private static final long serialVersionUID = 149999;

	private String nickName, hostname, username, password, version;
	private String majorVersion, minorVersion, buildNumber;
	private int port;
	private boolean cloud;

	public final boolean isCloud() {
		return cloud;
	}

	public void setCloud(boolean cloud) {
		this.cloud = cloud;
	}

	public String getNickName() {
		return nickName;
	}
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
	public String getHostname() {
		return hostname;
	}
	public void setHostname(String hostname) {
		this.hostname = hostname;
	}
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}

	public String getVersion(){
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
		// Only strings with at least two dots are split; otherwise the three parts keep their
		// earlier values. StringTokenizer skips empty pieces, so "1..2" matches the pattern but
		// sets only major 1 and minor 2.
		if (version != null && version.matches(".*\\..*\\..*")){
			StringTokenizer tokens = new StringTokenizer(version, ".");
			int counter = 0;
			while (tokens.hasMoreElements()) {
				String token = tokens.nextToken();
				switch (counter) {
					case 0:
						majorVersion = token;
						break;
					case 1:
						minorVersion = token;
						break;
					case 2:
						// Only the third token is trimmed, so "4.1.250 or higher" gives major 4,
						// minor 1 and build 250. Any tokens after the third are ignored.
						buildNumber = token;
						if (buildNumber.endsWith(" or higher")) buildNumber = buildNumber.substring(0, buildNumber.indexOf(" or higher"));
						break;
				}
				counter++;
			}
		}
	}

	public String getMajorVersion() {
		return majorVersion;
	}

	public String getMinorVersion() {
		return minorVersion;
	}

	public String getBuildNumber() {
		return buildNumber;
	}

}
