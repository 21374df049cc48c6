/*
 * One continuous BLE scan feeds a shared map of sightings, and a main-thread timer turns that map
 * into callbacks. onScanned decodes iBeacon frames from the scan callback and stores each under
 * its UUID, major and minor. The cycle runnable calls report every scan period plus wait time;
 * report filters the map by region and age, then prunes it. The map and region sets are touched
 * only while the manager's lock is held. connect must succeed before startRanging, and disconnect
 * resets everything but the settings and listeners.
 */
package com.prilarex.aprilbrothersdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;

import com.prilarex.aprilbrothersdk.utils.AprilL;
import com.prilarex.aprilbrothersdk.utils.BeaconFrameUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Ranges iBeacons over Bluetooth LE scanning. connect() starts a scan that runs until
 * disconnect(). At the end of each foreground scan period the ranging listener gets, for every
 * ranged region, the beacons of that region seen within the ranging expiration (possibly none);
 * a ranged region is also entered once one of its beacons is seen within the monitoring
 * expiration, and exited once none is. Listeners are called on the main thread.
 */
public class BeaconManager {

	public interface RangingListener {
		void onBeaconsDiscovered(Region region, List<Beacon> beacons);
	}

	public interface MonitoringListener {
		void onEnteredRegion(Region region, List<Beacon> beacons);

		void onExitedRegion(Region region);
	}

	public interface ServiceReadyCallback {
		void onServiceReady();
	}

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private long scanPeriodMillis = 1000;
	private long waitTimeMillis = 0;
	/**
	 * Past these ages a sighting stops counting for ranging or for presence.
	 */
	private long rangingExpirationMillis = 10000;
	private long monitoringExpirationMillis = 10000;
	private RangingListener rangingListener;
	private MonitoringListener monitoringListener;

	/**
	 * Insertion order sets the order in which regions are reported; Region does not override
	 * equals, so only the same instance counts as a duplicate.
	 */
	private final Set<Region> rangedRegions = new LinkedHashSet<Region>();
	private final Set<Region> enteredRegions = new HashSet<Region>();
	/** The last sighting of each beacon, by UUID, major and minor. */
	private final Map<String, Beacon> seen = new HashMap<String, Beacon>();
	/** Set while connected. */
	private BluetoothLeScanner scanner;

