/*
 * Shows a card's share page: a header, the card image, and buttons to share by email, SMS, QR code
 * or a Bluetooth LE iBeacon broadcast. The wireless toggle runs initBluetooth on the UI thread and
 * then startIBeaconAdvertise in a background task. That task publishes the card to the cloud under
 * a randomly chosen proximity UUID and major/minor pair, and only then starts advertising. The
 * advertise callback, or the stop task, clears the shared working flag and the progress indicator.
 * Email, SMS and QR sharing first pass isCardSynchronized, which may start a cloud sync and wait
 * for its result through handlerSyncEvent. onStop stops advertising and unpublishes the card, and
 * after the enter transition a blurred, scaled copy of the page is saved to a private file.
 */
package com.velrero.ecardflow.views.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.soltevex.logger.Log;
import com.velrero.ecardflow.Application;
import com.velrero.ecardflow.FragmentHelper;
import com.velrero.ecardflow.R;
import com.velrero.ecardflow.ble.BleUtil;
import com.velrero.ecardflow.cloud.ParseModelHelper;
import com.velrero.ecardflow.cloud.Util;
import com.velrero.ecardflow.dto.Card;
import com.velrero.ecardflow.helper.AppEventHelper;
import com.velrero.ecardflow.sync.SyncConstants;
import com.velrero.ecardflow.system.BitmapManager;
import com.velrero.ecardflow.system.SyncHelper;
import com.velrero.ecardflow.system.SyncMessage;
import com.velrero.ecardflow.system.SystemHelper;
import com.velrero.ecardflow.util.ImageCache;
import com.velrero.ecardflow.util.Images;
import com.velrero.ecardflow.views.AbstractPage;
import com.velrero.ecardflow.views.IShareMyCardView;
import com.parse.ParseUser;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Random;
import java.util.UUID;

public class ShareCardFragment extends AbstractPage<Card> implements IShareMyCardView {

    /**
     * Request code for the system's enable-Bluetooth prompt, which initBluetooth starts when the
     * adapter is missing or off.
     */
    private static final int REQUEST_ENABLE_BT = 99;
    private static final String TAG = ShareCardFragment.class.getName();
    /**
     * Argument key under which onCreate looks for a serializable Card.
     */
    public static final String CARD = "CARD";

    private BitmapManager bitmapManager;

    // LOLLIPOP Bluetooth Controls
    private BluetoothGattServer mGattServer;
    /**
     * Set by initBluetooth from the system BluetoothManager. It stays null when no manager is
     * available, and startIBeaconAdvertise then does nothing at all.
     */
    private BluetoothAdapter mBTAdapter;
    /**
     * Fetched lazily from the adapter on the first start and set back to null by stopAdvertise, so
     * the next start asks the adapter for it again.
     */
    private BluetoothLeAdvertiser mBTAdvertiser;
    /**
     * Candidate proximity UUIDs. startIBeaconAdvertise picks an index with nextInt(5), so the list
     * must hold at least five entries.
     */
    private ArrayList<String> mUUIDs = new ArrayList<>();
    /**
     * Typed as Object and cast at each use. It is only created on Lollipop and above, where
     * onCreate calls initAdvertisingCallback. stopAdvertise must pass the same instance that was
     * given to startAdvertising.
     */
    private Object mAdvCallback;

    /**
     * True while a start or stop is in flight. The wireless button's touch listener returns it, so
     * touches are consumed and the toggle cannot flip again until a callback or onPostExecute sets
     * it back to false.
     */
    private boolean working = false;

    public ShareCardFragment() {
        super();
    }

    public ShareCardFragment(Card card) {
        super(card);
    }

