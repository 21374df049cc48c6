/*
 * Shows one-time hint overlays on the card screens and records when each is dismissed. Each hint
 * has a FIRST_TIME_ key in local storage, built from a screen fragment's class name plus an
 * optional suffix; a null or true value means it may still show, and the matching disable method
 * writes false for good. A static flag per hint keeps it from being added twice while the process
 * lives. Some hints also need cards to exist, counted through the Card content provider, and some
 * wait for another to be dismissed: the logo hint follows the picture hint, the second
 * received-cards hint follows the first.
 */
package com.velrero.ecardflow.helper;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.soltevex.logger.Log;
import com.soltevex.storage.IStorage;
import com.velrero.ecardflow.Application;
import com.velrero.ecardflow.FragmentHelper;
import com.velrero.ecardflow.cloud.Schema;
import com.velrero.ecardflow.views.impl.FirstTimeFragment;
import com.velrero.ecardflow.views.impl.MyCardsFragment;
import com.velrero.ecardflow.views.impl.NewCardStepTwoFragment;
import com.velrero.ecardflow.views.impl.ReceivedCardsFragment;
import com.velrero.ecardflow.views.watermark.LongPressMyCardFragment;
import com.velrero.ecardflow.views.watermark.LongPressReceivedCardFragment;
import com.velrero.ecardflow.views.watermark.SwipeLeftToRightFragment;
import com.velrero.ecardflow.views.watermark.TouchCenterLogoFragment;
import com.velrero.ecardflow.views.watermark.TouchCenterPictureFragment;
import com.velrero.ecardflow.views.watermark.TouchReceivedCardFragment;
import com.parse.ParseUser;

public class WaterMarkHelper {
    /**
     * Set once a hint's fragment is added and never cleared in this class, so an undismissed hint
     * returns only after the process restarts.
     */
    private static boolean isShowWaterMarkDrawer = false;
    private static boolean isShowWaterMarkCardActionOnMyCards = false;
    private static boolean isShowWaterMarkPersonImagesSelection = false;
    private static boolean isShowWaterMarkLogoImagesSelection = false;
    private static boolean isShowWaterMarkCardActionOnReceivedCards01 = false;
    private static boolean isShowWaterMarkCardActionOnReceivedCards02 = false;

    private static final String TAG = WaterMarkHelper.class.getName();

    public static void showWaterMarkDrawer(Activity activity) {
        if (!isShowWaterMarkDrawer) {
            IStorage storage = Application.getInstance().getLocalStorage();
            // The key comes from the fragment's full class name, so renaming or moving that class
            // gives a new key and shows the hint again.
            String keyStoreFirstTime = "FIRST_TIME_" + FirstTimeFragment.class.getName();
            Boolean firstTime = storage.get(keyStoreFirstTime);
            if (firstTime == null || firstTime) {
                Log.i(TAG, "Show SwipeLeftToRightFragment watermark");
                FragmentHelper.add(FragmentHelper.AddingOpt.FADE, activity, new SwipeLeftToRightFragment());
                isShowWaterMarkDrawer = true;
            }
        }
    }

    public static void disableWaterMarkDrawer() {
        IStorage storage = Application.getInstance().getLocalStorage();
        String keyStoreFirstTime = "FIRST_TIME_" + FirstTimeFragment.class.getName();
        // False is the only value that stops the hint; the show methods treat a missing key like
        // true.
        storage.save(keyStoreFirstTime, new Boolean(false));
    }

    public static void showWaterMarkCardActionOnMyCards(Activity activity) {
        if (!isShowWaterMarkCardActionOnMyCards) {
            IStorage storage = Application.getInstance().getLocalStorage();
            String keyStoreFirstTime = "FIRST_TIME_" + MyCardsFragment.class.getName();
            Boolean firstTime = storage.get(keyStoreFirstTime);
            // Counted on the calling thread, unlike the received-cards hints, which count on a
            // background thread.
            int count = countMyCard();
            Log.i(TAG, "Count item on adapter:" + count);
            // Example: key missing and 3 cards, the hint is added; with 0 cards nothing is added
            // and the flag stays false, so a later call can still show it.
            if ((firstTime == null || firstTime) && count > 0) {
                Log.i(TAG, "Show LongPressMyCardFragment watermark");
                FragmentHelper.add(FragmentHelper.AddingOpt.FADE, activity, new LongPressMyCardFragment());
                isShowWaterMarkCardActionOnMyCards = true;

            }
        }
    }