	private final ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			onScanned(result);
		}

		@Override
		public void onScanFailed(int errorCode) {
			AprilL.e("Scan failed, error " + errorCode, null);
		}
	};

	/**
	 * Reschedules only while scanner is set, so a run already under way when disconnect cleared it
	 * posts no further run.
	 */
	private final Runnable cycle = new Runnable() {
		@Override
		public void run() {
			report();
			synchronized (BeaconManager.this) {
				if (scanner != null) {
					// With a 1000 ms period and a 500 ms wait, reports fall at about 1000, 2500
					// and 4000 ms after connect; the scan itself never pauses during the wait.
					handler.postDelayed(this, scanPeriodMillis + waitTimeMillis);
				}
			}
		}
	};

	public BeaconManager(Context context) {
		this.context = context;
	}

	public void setMonitoringExpirationMill(long millis) {
		monitoringExpirationMillis = millis;
	}

	public void setRangingExpirationMill(long millis) {
		rangingExpirationMillis = millis;
	}

	/**
	 * Results are reported at the end of each scan period; the next period starts waitTime later.
	 */
	public void setForegroundScanPeriod(long scanPeriodMillis, long waitTimeMillis) {
		this.scanPeriodMillis = scanPeriodMillis;
		this.waitTimeMillis = waitTimeMillis;
	}

	public void setRangingListener(RangingListener listener) {
		rangingListener = listener;
	}

	public void setMonitoringListener(MonitoringListener listener) {
		monitoringListener = listener;
	}

	public boolean isBluetoothEnabled() {
		BluetoothAdapter adapter = adapter();
		return adapter != null && adapter.isEnabled();
	}

	/**
	 * Starts scanning and then calls the callback; with Bluetooth off or no scan permission it
	 * logs the reason and never calls it.
	 */
	public synchronized void connect(final ServiceReadyCallback callback) {
		if (scanner == null) {
			BluetoothAdapter adapter = adapter();
			// A missing adapter, Bluetooth off and a null LE scanner all take this one exit.
			BluetoothLeScanner leScanner = adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
			if (leScanner == null) {
				AprilL.e("Bluetooth LE is off or missing", null);
				return;
			}
			try {
				// No filters are given, so every advertisement reaches onScanned, which keeps only
				// iBeacon frames.
				leScanner.startScan(null, new ScanSettings.Builder()
						.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
			} catch (RuntimeException ex) {
				AprilL.e("Cannot start the scan", ex);
				return;
			}
			scanner = leScanner;
			handler.postDelayed(cycle, scanPeriodMillis);
			AprilL.d("Scanning started");
		}
		// Posted rather than called, so the callback runs on the main thread after connect has
		// returned and released the lock.
		handler.post(new Runnable() {
			@Override
			public void run() {
				callback.onServiceReady();
			}
		});
	}

	/**
	 * @throws RemoteException when not connected
	 */
	public synchronized void startRanging(Region region) throws RemoteException {
		if (scanner == null) {
			throw new RemoteException("Not connected");
		}
		rangedRegions.add(region);
		AprilL.d("Ranging " + region);
	}

	public synchronized void stopRanging(Region region) throws RemoteException {
		// Works without a connection. Dropping the region from enteredRegions means no
		// onExitedRegion is sent for it.
		rangedRegions.remove(region);
		enteredRegions.remove(region);
	}

	/**
	 * Stops the scan and forgets the ranged regions and the beacons seen.
	 */
	public synchronized void disconnect() {
		// Cancels the queued report; listeners and settings survive for a later connect.
		handler.removeCallbacks(cycle);
		if (scanner != null) {
			try {
				scanner.stopScan(scanCallback);
			} catch (RuntimeException ex) {
				AprilL.e("Cannot stop the scan", ex);
			}
			scanner = null;
			AprilL.d("Scanning stopped");
		}
		rangedRegions.clear();
		enteredRegions.clear();
		seen.clear();
	}

	private BluetoothAdapter adapter() {
		BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		return manager != null ? manager.getAdapter() : null;
	}

	/**
	 * Keeps the sighting when the advertisement is an iBeacon frame: Apple's 0x4C 0x00 0x02 0x15 at
	 * bytes 5-8, then the UUID (16 bytes), major and minor (2 bytes each, high byte first) and the
	 * measured power (1 signed byte).
	 */
	private synchronized void onScanned(ScanResult result) {
		ScanRecord record = result.getScanRecord();
		byte[] frame = record != null ? record.getBytes() : null;
		// The scanner check drops results still arriving after disconnect. The frame must reach
		// byte 29, the last measured-power byte, hence the 30-byte minimum.
		if (scanner == null || frame == null || frame.length < 30 || !"iBeacon".equals(BeaconFrameUtils.getFrameType(frame))) {
			return;
		}
		// Starts at byte 9 with a limit of 30 and reads big-endian, ByteBuffer's default: two
		// longs make the UUID, then major, minor and the power byte follow.
		ByteBuffer buffer = ByteBuffer.wrap(frame, 9, 21);
		String uuid = new UUID(buffer.getLong(), buffer.getLong()).toString();
		// The mask turns the signed short into 0..65535; bytes FF FE read as -2 and become 65534.
		int major = buffer.getShort() & 0xFFFF;
		int minor = buffer.getShort() & 0xFFFF;
		// Kept signed: a byte C5 gives -59.
		int measuredPower = buffer.get();
		String name = record.getDeviceName() != null ? record.getDeviceName() : result.getDevice().getAddress();
		Beacon beacon = new Beacon(name, uuid, major, minor, measuredPower, result.getRssi(), SystemClock.elapsedRealtime());
		// A sighting with the same UUID, major and minor replaces the earlier one, so the map
		// holds only the newest sighting per beacon.
		seen.put(uuid + ":" + major + ":" + minor, beacon);
		AprilL.d("Seen " + beacon);
	}

	private synchronized void report() {
		long now = SystemClock.elapsedRealtime();
		// A listener may stop ranging or disconnect, so the regions are walked over a copy.
		for (Region region : new ArrayList<Region>(rangedRegions)) {
			// Re-checked because an earlier callback in this walk may have stopped ranging this
			// region; such calls re-enter the lock on the same thread.
			if (rangingListener != null && rangedRegions.contains(region)) {
				// With a 10000 ms window and now at 50000, the cutoff is 40000: a sighting at
				// 40000 counts, one at 39999 does not.
				rangingListener.onBeaconsDiscovered(region, beaconsIn(region, now - rangingExpirationMillis));
			}
			if (monitoringListener != null && rangedRegions.contains(region)) {
				List<Beacon> present = beaconsIn(region, now - monitoringExpirationMillis);
				// add returns true only on the first non-empty report, and remove only when the
				// region was entered, so each enter and each exit fires once per change.
				if (!present.isEmpty() && enteredRegions.add(region)) {
					monitoringListener.onEnteredRegion(region, present);
				} else if (present.isEmpty() && enteredRegions.remove(region)) {
					monitoringListener.onExitedRegion(region);
				}
			}
		}
		// A sighting is kept while either window may still need it; with ranging at 10000 and
		// monitoring at 30000, sightings older than 30000 ms are removed.
		long oldest = now - Math.max(rangingExpirationMillis, monitoringExpirationMillis);
		for (Iterator<Beacon> it = seen.values().iterator(); it.hasNext(); ) {
			if (it.next().seenAt < oldest) {
				it.remove();
			}
		}
	}

	/**
	 * Called only under report's lock; each call builds a new list in the map's iteration order.
	 */
	private List<Beacon> beaconsIn(Region region, long seenSince) {
		List<Beacon> beacons = new ArrayList<Beacon>();
		for (Beacon beacon : seen.values()) {
			if (beacon.seenAt >= seenSince && region.matches(beacon)) {
				beacons.add(beacon);
			}
		}
		return beacons;
	}
}
