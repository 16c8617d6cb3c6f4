/*
 * Adds an app name, version name and installer name to the path, size and digest data of
 * SizedEntry.
 */
package com.selmevan.finder.data.file;

public final class AppEntry extends SizedEntry {

	public String appName;
	public String versionName;
	public String installerName;
	
	public AppEntry(String parentPath, int position, 
		long rawSize, byte[] content, long size, String appName, String versionName, String installerName) {
		// Every AppEntry gets kind -1 through the SizedEntry constructor that also sets size.
		super(parentPath, position, rawSize, content, size, -1);
		this.appName = appName;
		this.versionName = versionName;
		this.installerName = installerName;
	}
}