    public static void disableWaterMarkCardActionOnMyCards() {
        IStorage storage = Application.getInstance().getLocalStorage();
        String keyStoreFirstTime = "FIRST_TIME_" + MyCardsFragment.class.getName();
        storage.save(keyStoreFirstTime, new Boolean(false));
    }

    public static void showWaterMarkPictureImagesSelection(Activity activity) {
        if (!isShowWaterMarkPersonImagesSelection) {
            IStorage storage = Application.getInstance().getLocalStorage();
            // The _01 and _02 suffixes give the picture and logo hints of the same screen separate
            // keys.
            String keyStoreFirstTime = "FIRST_TIME_" + NewCardStepTwoFragment.class.getName() + "_01";
            Boolean firstTime = storage.get(keyStoreFirstTime);
            if (firstTime == null || firstTime) {
                FragmentHelper.add(FragmentHelper.AddingOpt.FADE, activity, new TouchCenterPictureFragment());
                isShowWaterMarkPersonImagesSelection = true;
            }
        }
    }

    public static void showWaterMarkLogoImagesSelection(Activity activity) {
        if (!isShowWaterMarkLogoImagesSelection) {
            IStorage storage = Application.getInstance().getLocalStorage();
            String keyStoreFirstTime = "FIRST_TIME_" + NewCardStepTwoFragment.class.getName() + "_02";
            Boolean firstTime = storage.get(keyStoreFirstTime);
            // Only once the picture hint has been put away (its _01 key stored as false), so the
            // two never lie over each other.
            Boolean pictureFirstTime = storage.get("FIRST_TIME_" + NewCardStepTwoFragment.class.getName() + "_01");
            if ((firstTime == null || firstTime) && pictureFirstTime != null && !pictureFirstTime) {
                FragmentHelper.add(FragmentHelper.AddingOpt.FADE, activity, new TouchCenterLogoFragment());
                isShowWaterMarkLogoImagesSelection = true;
            }
        }
    }


    /**
     * Stores false for the picture hint, which is also what lets the logo hint show.
     */
    public static void disableWaterMarkPersonImagesSelection() {
        IStorage storage = Application.getInstance().getLocalStorage();
        String keyStoreFirstTime = "FIRST_TIME_" + NewCardStepTwoFragment.class.getName() + "_01";
        storage.save(keyStoreFirstTime, new Boolean(false));
    }

    public static void disableWaterMarkLogoImagesSelection() {
        IStorage storage = Application.getInstance().getLocalStorage();
        String keyStoreFirstTime = "FIRST_TIME_" + NewCardStepTwoFragment.class.getName() + "_02";
        storage.save(keyStoreFirstTime, new Boolean(false));
    }

    /**
     * Reads the _01 key in onPreExecute on the main thread, counts received cards in
     * doInBackground, then decides in onPostExecute back on the main thread.
     */
    public static void showWaterMarkCardOptionsOnReceivedCards(final Activity activity) {
       new AsyncTask(){
           private Boolean firstTime;
           private int count;

           @Override
           protected void onPreExecute() {
               super.onPreExecute();

               IStorage storage = Application.getInstance().getLocalStorage();
               String keyStoreFirstTime = "FIRST_TIME_" + ReceivedCardsFragment.class.getName() + "_01";
               firstTime = storage.get(keyStoreFirstTime);
           }

           @Override
           protected Object doInBackground(Object[] params) {
               count = countReceivedCard();
               return null;
           }

           @Override
           protected void onPostExecute(Object o) {
               super.onPostExecute(o);
               // The activity may have finished while the count ran, so it is checked before
               // adding. Testing the static flag here rather than at entry means two overlapping
               // calls add only one fragment, because onPostExecute calls run one after another on
               // the main thread.
               if (!isShowWaterMarkCardActionOnReceivedCards01 && activity != null && !activity.isFinishing()) {
                   if ((firstTime == null || firstTime) && count > 0) {

                       FragmentHelper.add(FragmentHelper.AddingOpt.FADE, activity, new TouchReceivedCardFragment());
                       isShowWaterMarkCardActionOnReceivedCards01 = true;
                   }
               }
           }
       }.execute();

    }

