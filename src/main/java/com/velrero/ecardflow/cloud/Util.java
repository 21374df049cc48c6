/*
 * Converts between the card DTO and rows of the local card table, and supplies the sync account.
 * buildContentValues and buildContentValuesNoImages turn a Card into ContentValues. The first
 * includes checked image bytes and a phone owner given by the caller. The second has no image
 * columns and uses the current Parse user as owner. buildCard reads one row back through the
 * content resolver by its local _id. getAccount returns an account of type "ecardflow.com" and
 * adds one when the device has none.
 */
package com.velrero.ecardflow.cloud;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.soltevex.logger.Log;
import com.velrero.ecardflow.dto.Card;
import com.parse.ParseUser;

public class Util {

	private static final String		TAG			= Util.class.getName();
	/**
	 * Holds the same columns in the same order as Schema.Card.PROJECTION.
	 */
	private static final String[]	projection	= { Schema.Card._ID, Schema.Card.OBJECT_ID,
														Schema.Card.ADDRESS, Schema.Card.COMPANY,
														Schema.Card.EMAIL, Schema.Card.LOGO,
														Schema.Card.NAME, Schema.Card.PHONE,
														Schema.Card.PICTURE, Schema.Card.PROFESSION,
														Schema.Card.ROLE, Schema.Card.TEMPLATE,
														Schema.Card.PHONE_OWNER, Schema.Card.CARD_OWNER,
														Schema.Card.TYPE, Schema.Card.STATUS, 
														Schema.Card.WEB_SITE, Schema.Card.FACEBOOK, 
														Schema.Card.TWITTER, Schema.Card.UPDATED_AT, 
														Schema.Card.LAST_UPDATE_AT };

	/**
	 * _ID is not put, so an insert gets an autoincremented id. card.getUpdateAt() must be
	 * non-null, since both timestamp columns take its getTime() value in milliseconds.
	 */
	public static ContentValues buildContentValues(Card card, String phoneOwner) {
		Log.d(TAG, "Init -> buildContentValues");
		ContentValues result = new ContentValues();
		result.put(Schema.Card.OBJECT_ID, card.getObjectId());
		result.put(Schema.Card.ADDRESS, card.getAddress());
		result.put(Schema.Card.COMPANY, card.getCompany());
		result.put(Schema.Card.EMAIL, card.getEmail());
		result.put(Schema.Card.NAME, card.getName());
		result.put(Schema.Card.PHONE, card.getPhone());
		// Only store images that decode to a valid bitmap
		byte[] imageBytes = card.getPicture();
		if (imageBytes != null) {
			// Decoding serves only as a check. Bytes that BitmapFactory cannot decode give null,
			// and the column is then stored as null instead of keeping the bytes.
			Bitmap picture = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

			if (picture != null) {
				result.put(Schema.Card.PICTURE, imageBytes);
				// Only the original bytes are kept, not the decoded bitmap, so the bitmap is
				// recycled at once to free its pixel memory.
				picture.recycle();
			} else {
				// The cast selects the byte[] overload of put; a bare null would be ambiguous
				// among the overloads.
				result.put(Schema.Card.PICTURE, (byte[]) null);
			}
		} else {
			result.put(Schema.Card.PICTURE, (byte[]) null);
		}

		imageBytes = card.getLogo();
		if (imageBytes != null) {
			Bitmap logo = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

			if (logo != null) {
				result.put(Schema.Card.LOGO, imageBytes);
				logo.recycle();
			} else {
				result.put(Schema.Card.LOGO, (byte[]) null);
			}
		} else {
			result.put(Schema.Card.LOGO, (byte[]) null);
		}

		result.put(Schema.Card.PROFESSION, card.getProfession());
		result.put(Schema.Card.ROLE, card.getRole());
		result.put(Schema.Card.TEMPLATE, card.getTemplate());
		result.put(Schema.Card.PHONE_OWNER, phoneOwner);
		result.put(Schema.Card.CARD_OWNER, card.getOwner());
		result.put(Schema.Card.TYPE, card.getType());
		result.put(Schema.Card.STATUS, card.getStatus());
		result.put(Schema.Card.WEB_SITE, card.getWebSite());
		result.put(Schema.Card.FACEBOOK, card.getFacebook());
		result.put(Schema.Card.TWITTER, card.getTwitter());
		result.put(Schema.Card.UPDATED_AT, card.getUpdateAt().getTime());
		// Both columns get the same value: an update time of 1000 ms gives 1000 in both updateAt
		// and lastUpdateAt.
		result.put(Schema.Card.LAST_UPDATE_AT, card.getUpdateAt().getTime());
		Log.d(TAG, result.toString());
		return result;
	}