    /**
     * Advertise callbacks for low energy listener.
     */
    private void initAdvertisingCallback() {
        // Success and failure both end the progress indicator and clear working. Only failure
        // unchecks the toggle and clears the advertising-mode flag that startIBeaconAdvertise set
        // before calling startAdvertising.
        mAdvCallback = new AdvertiseCallback() {
            @Override
            public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                if (settingsInEffect != null) {
                    android.util.Log.d(TAG, "onStartSuccess TxPowerLv="
                            + settingsInEffect.getTxPowerLevel()
                            + " mode=" + settingsInEffect.getMode()
                            + " timeout=" + settingsInEffect.getTimeout());
                } else {
                    android.util.Log.d(TAG, "onStartSuccess, settingInEffect is null");
                }
                // A successful start shows the active background, on a page not left meanwhile.
                // The stop task's onPostExecute puts the plain background back.
                if (getView() != null)
                    getView().findViewById(R.id.wireless_button).setBackgroundResource(R.drawable.v2_bg_round_wireless_active_button);
                AppEventHelper.triggerProgressEvent(0);
                working = false;
            }

            @Override
            public void onStartFailure(int errorCode) {
                android.util.Log.d(TAG, "onStartFailure errorCode=" + errorCode);
                if (getView() != null)
                    ((ToggleButton) getView().findViewById(R.id.wireless_button)).setChecked(false);
                AppEventHelper.triggerProgressEvent(0);
                working = false;
                BleUtil.setAdvertisingMode(false);
            }
        };
    }

    /**
     * Returns false when there is no adapter or it is disabled, after asking the user to switch
     * Bluetooth on. On true, mBTAdapter is enabled and mUUIDs has just been refilled.
     */
    private boolean initBluetooth() {
        BluetoothManager ble = BleUtil.getManager(getActivity());
        if (ble != null) {
            mBTAdapter = ble.getAdapter();
        }
        if (mBTAdapter == null || !mBTAdapter.isEnabled()) {
            //Enabling Bluetooth
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            return false;
        }
        // UUID List
        mUUIDs.clear();
        // The list was just cleared, so repeated taps keep exactly five entries, matching
        // nextInt(5) in startIBeaconAdvertise.
        mUUIDs.add("8a200a14-33f9-4cfc-9140-71c944c5465d");
        mUUIDs.add("dafd192f-e66a-4cf9-bf0d-44fbafeaec40");
        mUUIDs.add("74c084ea-ca49-4f4d-861a-63dfa2785b91");
        mUUIDs.add("3f629fcb-3c9e-45f7-82f7-7d6116ed92cb");
        mUUIDs.add("7a661dc6-eef3-4d1e-875b-afab09d392a5");
        return true;
    }

    /**
     * Start iBeacon
     */
    private void startIBeaconAdvertise() {

        if (mBTAdapter != null) {
            if (mBTAdvertiser == null) {
                mBTAdvertiser = mBTAdapter.getBluetoothLeAdvertiser();
            }
            // randUUID falls in 0..4. Because Math.random() is below 1, major and minor each fall
            // in 0..65535, which fits two unsigned bytes.
            Random r = new Random(System.currentTimeMillis());
            int randUUID = r.nextInt(5);
            int major = (int) (Math.random() * 65536);
            int minor = (int) (Math.random() * 65536);

            // Each value is split big-endian into two bytes; the byte cast keeps the low 8 bits.
            // For example, major 4660 (0x1234) gives 0x12 then 0x34.
            final byte[] majorBites = new byte[2];
            final byte[] minorBites = new byte[2];
            majorBites[0] = (byte) (major >> 8);
            majorBites[1] = (byte) (major);
            minorBites[0] = (byte) (minor >> 8);
            minorBites[1] = (byte) (minor);

            // The same UUID, major and minor go both to publishCard and into the advertisement.
            // Advertising starts only if publishing returns true.
            if (publishCard(mUUIDs.get(randUUID), major, minor)) {
                if (mBTAdvertiser != null) {
                    BleUtil.setAdvertisingMode(true);
                    // The result arrives later at mAdvCallback, which resets working and the
                    // progress indicator, so they are not reset on this path.
                    mBTAdvertiser.startAdvertising(BleUtil.createAdvSettings(true, 0/**ms*/),
                            BleUtil.createIBeaconAdvertiseData(UUID.fromString(mUUIDs.get(randUUID)), majorBites, minorBites, (byte) -59), (AdvertiseCallback) mAdvCallback);
                } else {
                    // Without an advertiser no callback will ever fire, so the progress indicator
                    // and working are reset here instead.
                    AppEventHelper.triggerProgressEvent(0);
                    working = false;
                }
            } else {
                AppEventHelper.triggerProgressEvent(0);
                working = false;
                // Publishing failed, so the user sees a connection error instead of a broadcast,
                // unless the activity is already finishing.
                if (!getActivity().isFinishing()) {
                    // Called from a background thread, so the toast is shown on the UI thread
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), getString(R.string.errorConnection), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Runs on the background task. It publishes the page's current card with the given beacon
     * identifiers and returns whether the helper reported success.
     */
    private boolean publishCard(String proximityUuid, int major, int minor) {
        Card card = getViewData();
        return ParseModelHelper.publishCard(card, proximityUuid, major, minor);
    }

    /**
     * Clears the advertising-mode flag first, then closes any GATT server and stops advertising.
     * Both fields are set to null, so a repeated call, as from onStop after a toggle-off, only
     * clears the flag again.
     */
    private void stopAdvertise() {
        BleUtil.setAdvertisingMode(false);
        if (mGattServer != null) {
            mGattServer.clearServices();
            mGattServer.close();
            mGattServer = null;
        }

        if (mBTAdvertiser != null) {
            mBTAdvertiser.stopAdvertising((AdvertiseCallback) mAdvCallback);
            mBTAdvertiser = null;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bitmapManager = BitmapManager.getInstance(Application.getInstance());
        // The callback is built only on Lollipop and above, matching the version checks that guard
        // advertising in onCreateView and onStop.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Advertise Callback
            initAdvertisingCallback();
        }
        Bundle data = getArguments();
        // A card passed in the arguments replaces any card given to the constructor; read here,
        // before onCreateView, as a re-created page has it only there.
        if (data != null && data.getSerializable(CARD) != null) {
            setViewData((Card) data.getSerializable(CARD));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Every stop ends advertising on the UI thread and unpublishes the card in the background,
        // even when no broadcast was started.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            stopAdvertise();
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] objects) {
                    ParseModelHelper.unPublishCard();
                    return null;
                }
            }.execute();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v2_share_card, container, false);
        // The image path comes from the card. The image is set only when that file exists;
        // otherwise the layout's own image stays.
        final String fullPath = ImageCache.getAbsolutePathCardImage(getViewData());
        File cardImageFile = new File(fullPath);
        // Needs a logged-in user and a card with an owner. When the owner is not the current user,
        // the header shows the other-card text.
        if(!getViewData().getOwner().equals(ParseUser.getCurrentUser().getObjectId())){
            TextView title = (TextView)view.findViewById(R.id.view_header);
            String titleString = getString(R.string.v2_share_other_card_text);
            title.setText(titleString);
        }
        if(cardImageFile.exists()) {
            Bitmap bitmap = bitmapManager.get(fullPath);
            ImageView imageView = ((ImageView) view.findViewById(R.id.coupon_image));
            BitmapDrawable drawBitmap = new BitmapDrawable(getResources(),bitmap);
            imageView.setImageDrawable(drawBitmap);
        }
        // Wireless sharing is offered only on devices with Bluetooth LE that run Lollipop or
        // later; on any other device the button is hidden.
        if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.findViewById(R.id.wireless_button).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Returning true consumes the touch, so no click reaches the toggle while a
                    // start or stop is running.
                    return working;
                }
            });

            view.findViewById(R.id.wireless_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A ToggleButton flips its checked state before onClick runs, so isChecked
                    // gives the new state: checked means start, unchecked means stop.
                    if(initBluetooth()) {
                        if (((ToggleButton)view).isChecked()) {
                            // Cleared later by mAdvCallback, or by startIBeaconAdvertise's own
                            // branches when publishing fails or there is no advertiser.
                            working = true;
                            AppEventHelper.triggerProgressEvent(1);
                            new AsyncTask() {
                                @Override
                                protected Object doInBackground(Object[] objects) {
                                    startIBeaconAdvertise();
                                    return null;
                                }
                            }.execute();
                        } else {
                            // The stop path clears working and the progress indicator itself, in
                            // onPostExecute, after advertising has stopped and the card is
                            // unpublished.
                            working = true;
                            AppEventHelper.triggerProgressEvent(1);
                            new AsyncTask() {
                                @Override
                                protected Object doInBackground(Object[] objects) {
                                    stopAdvertise();
                                    ParseModelHelper.unPublishCard();
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Object o) {
                                    super.onPostExecute(o);
                                    AppEventHelper.triggerProgressEvent(0);
                                    // The page may have been left while the card was unpublished.
                                    if (getView() != null)
                                        getView().findViewById(R.id.wireless_button).setBackgroundResource(R.drawable.v2_bg_round_wireless_button);
                                    working = false;
                                }
                            }.execute();

                        }
                    } else {
                        // Bluetooth is being switched on: the toggle stays off, so the next tap
                        // starts the beacon.
                        ((ToggleButton) view).setChecked(false);
                    }
                }
            });
        }else{
            view.findViewById(R.id.wireless_button).setVisibility(View.GONE);
        }

        // Email additionally requires a connection, checked before the sync state. SMS and QR
        // check only the sync state.
        view.findViewById(R.id.mail_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(SystemHelper.isOnline()) {
                    if(isCardSynchronized()) {
                        ShareByEmailFragment shareByEmailFragment = new ShareByEmailFragment(getViewData());
                        FragmentHelper.add(getActivity(), shareByEmailFragment, ShareByEmailFragment.class.getName());
                    }
                }else{
                    Toast.makeText(getActivity(), getString(R.string.v2_no_conexion), Toast.LENGTH_LONG).show();
                }
            }
        });

        view.findViewById(R.id.sms_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isCardSynchronized()) {
                    ShareBySMSFragment shareBySMSFragment = new ShareBySMSFragment(getViewData());
                    FragmentHelper.add(getActivity(), shareBySMSFragment, ShareBySMSFragment.class.getName());
                }
            }
        });

        view.findViewById(R.id.qr_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isCardSynchronized()) {
                    ShareByQRFragment shareByQRFragment = new ShareByQRFragment(getViewData());
                    FragmentHelper.add(getActivity(), shareByQRFragment, ShareByQRFragment.class.getName());
                }
            }
        });
        return view;
    }

    /**
     * Returns true only when the card's objectId is not "NOT_SYNC"; the objectId must be non-null.
     * An unsynchronized card gets an offline message when there is no connection. Online, it shows
     * progress, registers handlerSyncEvent and requests a full upload, yet still returns false, so
     * the user must tap again once sync ends.
     */
    private boolean isCardSynchronized() {
        boolean synchronizedCard = false;
        if(getViewData().getObjectId().equals("NOT_SYNC") && !SystemHelper.isOnline()){
            Toast.makeText(getActivity(),
                    getString(R.string.v2_card_no_sinchronized), Toast.LENGTH_LONG).show();
            synchronizedCard = false;
        }else if(getViewData().getObjectId().equals("NOT_SYNC") && SystemHelper.isOnline()){
            Toast.makeText(getActivity(),
                    getString(R.string.v2_card_no_sinchronized_01), Toast.LENGTH_LONG).show();
            AppEventHelper.triggerProgressEvent(1);
            // The receiver is unregistered when it gets sync type 5, or any type once the page is
            // gone. After type 4 it keeps listening. A second tap does not register it twice.
            LocalBroadcastManager.getInstance(Application.getInstance()).unregisterReceiver(handlerSyncEvent);
            LocalBroadcastManager.getInstance(Application.getInstance()).
                    registerReceiver(handlerSyncEvent, new IntentFilter("EVENT_SYNC_INIT"));
            SyncMessage syncMessage = new SyncMessage(ParseUser.getCurrentUser().getObjectId(), SyncMessage.SyncType.UPDATE_ALL_TO_CLOUD);
            SyncHelper.triggerRequiredSync(syncMessage);
            synchronizedCard = false;
        }else{
            synchronizedCard = true;
        }
        return synchronizedCard;
    }

    @Override
    public String getPageName() {
        return "ShareCardFragment";
    }

    /**
     * Listens for "EVENT_SYNC_INIT" broadcasts. A missing SYNC_TYPE extra reads as 0, which
     * reaches the default case and only hides the progress indicator.
     */
    private final BroadcastReceiver handlerSyncEvent = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Init -> handlerSyncEvent");
            int syncType = intent.getIntExtra("SYNC_TYPE",0);
            // Progress is hidden on every broadcast, before the isAdded check, so the indicator
            // started in isCardSynchronized ends even after the page is gone.
            AppEventHelper.triggerProgressEvent(0);
            if (!isAdded()) {
                LocalBroadcastManager.getInstance(Application.getInstance()).unregisterReceiver(this);
                return;
            }
            switch (syncType) {
                // Type 4 shows a message that synchronization failed. Type 5 takes the card's
                // cloud objectId from its stored row and shows that it can be shared now.
                case SyncConstants.SYNC_UPDATE_TO_CLOUD_FAIL:
                    Toast.makeText(getActivity(), "Ocurrio un problema al intentar realizar la sincronizaci\u00f3n.",
                            Toast.LENGTH_LONG).show();
                    break;
                case SyncConstants.SYNC_UPDATE_TO_CLOUD_END:
                    LocalBroadcastManager.getInstance(Application.getInstance()).
                            unregisterReceiver(handlerSyncEvent);
                    // Reloads the card by its local id and copies its objectId onto the view data.
                    // Once the stored row holds a cloud id, the next share tap passes
                    // isCardSynchronized.
                    getViewData().setObjectId(Util.buildCard(Application.getInstance(), getViewData().getId()).getObjectId());
                    Toast.makeText(getActivity(), "Tarjeta sincronizada, intenta compartirla ahora.",
                            Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onFinishEnterTransition() {
        super.onFinishEnterTransition();
        // Runs each time the enter transition finishes, overwriting the same capture file.
        new CreateImageBackgroundTask().execute();
    }

    /**
     * Captures the page view, scales it to one fifth on each side and blurs it with Images.blur.
     * It then writes the result as PNG to the private file fragment_effect.tmp. For example, a
     * 1080x1920 view becomes 216x384 before blurring.
     */
    private class CreateImageBackgroundTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                Bitmap bmp = Images.viewToBitmap(getView());
                long init = System.currentTimeMillis();

                getActivity().deleteFile("fragment_effect.tmp");
                FileOutputStream fos = getActivity().openFileOutput("fragment_effect.tmp", Context.MODE_PRIVATE);
                Bitmap smallImage = Bitmap.createScaledBitmap(bmp, bmp.getWidth() / 5, bmp.getHeight() / 5, true);

                // Each bitmap is recycled as soon as the next one has been made from it, so at
                // most two are held at once.
                bmp.recycle();

                Bitmap myCurrentViewBlurred = Images.blur(getActivity(), smallImage, 12);

                smallImage.recycle();

                myCurrentViewBlurred.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();

                myCurrentViewBlurred.recycle();

                long fin = System.currentTimeMillis();
                Log.d(TAG, "task time :" + (fin - init));
            } catch (Exception e) {
                // Any exception is logged and swallowed, and the task always returns null, so no
                // caller learns whether the file was written.
                Log.e(TAG, e.getMessage(), e);
            }
            return null;
        }
    }
}
