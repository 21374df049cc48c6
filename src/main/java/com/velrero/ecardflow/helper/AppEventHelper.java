/*
 * Broadcasts app-wide UI and data events through the LocalBroadcastManager bound to the
 * Application instance, so only receivers in the same process that are registered for the matching
 * action string get them. Each method builds an Intent with a fixed action name and, where there
 * is a payload, adds one extra. Most extras use the action name plus an "_EXTRA" suffix as their
 * key. Every call goes through Application.getInstance(), so that instance must exist before any
 * event is sent.
 */
package com.velrero.ecardflow.helper;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.soltevex.logger.Log;
import com.velrero.ecardflow.Application;

public class AppEventHelper {
    private static final String TAG = AppEventHelper.class.getName();

    /**
     * Unlike the other events, the int option is stored under a key that is the same as the action
     * name, not a "_EXTRA" key.
     */
    public static void triggerProgressEvent(int opt) {
        Intent intent = new Intent("EVENT_ACTIONBAR_PROGRESS");
        intent.putExtra("EVENT_ACTIONBAR_PROGRESS", opt);

        LocalBroadcastManager.getInstance(Application.getInstance()).sendBroadcast(intent);
    }

    public static void triggerSplashEvent() {
        Intent intent = new Intent("EVENT_SPLASH_SCREEN");

        LocalBroadcastManager.getInstance(Application.getInstance()).sendBroadcast(intent);
    }

    /**
     * Both login overloads send the same action, so a receiver must allow for the name extra to be
     * absent.
     */
    public static void triggerLoginSuccessEvent() {
        Intent intent = new Intent("EVENT_LOGIN_SUCCESS");

        LocalBroadcastManager.getInstance(Application.getInstance()).sendBroadcast(intent);
    }

    public static void triggerLoginSuccessEvent(String name) {
        Intent intent = new Intent("EVENT_LOGIN_SUCCESS");
        intent.putExtra("EVENT_LOGIN_SUCCESS_EXTRA", name);

        LocalBroadcastManager.getInstance(Application.getInstance()).sendBroadcast(intent);
    }

    /**
     * The ids travel as a String array extra, which a receiver reads back with getStringArrayExtra
     * on the same key.
     */
    public static void triggerMyCardUpdatedEvent(final String[] ids) {
        Log.i(TAG, "triggerMyCardUpdatedEvent()");

        Intent intent = new Intent("EVENT_MY_CARDS_UPDATED");
        intent.putExtra("EVENT_MY_CARDS_UPDATED_EXTRA", ids);

        LocalBroadcastManager.getInstance(Application.getInstance()).sendBroadcast(intent);
    }

    public static void triggerNewCardReceivedEvent(final String id) {
        Log.i(TAG, "triggerNewCardReceivedEvent()");

        Intent intent = new Intent("EVENT_NEW_RECEIVED_CARD");
        intent.putExtra("EVENT_NEW_RECEIVED_CARD_EXTRA", id);

        LocalBroadcastManager.getInstance(Application.getInstance()).sendBroadcast(intent);
    }

    /**
     * The whole Bundle is nested as a single extra. A receiver must call getBundleExtra and then
     * read the inner keys.
     */
    public static void triggerGraphicReceivedCardUpdatedEvent(final Bundle extras) {
        Log.i(TAG, "triggerGraphicReceivedCardUpdatedEvent()");

        Intent intent = new Intent("EVENT_CARD_IMAGE_UPDATED");
        intent.putExtra("EVENT_CARD_IMAGE_UPDATED_EXTRA", extras);

        LocalBroadcastManager.getInstance(Application.getInstance()).sendBroadcast(intent);
    }

    /**
     * Uses the same nested-Bundle layout as the image update event, under its own action and extra
     * key.
     */
    public static void triggerNewCouponReceivedEvent(final Bundle extras) {
        Log.i(TAG, "init->triggerChangeCurrentPageRequiredEvent");

        Intent intent = new Intent("EVENT_NEW_COUPON_RECEIVED");
        intent.putExtra("EVENT_NEW_COUPON_RECEIVED_EXTRA", extras);

        LocalBroadcastManager.getInstance(Application.getInstance()).sendBroadcast(intent);
    }

    // INFO: the following are WaterMark events

    public static void triggerWaterMarkShowDrawer() {
        // Watermark events carry no extras, so the action string alone tells the receiver which
        // hint to show.
        Intent intent = new Intent("EVENT_WATER_MARK_SHOW_DRAWER");

        LocalBroadcastManager.getInstance(Application.getInstance()).sendBroadcast(intent);
    }

    public static void triggerWaterMarkShowMyCardActions() {
        Intent intent = new Intent("EVENT_WATER_MARK_SHOW_MY_CARD_ACTIONS");

        LocalBroadcastManager.getInstance(Application.getInstance()).sendBroadcast(intent);
    }

    public static void triggerWaterMarkShowReceivedCardActions() {
        Intent intent = new Intent("EVENT_WATER_MARK_SHOW_RECEIVED_CARD_ACTIONS");

        LocalBroadcastManager.getInstance(Application.getInstance()).sendBroadcast(intent);
    }

    public static void triggerWaterMarkShowReceivedCardOptions() {
        Intent intent = new Intent("EVENT_WATER_MARK_SHOW_RECEIVED_CARD_OPTIONS");

        LocalBroadcastManager.getInstance(Application.getInstance()).sendBroadcast(intent);
    }

    public static void triggerWaterMarkShowPictureSelection() {
        Intent intent = new Intent("EVENT_WATER_MARK_SHOW_PICTURE_SELECTION");

        LocalBroadcastManager.getInstance(Application.getInstance()).sendBroadcast(intent);
    }

    public static void triggerWaterMarkShowLogoSelection() {
        Intent intent = new Intent("EVENT_WATER_MARK_SHOW_LOGO_SELECTION");

        LocalBroadcastManager.getInstance(Application.getInstance()).sendBroadcast(intent);
    }
}
