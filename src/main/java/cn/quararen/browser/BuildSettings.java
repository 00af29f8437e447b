/*
 * Holds the build's release-channel string and a flag that is true when that string contains a
 * fixed marker.
 */
package cn.quararen.browser;

public class BuildSettings {
	
	public static final String ReleaseChannel = "1-android";
	public static final boolean IsDefaultChannel = ReleaseChannel.contains("2A2FE0D7");
}
