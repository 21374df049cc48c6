/*
 * Finds nearby beacons in five fixed regions, looks up the cards published under them, and lets
 * the user import the checked cards into their own collection. Ranging starts from onCreateView;
 * the first non-empty ranging result is turned into lookup keys, then ranging is stopped and the
 * service disconnected, and the lookup runs on a background task whose result is posted back
 * through handler into publishedItems, which PublicAdapter reads directly. Twenty seconds after
 * each lookup newScanCycle reconnects, so scanning repeats in cycles until the get button cancels
 * the pending one. Pressing that button imports the checked cards off the main thread and then
 * closes the page.
 */
package com.velrero.ecardflow.views.impl;

import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.prilarex.aprilbrothersdk.Beacon;
import com.prilarex.aprilbrothersdk.BeaconManager;
import com.prilarex.aprilbrothersdk.Region;
import com.prilarex.aprilbrothersdk.utils.AprilL;
import com.velrero.ecardflow.R;
import com.velrero.ecardflow.cloud.ParseModelHelper;
import com.velrero.ecardflow.dto.Card;
import com.velrero.ecardflow.dto.PublishedItem;
import com.velrero.ecardflow.helper.AppEventHelper;
import com.velrero.ecardflow.helper.ModelHelper;
import com.velrero.ecardflow.system.SyncHelper;
import com.velrero.ecardflow.system.SyncMessage;
import com.velrero.ecardflow.views.AbstractPage;
import com.velrero.ecardflow.views.IShareView;
import com.parse.ParseUser;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class SharedPublicCardFragment extends AbstractPage<Card> implements IShareView, AdapterView.OnItemClickListener {
	private static final String TAG = SharedPublicCardFragment.class.getName();

	public static String ARGS = "ARGS_01";
    /**
     * Bound to the looper of the thread that builds the fragment; every UI update from background
     * tasks and each scan restart go through it, so they rely on that being the main thread.
     */
    private Handler handler = new Handler();
	private Bitmap background;
	private ListView listView;
	private ProgressBar progressBar;
	private Button getButton;
	private BeaconManager beaconManager;
	/**
	 * Never reset, so the retry limit in onFinishEnterTransition is shared by every enter
	 * transition of one instance.
	 */
	private int backgroundAttempts = 0;

	/**
	 * Holds the latest ranging result; cleared on every ranging callback and again whenever
	 * ranging stops.
	 */
	private ArrayList<Beacon> myBeacons;
	private ArrayList<PublishedItem> publishedItems;

	/**
	 * Starts a new scan cycle by showing the progress bar, hiding the list and reconnecting to the
	 * beacon service; it is scheduled 20 s after each lookup.
	 */
	private Runnable newScanCycle;
	/**
	 * Each region matches on proximity UUID alone, with major and minor left null, so every beacon
	 * carrying that UUID is ranged.
	 */
	private static final Region ALL_BEACONS_REGION_01 = new Region("ecardflow1", "8a200a14-33f9-4cfc-9140-71c944c5465d", null, null);
	private static final Region ALL_BEACONS_REGION_02 = new Region("ecardflow2", "dafd192f-e66a-4cf9-bf0d-44fbafeaec40", null, null);
	private static final Region ALL_BEACONS_REGION_03 = new Region("ecardflow3", "74c084ea-ca49-4f4d-861a-63dfa2785b91", null, null);
	private static final Region ALL_BEACONS_REGION_04 = new Region("ecardflow4", "3f629fcb-3c9e-45f7-82f7-7d6116ed92cb", null, null);
	private static final Region ALL_BEACONS_REGION_05 = new Region("ecardflow5", "7a661dc6-eef3-4d1e-875b-afab09d392a5", null, null);

	/**
	 * Must run after the views are found and before connectToService, since it creates
	 * beaconManager and the runnable that touches progressBar and listView.
	 */
	private void init(){

		myBeacons = new ArrayList<Beacon>();
		publishedItems = new ArrayList<PublishedItem>();
		AprilL.enableDebugLogging(true);

		beaconManager = new BeaconManager(getActivity().getApplication());
		beaconManager.setMonitoringExpirationMill(1200l);
		beaconManager.setRangingExpirationMill(1200l);
		beaconManager.setForegroundScanPeriod(2000, 100);

		beaconManager.setRangingListener(new BeaconManager.RangingListener() {

			@Override
			public void onBeaconsDiscovered(Region region, List<Beacon> rangedBeacons) {
				// Cleared even on empty callbacks; a null or empty result leaves the list empty
				// and starts no lookup.
				myBeacons.clear();
				if (rangedBeacons != null && rangedBeacons.size() > 0) {

					Log.i(TAG, rangedBeacons.get(0).getName());
					Log.i(TAG, "Found beacons: " + rangedBeacons.size());
					myBeacons.addAll(rangedBeacons);
					updatePublishedCardList();
				}
			}
		});

		beaconManager.setMonitoringListener(new BeaconManager.MonitoringListener() {
			@Override
			public void onEnteredRegion(Region region, List<Beacon> beacons) {

			}

			@Override
			public void onExitedRegion(Region region) {

			}
		});

		newScanCycle = new Runnable() { 
	         public void run() {

				// The runnable can still be pending on handler after the page closes; returning
				// here keeps it from touching views or reconnecting then.
				if(getActivity() == null || getActivity().isFinishing()){
					return;
				}

				progressBar.setVisibility(View.VISIBLE);
				listView.setVisibility(View.INVISIBLE);
				new AsyncTask() {

					@Override
					protected Object doInBackground(Object[] objects) {
						connectToService();
						return null;
					}
				}.execute();
	        }
	     };
	}

	private synchronized void updatePublishedCardList() {

		ArrayList<String> keys = new ArrayList<String>();
		for (Beacon rangedBeacon : myBeacons) {
			// The key is the UUID text followed by major and minor in decimal with no separator;
			// for example UUID U, major 4, minor 17 gives U417.
			String key = rangedBeacon.getProximityUUID() + Integer.toString(rangedBeacon.getMajor()) + Integer.toString(rangedBeacon.getMinor());
			keys.add(key);
		}
		final ArrayList<String> keysBack = keys;
		// The keys are built before this call because stopServices clears myBeacons; stopping
		// first also means no further callbacks refill the list while the lookup runs.
		stopServices();
		new AsyncTask() {

			@Override
			protected Object doInBackground(Object[] objects) {
				final ArrayList<PublishedItem> found = ParseModelHelper.getPublishedCard(keysBack);
				handler.post(new Runnable() {
					@Override
					public void run() {
						publishedItems.clear();
						publishedItems.addAll(found);
						// A fresh adapter is set each time, and setting an adapter clears the
						// list's checked positions, so earlier selections are lost.
						listView.setAdapter(new PublicAdapter());
						// An empty lookup keeps the spinner showing and disables the button, so
						// nothing can be submitted until cards are found.
						if(publishedItems.size() == 0 ){
							progressBar.setVisibility(View.VISIBLE);
							listView.setVisibility(View.INVISIBLE);
							getButton.setEnabled(false);
						}else{
							progressBar.setVisibility(View.INVISIBLE);
							listView.setVisibility(View.VISIBLE);
							getButton.setEnabled(true);
						}
					}
				});
				// Scheduled after every lookup, whether or not anything was found; this is what
				// restarts ranging after stopServices disconnected it.
				handler.postDelayed(newScanCycle, 20000);

				return null;
			}
		}.execute();
	}

	/**
	 * Returns the card references of the checked rows in list order; it relies on the list's
	 * choice mode recording checked positions.
	 */
	private List<String> getCardsSelected(){

		List<String> result = new ArrayList<String>();

		int cntChoice = listView.getCount();

		SparseBooleanArray sparseBooleanArray = listView.getCheckedItemPositions();
		for (int i = 0; i < cntChoice; i++) {
			if (sparseBooleanArray.get(i)) {
				PublishedItem publishedItem = (PublishedItem) listView.getItemAtPosition(i);
				String cardsId = publishedItem.getCardRef();
				com.soltevex.logger.Log.i(TAG, "Card selected :" + cardsId);
				result.add(cardsId);
			}
		}
		return result;
	}
			         
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		listView.setItemChecked(position, listView.isItemChecked(position));
	}

	/**
	 * A RemoteException from any stopRanging skips the remaining calls, including disconnect, and
	 * is only logged.
	 */
	private void stopServices(){
		try {
			myBeacons.clear();
			beaconManager.stopRanging(ALL_BEACONS_REGION_01);
			beaconManager.stopRanging(ALL_BEACONS_REGION_02);
			beaconManager.stopRanging(ALL_BEACONS_REGION_03);
			beaconManager.stopRanging(ALL_BEACONS_REGION_04);
			beaconManager.stopRanging(ALL_BEACONS_REGION_05);
			beaconManager.disconnect();
		} catch (RemoteException e) {
			android.util.Log.d(TAG, "Error while stopping ranging", e);
		}
	}

	/**
	 * Asynchronous: ranging starts only once the service reports ready, and discoveries then
	 * arrive through the ranging listener set in init.
	 */
	private void connectToService(){
		android.util.Log.i(TAG, "connectToService");
		beaconManager.connect(new BeaconManager.ServiceReadyCallback() {
			@Override
			public void onServiceReady() {
				try {
					android.util.Log.i(TAG, "connectToService");
					beaconManager.startRanging(ALL_BEACONS_REGION_01);
					beaconManager.startRanging(ALL_BEACONS_REGION_02);
					beaconManager.startRanging(ALL_BEACONS_REGION_03);
					beaconManager.startRanging(ALL_BEACONS_REGION_04);
					beaconManager.startRanging(ALL_BEACONS_REGION_05);
				} catch (RemoteException e) {
					com.soltevex.logger.Log.d(TAG, e.getMessage(), e);
				}
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * A newScanCycle still pending on handler guards itself against the detached activity.
	 */
	public void onDestroy(){
		super.onDestroy();
		if(background != null){
			background.recycle();
		}
		stopServices();
	}

	@Override
	protected void onStartExitTransition(){
		super.onStartExitTransition();
		ImageView imageView = (ImageView)getView().findViewById(R.id.share_background);
		imageView.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onFinishEnterTransition(){

		super.onFinishEnterTransition();

		try{

			if(background != null){
				background.recycle();
			}
			backgroundAttempts ++;

			// The file is not written here, so a missing file is treated as not yet available and
			// retried.
			FileInputStream fis = getActivity().openFileInput("fragment_effect.tmp");
			background = BitmapFactory.decodeStream(fis);
			fis.close();

			ImageView imageView = (ImageView)getView().findViewById(R.id.share_background);
			BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), background);
			imageView.setImageDrawable(bitmapDrawable);
			imageView.setVisibility(View.VISIBLE);

			ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(imageView, "alpha", 0.f ,1f);
			objectAnimator.setDuration(300);
			objectAnimator.start();

		}catch(FileNotFoundException e){

			// Trace: the first call sets attempts to 1 and retries after 150 ms, the second sets
			// it to 2 and retries, the third sets it to 3 and stops; any other exception is only
			// logged.
			com.soltevex.logger.Log.e(TAG, e.getMessage(), e);
			// retry loading the background at most twice
			if(backgroundAttempts < 3){
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						onFinishEnterTransition();
					}
				}, 150);
			}

		}catch(Exception e){
			com.soltevex.logger.Log.e(TAG, e.getMessage(), e);
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		final View view = inflater.inflate(R.layout.v2_shared_public_card, container, false);
		listView = (ListView)view.findViewById(R.id.published_list);
		progressBar = (ProgressBar)view.findViewById(R.id.progressBarSearch);
		getButton = (Button)view.findViewById(R.id.get_card);

		// connectToService below starts the first scan cycle and needs the beaconManager created
		// here.
		init();
		connectToService();
		listView.setAdapter(new PublicAdapter());
		listView.setOnItemClickListener(this);

		// consumes clicks on the root so they don't reach the views below
		view.findViewById(R.id.root_view).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		getButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				final List<String> selected = getCardsSelected();
				if(selected.size() == 0){

					Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
					listView.startAnimation(shake);

				}else{

					// Cancelling the next cycle keeps ranging from restarting during the import or
					// after the page closes.
					if(newScanCycle != null){
						handler.removeCallbacks(newScanCycle);
					}

					AppEventHelper.triggerProgressEvent(1);
                    com.soltevex.logger.Log.d(TAG, "selected:" + selected.size());

					new AsyncTask(){
						@Override
						protected Object doInBackground(Object[] params) {
							importPublicCard(selected);
							return null;
						}

						@Override
						protected void onPostExecute(Object o) {
							AppEventHelper.triggerProgressEvent(0);
							if(getActivity() != null && !getActivity().isFinishing()){
								getActivity().onBackPressed();
							}
							super.onPostExecute(o);
						}
					}.execute();

				}
			}
		});

		return view;

	}

	@Override
	public String getPageName() {
		return "SharedPublicCardFragment";
	}

	/**
	 * Runs on the task's background thread. Each save is posted to handler, and those posts are
	 * queued before the task's result, so on the main looper they run before onPostExecute closes
	 * the page.
	 */
	private void importPublicCard(List<String> cardIds){

		List<Card> cards = ParseModelHelper.getInstance().getCardsById(cardIds, false);
		final String userKey = ParseUser.getCurrentUser().getObjectId();

		for(final Card card : cards){

			handler.post(new Runnable() {
				@Override
				public void run() {

                    if(card != null) {

                        if (!ModelHelper.isMyCard(card.getObjectId())) {

                            // Both save paths share this callback, which confirms the import and
                            // requests a sync of that card for the current user.
                            ModelHelper.OnFinishCallback onFinishCallback = new ModelHelper.OnFinishCallback() {

                                @Override
                                public void call() {
                                    Toast.makeText(
                                            getActivity(),
                                            getString(R.string.v2_share_by_qr_msj),
                                            Toast.LENGTH_LONG).show();

                                    // request a sync for the imported card
                                    SyncMessage syncMessage = new SyncMessage(SyncMessage.SyncType.SYNCHRONIZE_SCANNED_CARD);
                                    syncMessage.setCode(card.getObjectId());
                                    syncMessage.setUserKey(userKey);
                                    SyncHelper.triggerRequiredSync(syncMessage);
                                }

                            };


                            // A non-negative result is an existing local id, so the card takes
                            // that id and is updated rather than saved a second time.
                            int _id = ModelHelper.existCard(card.getObjectId());

                            if (_id >= 0) {
                                card.setId(_id);
                                ModelHelper.saveUpdatedCard(card, onFinishCallback);
                            } else {
                                ModelHelper.saveNewCard(card, onFinishCallback);
                            }
                        }
                    }else{
                        Toast.makeText(
                                getActivity(),
                                getString(R.string.v2_import_by_qr_msj_err01),
                                Toast.LENGTH_LONG).show();
                    }

				}
			});

        }

	}

	class Holder {
		TextView contactName;
		TextView contactEmail;
	}

	/**
	 * Reads publishedItems live, so it must only be used on the thread that changes that list.
	 */
	class PublicAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return publishedItems.size();
		}

		@Override
		public Object getItem(int position) {
			return publishedItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return publishedItems.get(position).hashCode();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Holder holder;

			if (convertView == null) {

				holder = new Holder();

				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.v2_contact_wireless, null);

				holder.contactName = (TextView) convertView.findViewById(R.id.contact_name);
				holder.contactEmail = (TextView) convertView.findViewById(R.id.contact_email);

				convertView.setTag(holder);
			}

			holder = (Holder) convertView.getTag();

			PublishedItem publishedItem = publishedItems.get(position);
			holder.contactName.setText(publishedItem.getName());
			holder.contactEmail.setText(publishedItem.getCompany());

			return convertView;
		}
	}

}
