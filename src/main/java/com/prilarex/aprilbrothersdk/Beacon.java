/*
 * An immutable record of one iBeacon sighting. The constructor is package-private, so only this
 * package builds it; BeaconManager also reads seenAt to age sightings out.
 */
package com.prilarex.aprilbrothersdk;

/**
 * One iBeacon as last seen by a scan.
 */
public class Beacon {

	private final String name;
	private final String proximityUUID;
	private final int major;
	private final int minor;
	private final int measuredPower;
	/**
	 * Measured power and RSSI have no getters; they only show in toString.
	 */
	private final int rssi;
	/** SystemClock.elapsedRealtime() of the sighting. */
	final long seenAt;

	/**
	 * Stores the values as given; nothing is checked or normalised here.
	 */
	Beacon(String name, String proximityUUID, int major, int minor, int measuredPower, int rssi, long seenAt) {
		this.name = name;
		this.proximityUUID = proximityUUID;
		this.major = major;
		this.minor = minor;
		this.measuredPower = measuredPower;
		this.rssi = rssi;
		this.seenAt = seenAt;
	}

	/**
	 * The advertised device name, or the device's address when it advertises none.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Lower-case UUID with dashes, e.g. "8a200a14-33f9-4cfc-9140-71c944c5465d".
	 */
	public String getProximityUUID() {
		return proximityUUID;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	@Override
	public String toString() {
		return "Beacon{" + name + ", uuid=" + proximityUUID + ", major=" + major + ", minor=" + minor
				+ ", measuredPower=" + measuredPower + ", rssi=" + rssi + "}";
	}
}