    /**
     * The second received-cards hint needs _01 stored as false, _02 missing or true, and at least
     * one received card. The storage handle fetched in onPreExecute is reused in onPostExecute to
     * read _02.
     */
    public static void showWaterMarkCardActionOnReceivedCards(final Activity activity) {

        new AsyncTask(){
            private Boolean firstTime;
            private int count;
            private IStorage storage;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                storage= Application.getInstance().getLocalStorage();
                String keyStoreFirstTime = "FIRST_TIME_" + ReceivedCardsFragment.class.getName() + "_01";
                firstTime  = storage.get(keyStoreFirstTime);
            }

            @Override
            protected Object doInBackground(Object[] params) {
                count = countReceivedCard();
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                if (!isShowWaterMarkCardActionOnReceivedCards02 && activity != null && !activity.isFinishing()) {
                    String keyStoreFirstTime = "FIRST_TIME_" + ReceivedCardsFragment.class.getName() + "_02";
                    Log.d(TAG, "Show " + keyStoreFirstTime);
                    // Shadows the field; this.firstTime below is still the _01 value read earlier.
                    Boolean firstTime = storage.get(keyStoreFirstTime);

                    // Only shown once the first received-cards watermark has been dismissed
                    if (firstTime == null || (firstTime != null && firstTime)) {
                        // Example: _01 false, _02 missing, 2 received cards, so it is shown. With
                        // _01 missing the first hint has not been dismissed and nothing is added.
                        if (this.firstTime != null  && !this.firstTime  && count > 0 ) {
                            FragmentHelper.add(FragmentHelper.AddingOpt.FADE, activity,new LongPressReceivedCardFragment());
                            isShowWaterMarkCardActionOnReceivedCards02 = true;
                        }
                    }
                }
            }
        }.execute();
    }

    /**
     * Stores false for the first received-cards hint, which also makes the second one eligible.
     */
    public static void disableWaterMarkCardActionOnReceivedCards01() {
        IStorage storage = Application.getInstance().getLocalStorage();
        String keyStoreFirstTime = "FIRST_TIME_" + ReceivedCardsFragment.class.getName() + "_01";
        storage.save(keyStoreFirstTime, new Boolean(false));
    }

    /**
     * Stores false so the long-press hint on received cards never shows again.
     */
    public static void disableWaterMarkCardActionOnReceivedCards02() {
        IStorage storage = Application.getInstance().getLocalStorage();
        String keyStoreFirstTime = "FIRST_TIME_" + ReceivedCardsFragment.class.getName() + "_02";
        storage.save(keyStoreFirstTime, new Boolean(false));
    }



    /**
     * Counts the current Parse user's own cards on this phone: rows where the user is both phone
     * owner and card owner and status is not "deleted". Only _id is fetched because only the row
     * count is used; a null cursor counts as 0.
     */
    private static int countMyCard() {

        String userKey = ParseUser.getCurrentUser().getObjectId();
        assert userKey != null;

        // The is-null test is needed because in SQL a null status compared with != is not true, so
        // cards with no status would otherwise be left out.
        String selection = "phoneOwner=? AND cardOwner=? AND ([status] is null or [status] !=?)";

        String[] selectionArgs = {userKey, userKey,
                "deleted"};

        ContentResolver contentResolver = Application.getInstance().getContentResolver();
        Uri uri = Schema.Card.CONTENT_URI;
        Cursor cursor = contentResolver.query(uri, new String[]{"_id"}, selection, selectionArgs, null);
        int count = 0;
        if(cursor != null){
            count = cursor.getCount();
            cursor.close();
        }

        return count;
    }

    /**
     * Same query with cardOwner != the user: cards on this phone that belong to someone else,
     * which is what the received-cards hints count.
     */
    private static int countReceivedCard(){
        String userKey = ParseUser.getCurrentUser().getObjectId();
        assert userKey != null;
        String selection = "phoneOwner=? AND cardOwner!=? AND ([status] is null or [status] !=?)";

        String[] selectionArgs = {userKey, userKey,
                "deleted"};

        ContentResolver contentResolver = Application.getInstance().getContentResolver();
        Uri uri = Schema.Card.CONTENT_URI;
        Cursor cursor = contentResolver.query(uri, new String[]{"_id"}, selection, selectionArgs, null);
        int count = 0;
        if(cursor != null){
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }





}
