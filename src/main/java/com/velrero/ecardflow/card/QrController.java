/*
 * Starts the in-app QR scanner from a fragment and turns the text it returns into a Card. initScan
 * launches QrReaderActivity with REQUEST_CODE. The result intent arrives in the fragment's
 * onActivityResult, which hands it to parseQrReaderResult. That method reads the "SCAN_RESULT"
 * extra, unmarshals it as a vCard and copies the vCard's fields into a new Card. The two methods
 * share no state, only the extra names and the request code.
 */
package com.velrero.ecardflow.card;

import android.app.Fragment;
import android.content.Intent;

import com.soltevex.logger.Log;
import com.soltevex.vcard.VCardHelper;
import com.velrero.ecardflow.card.qr.QrReaderActivity;
import com.velrero.ecardflow.dto.Card;

import java.util.Calendar;

public class QrController {

    private static String TAG = QrController.class.getSimpleName();

    /**
     * Request code passed to startActivityForResult; QrReaderActivity also uses this value as its
     * result code.
     */
    public static final int REQUEST_CODE = 339;

    public void initScan(Fragment fragment) {
        Intent intentScan = new Intent(fragment.getActivity(), QrReaderActivity.class);
        intentScan.addCategory(Intent.CATEGORY_DEFAULT);
        // Extra that asks the scanner for QR codes only.
        intentScan.putExtra("SCAN_FORMATS", "QR_CODE");
        try {
            fragment.startActivityForResult(intentScan, REQUEST_CODE);
        } catch (Exception e) {
            // A failure to start the scanner, such as no matching activity, is only logged, so the
            // caller gets neither a result nor an error.
            Log.d(TAG, e.getMessage(), e);
        }
    }

    /**
     * Returns null when the intent is null, the text does not unmarshal, or the vCard's UID is not
     * one of this app's (fewer than three dash-separated parts).
     */
    public Card parseQrReaderResult(Intent intent) {
        Card card = null;
        Log.d(TAG, "parseQrReaderResult");
        if (intent != null) {
            String contents = intent.getStringExtra("SCAN_RESULT");
            VCardHelper.VCard vcard = VCardHelper.unmarshal(contents);
            Log.d(TAG, "Unmarshaled object :" + (vcard != null ? vcard.toString() : "Null"));
            // Example: the UID "a-b-c" splits into three parts and passes, while "a-b" gives two
            // parts and the method returns null; a UID with more than three parts also passes, and
            // the extra parts are ignored.
            if(vcard != null && vcard.getUid() != null && vcard.getUid().split("\\-").length > 2){
                // UID is expected as "<prefix>-<objectId>-<template>"
                String[] external = vcard.getUid().split("\\-");
                card = new Card();
                card.setObjectId(external[1]);
                // Only the first address is kept, and an empty address list leaves the address
                // null.
                card.setAddress(vcard.getAddress().size() > 0 ? vcard.getAddress().get(0) : null);
                card.setCompany(vcard.getCompany());
                card.setEmail(vcard.getEmail());
                card.setName(vcard.getName());
                card.setPhone(vcard.getTelephone());
                card.setProfession(vcard.getTitle());
                card.setRole(vcard.getRole());
                card.setTemplate(external[2]);
                card.setWebSite(vcard.getUrl());
                // Scanned cards get type -1 and owner "UNKNOWN".
                card.setType(-1);
                card.setOwner("UNKNOWN");
                // Two separate Calendar calls are made, so the created and updated times can
                // differ by a few milliseconds.
                card.setCreatedAt(Calendar.getInstance().getTime());
                card.setUpdateAt(Calendar.getInstance().getTime());
            }
        }
        return card;
    }
}