	/**
	 * Leaves the logo and picture keys out of the values entirely rather than setting them to
	 * null. It needs a signed-in Parse user, whose objectId becomes the phone owner.
	 */
	public static ContentValues buildContentValuesNoImages(Card card) {
		Log.d(TAG, "Init -> buildContentValuesNoImages");
		ContentValues result = new ContentValues();
		result.put(Schema.Card.OBJECT_ID, card.getObjectId());
		result.put(Schema.Card.ADDRESS, card.getAddress());
		result.put(Schema.Card.COMPANY, card.getCompany());
		result.put(Schema.Card.EMAIL, card.getEmail());
		result.put(Schema.Card.NAME, card.getName());
		result.put(Schema.Card.PHONE, card.getPhone());

		result.put(Schema.Card.PROFESSION, card.getProfession());
		result.put(Schema.Card.ROLE, card.getRole());
		result.put(Schema.Card.TEMPLATE, card.getTemplate());
		result.put(Schema.Card.PHONE_OWNER, ParseUser.getCurrentUser().getObjectId());
		result.put(Schema.Card.CARD_OWNER, card.getOwner());
		result.put(Schema.Card.TYPE, card.getType());
		result.put(Schema.Card.STATUS, card.getStatus());
		result.put(Schema.Card.WEB_SITE, card.getWebSite());
		result.put(Schema.Card.FACEBOOK, card.getFacebook());
		result.put(Schema.Card.TWITTER, card.getTwitter());
		result.put(Schema.Card.UPDATED_AT, card.getUpdateAt().getTime());
		result.put(Schema.Card.LAST_UPDATE_AT, card.getUpdateAt().getTime());
		Log.d(TAG, result.toString());
		return result;
	}

	public static Card buildCard(Context context, long id) {
		Log.d(TAG, "Init -> buildCard");
		Card result = null;
		ContentResolver cr = context.getContentResolver();
		// The id is bound as a selection argument: id 7 gives "_id=? " with the argument {"7"}.
		String selection = Schema.Card._ID + "=? ";
		String arguments = Long.toString(id);
		String[] selectionArguments = new String[] { arguments };
		Cursor cursor = cr.query(Schema.Card.CONTENT_URI, projection, selection, selectionArguments, null);
		// Only the first matching row is read. The method returns null when the cursor is null or
		// empty.
		if (cursor != null && cursor.moveToFirst()) {
			Log.d(TAG, "Card found ...");
			result = new Card();
			result.setObjectId(cursor.getString(cursor.getColumnIndex(Schema.Card.OBJECT_ID)));
			result.setAddress(cursor.getString(cursor.getColumnIndex(Schema.Card.ADDRESS)));
			result.setCompany(cursor.getString(cursor.getColumnIndex(Schema.Card.COMPANY)));
			result.setEmail(cursor.getString(cursor.getColumnIndex(Schema.Card.EMAIL)));
			result.setLogo(cursor.getBlob(cursor.getColumnIndex(Schema.Card.LOGO)));
			result.setName(cursor.getString(cursor.getColumnIndex(Schema.Card.NAME)));
			result.setPhone(cursor.getString(cursor.getColumnIndex(Schema.Card.PHONE)));
			//cursor.getBlob for profile picture.
			result.setPicture(cursor.getBlob(cursor.getColumnIndex(Schema.Card.PICTURE)));
			result.setProfession(cursor.getString(cursor.getColumnIndex(Schema.Card.PROFESSION)));
			result.setRole(cursor.getString(cursor.getColumnIndex(Schema.Card.ROLE)));
			result.setTemplate(cursor.getString(cursor.getColumnIndex(Schema.Card.TEMPLATE)));
			result.setWebSite(cursor.getString(cursor.getColumnIndex(Schema.Card.WEB_SITE)));
			result.setFacebook(cursor.getString(cursor.getColumnIndex(Schema.Card.FACEBOOK)));
			result.setTwitter(cursor.getString(cursor.getColumnIndex(Schema.Card.TWITTER)));
			// Type, status, phone owner and both timestamps are in the projection but are not
			// copied onto the returned Card.
			result.setId(cursor.getInt(cursor.getColumnIndex(Schema.Card._ID)));
			result.setOwner(cursor.getString(cursor.getColumnIndex(Schema.Card.CARD_OWNER)));
			// The cursor is closed in both branches once it has been read.
			if (!cursor.isClosed()) {
				cursor.close();
			}
		} else {
			Log.d(TAG, "Card not found ...");
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return result;
	}

	public static Account getAccount(Context context) {
		Log.d(TAG, "Init->getAccount");
		AccountManager accountManager = AccountManager.get(context);
		Account result = null;
		// If several accounts exist, the loop leaves the last one in result.
		Account[] accounts = accountManager.getAccountsByType("ecardflow.com");
		// The last account found is used
		for (Account account : accounts) {
			result = account;
			Log.d(TAG, "I found account " + result.toString());
		}
		// With no account of this type, one is created so callers get a non-null Account.
		if (result == null) {
			result = createDummyAccount(context);
		}
		return result;
	}

	private static Account createDummyAccount(Context context) {
		Log.d(TAG, "init -> createDummyAccount");
		AccountManager accountmanager = AccountManager.get(context);
		Account userAccount = new Account("ecardflow", "ecardflow.com");
		// Adds the account with an empty password and no user data. The same Account object is
		// returned whether or not the add succeeded.
		if (accountmanager.addAccountExplicitly(userAccount, "", null)) {
			Log.d(TAG, "Account added..");
		} else {
			Log.d(TAG, "Account added..");
		}
		return userAccount;
		
	}
}
