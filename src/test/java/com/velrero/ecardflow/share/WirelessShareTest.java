/*
 * Tests the Bluetooth LE wireless share with Robolectric's Bluetooth shadows and the Parse server.
 * On the share page, the toggle starts an advertisement and publishes a CurrentShared row whose
 * key is the beacon's UUID text followed by its two numbers. Switching the toggle off, or leaving
 * the page, stops the advertisement and deletes the row. A second user on the public card page
 * hears the beacon through simulated scan callbacks, lists the card and imports it. bluetoothOn
 * runs before each test. advertise waits for the shadow advertiser's data, and onAir turns that
 * data into the raw bytes a scanner would parse.
 */
package com.velrero.ecardflow.share;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.parse.ParseObject;
import com.parse.ParseUser;
import com.velrero.ecardflow.ECardFlow;
import com.velrero.ecardflow.Host;
import com.velrero.ecardflow.R;
import com.velrero.ecardflow.dto.Card;
import com.velrero.ecardflow.helper.ModelHelper;
import com.velrero.ecardflow.views.impl.HomeFragment;
import com.velrero.ecardflow.views.impl.ShareCardFragment;
import com.velrero.ecardflow.views.impl.SharedPublicCardFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WirelessShareTest extends ShareTestCase {

    /** A device with Bluetooth LE, switched on. */
    @Before
    public void bluetoothOn() {
        // Declares the LE feature and switches the adapter on for every test; the second test
        // switches it off again itself.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter()).setEnabled(true);
    }

    @Test
    public void theToggleAdvertisesTheCardUnderThePublishedKeyUntilItIsSwitchedOff() throws Exception {
        ParseUser owner = signUp("Olga Owner");
        Card card = serverCard("Olga Owner", "Owners Inc", "olga@example.com", "555 0102");
        ShareCardFragment page = openSharePage(start(HomeFragment.class), card);
        // Beside the toggle, the row still gives the QR button its share of the default screen.
        assertTrue(page.getView().findViewById(R.id.qr_button).getWidth() > 0);

        byte[] frame = advertise(page).getManufacturerSpecificData().get(0x004C);
        // Skips the first two bytes of the manufacturer frame and reads the next 20: a 16-byte
        // UUID as two longs, then two shorts.
        ByteBuffer beacon = ByteBuffer.wrap(frame, 2, 20);
        // The masks read the shorts as unsigned, so bytes FF FE give 65534 rather than -2. The
        // parts are joined with no separator: UUID 00000000-0000-0000-0000-000000000001 with 12
        // and 7 gives ...000001127.
        String key = new UUID(beacon.getLong(), beacon.getLong()).toString() + (beacon.getShort() & 0xFFFF) + (beacon.getShort() & 0xFFFF);
        // Exactly one row is published for the owner; its key must match the beacon and its
        // content must point to the card.
        List<ParseObject> published = rows("CurrentShared", "fromUser", owner);
        assertEquals(1, published.size());
        assertEquals(key, published.get(0).getString("key"));
        assertEquals(card.getObjectId(), published.get(0).getParseObject("content").getObjectId());

        // A second tap switches the toggle off.
        page.getView().findViewById(R.id.wireless_button).performClick();
        // Waits for both the advertisement to stop and the CurrentShared row to be deleted on the
        // server.
        Host.waitFor(() -> advertiser().getAdvertisementRequestCount() == 0 && unpublished(owner));
    }

    @Test
    public void withBluetoothOffTheToggleStaysOffSoTheNextTapStartsAndAPageLeftWhileStoppingStaysQuiet() throws Exception {
        ParseUser owner = signUp("Olga Owner");
        Card card = serverCard("Olga Owner", "Owners Inc", "olga@example.com", "555 0102");
        ECardFlow home = start(HomeFragment.class);
        ShareCardFragment page = openSharePage(home, card);
        ToggleButton toggle = page.getView().findViewById(R.id.wireless_button);
        // Bluetooth goes off only after the page is open, so the tap below meets a disabled
        // adapter.
        shadowOf(adapter()).setEnabled(false);
        toggle.performClick();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(home).getNextStartedActivityForResult().intent.getAction());
        // With Bluetooth off, the tap only asks the system to enable it, and the toggle stays
        // unchecked.
        assertFalse(toggle.isChecked());

        shadowOf(adapter()).setEnabled(true);
        // advertise expects exactly one advertisement request, which proves the refused tap left
        // nothing running and this tap starts afresh.
        advertise(page);
        shadowOf(Looper.getMainLooper()).idle();
        toggle.performClick();
        // The page is left right after the stop is tapped, while the stop and the server delete
        // are still in flight.
        home.getFragmentManager().popBackStackImmediate();
        Host.waitFor(() -> advertiser().getAdvertisementRequestCount() == 0 && unpublished(owner));
        // Runs whatever the stop posted after the page was gone; the test passes only if none of
        // it throws.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aNearbyUserListsTheAdvertisedCardAndImportsIt() throws Exception {
        signUp("Olga Owner");
        Card card = serverCard("Olga Owner", "Owners Inc", "olga@example.com", "555 0102");
        // The owner's card is on the air before the second user signs up, and the shadow
        // advertiser keeps its data.
        AdvertiseData advertised = advertise(openSharePage(start(HomeFragment.class), card));

        signUp("Nick Nearby");
        ECardFlow home = start(HomeFragment.class);
        home.getActionBar().getCustomView().findViewById(R.id.action_bar_button_public_card).performClick();
        Host.waitFor(() -> page(home) instanceof SharedPublicCardFragment && page(home).isResumed());
        ListView list = page(home).getView().findViewById(R.id.published_list);
        // The sighting is a fixed remote address at -60 dBm, whose record is parsed from the bytes
        // onAir builds.
        ScanResult sighting = new ScanResult(adapter().getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(onAir(advertised)), -60, 0);
        Host.waitFor(() -> {
            // The beacon is heard every 100 ms while the app scans.
            Set<ScanCallback> scanning = scanner().getScanCallbacks();
            for (ScanCallback callback : scanning)
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, sighting);
            // The clock moves only while a scan callback is registered, so sightings start once
            // the page begins scanning.
            if (!scanning.isEmpty())
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return list.getVisibility() == View.VISIBLE;
        });
        // The beacon is heard on every poll, yet it appears as one row.
        assertEquals(1, list.getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Olga Owner", ((TextView) row.findViewById(R.id.contact_name)).getText().toString());
        // The row shows the company in the contact_email view.
        assertEquals("Owners Inc", ((TextView) row.findViewById(R.id.contact_email)).getText().toString());

        list.performItemClick(row, 0, list.getItemIdAtPosition(0));
        page(home).getView().findViewById(R.id.get_card).performClick();
        // The import reports success with the same message as the QR share.
        Host.waitFor(() -> home.getString(R.string.v2_share_by_qr_msj).equals(ShadowToast.getTextOfLatestToast()));
        // existCard gives a non-negative result once the imported card is stored locally.
        assertTrue(ModelHelper.existCard(card.getObjectId()) >= 0);
        // The import also requests a sync, which is read back through requestedSync.
        assertEquals(4, requestedSync().getInt("SYNC_TYPE"));
    }

    /** Switches the wireless share on and waits until the beacon is on the air. */
    private static AdvertiseData advertise(ShareCardFragment page) {
        page.getView().findViewById(R.id.wireless_button).performClick();
        // Waits for exactly one advertisement request with data, so a second running advertisement
        // keeps this wait from passing.
        Host.waitFor(() -> advertiser().getAdvertisementRequestCount() == 1 && advertiser().getLastAdvertisingData() != null);
        return advertiser().getLastAdvertisingData();
    }

    /** The advertisement as a scanner receives it: the flags, then each manufacturer's data. */
    private static byte[] onAir(AdvertiseData data) {
        // 31 bytes is the legacy advertisement payload size. The flags structure comes first:
        // length 2, type 1, then the flags byte.
        ByteBuffer air = ByteBuffer.allocate(31).put(new byte[]{2, 1, 6});
        for (int i = 0; i < data.getManufacturerSpecificData().size(); i++) {
            byte[] payload = data.getManufacturerSpecificData().valueAt(i);
            int company = data.getManufacturerSpecificData().keyAt(i);
            // Each structure is a length byte covering the type byte, the 2-byte company id and
            // the payload, then type 0xFF, the company id low byte first, then the payload. A
            // 23-byte payload gives length 26 and 27 bytes, 30 with the flags. Going past 31
            // throws BufferOverflowException.
            air.put((byte) (payload.length + 3)).put((byte) 0xFF).put((byte) company).put((byte) (company >> 8)).put(payload);
        }
        // Only the bytes written are copied out: position counts them, and rewind moves back to 0
        // for the get.
        byte[] bytes = new byte[air.position()];
        air.rewind();
        air.get(bytes);
        return bytes;
    }

    private static boolean unpublished(ParseUser owner) {
        return rows("CurrentShared", "fromUser", owner).isEmpty();
    }

    private static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    private static ShadowBluetoothLeAdvertiser advertiser() {
        return shadowOf(adapter().getBluetoothLeAdvertiser());
    }

    private static ShadowBluetoothLeScanner scanner() {
        return shadowOf(adapter().getBluetoothLeScanner());
    }
}
