/*
 * A filter over beacon identity that BeaconManager applies to each sighting through matches.
 */
package com.prilarex.aprilbrothersdk;

/**
 * A set of iBeacons: those with the given proximity UUID, major and minor, where null matches
 * any value.
 */
public class Region {

	private final String identifier;
	private final String proximityUUID;
	private final Integer major;
	private final Integer minor;

	public Region(String identifier, String proximityUUID, Integer major, Integer minor) {
		this.identifier = identifier;
		this.proximityUUID = proximityUUID;
		this.major = major;
		this.minor = minor;
	}

	/**
	 * The UUID is compared ignoring case, and the Integer fields unbox against the int getters, so
	 * a Region with major 1 and minor null matches every beacon with major 1.
	 */
	boolean matches(Beacon beacon) {
		return (proximityUUID == null || proximityUUID.equalsIgnoreCase(beacon.getProximityUUID()))
				&& (major == null || major == beacon.getMajor())
				&& (minor == null || minor == beacon.getMinor());
	}

	@Override
	public String toString() {
		return "Region{" + identifier + ", uuid=" + proximityUUID + ", major=" + major + ", minor=" + minor + "}";
	}
}
