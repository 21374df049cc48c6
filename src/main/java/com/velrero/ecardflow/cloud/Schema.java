/*
 * Defines the local SQLite layout for cached cards and for a key-value store. It also holds the
 * column names, content URI and MIME types used to reach the card table through a content
 * provider. CARD_TABLE_CREATION is assembled from the nested Card column constants, so renaming a
 * constant renames the column both in the CREATE statement and in every projection that uses it.
 * DB_SCHEMA joins the two CREATE statements into one string, with the card table first.
 */
package com.velrero.ecardflow.cloud;

import android.net.Uri;

public class Schema {
	public static final String	KEY_VALUE_TABLE			= "key_value";
	public static final String	CARD_TABLE			= "card";


	/**
	 * key_id is the text primary key, so there is one row per key. value holds the text and row_id
	 * an integer.
	 */
	public static final String	KEY_VALUE_TABLE_CREATION	= "create table " + KEY_VALUE_TABLE
																	+ " ("
																	+ "key_id"
																	+ " TEXT primary key UNIQUE,"
																	+ "value"
																	+ " TEXT,"
																	+ "row_id"
																	+ " INTEGER"
																	+ ");";

	/**
	 * _id autoincrements, so inserts can leave it out. Logo and picture are BLOB columns that hold
	 * raw image bytes. Type and both timestamps are INTEGER, and the rest are TEXT.
	 */
	public static final String	CARD_TABLE_CREATION			= "create table " + CARD_TABLE
																			+ " ("
																			+ Card._ID
																			+ " INTEGER primary key autoincrement,"
																			+ Card.OBJECT_ID
																			+ " TEXT,"
																			+ Card.ADDRESS
																			+ " TEXT,"
																			+ Card.COMPANY
																			+ " TEXT,"
																			+ Card.EMAIL
																			+ " TEXT,"
																			+ Card.LOGO
																			+ " BLOB," + Card.NAME
																			+ " TEXT,"
																			+ Card.PHONE
																			+ " TEXT,"
																			+ Card.PICTURE
																			+ " BLOB,"
																			+ Card.PROFESSION
																			+ " TEXT,"
																			+ Card.ROLE
																			+ " TEXT,"
																			+ Card.TEMPLATE
																			+ " TEXT,"
																			+ Card.PHONE_OWNER
																			+ " TEXT,"
																			+ Card.CARD_OWNER
																			+ " TEXT,"
																			+ Card.TYPE
																			+ " INTEGER,"
																			+ Card.STATUS
																			+ " TEXT,"
																			+ Card.WEB_SITE
																			+ " TEXT,"
																			+ Card.FACEBOOK
																			+ " TEXT,"
																			+ Card.TWITTER
																			+ " TEXT,"
																			+ Card.UPDATED_AT
																			+ " INTEGER,"
																			+ Card.LAST_UPDATE_AT
																			+ " INTEGER"
																			+ ");";


	/**
	 * The two statements are separated by a space after the semicolon that ends the first one.
	 */
	public static final String	DB_SCHEMA					= CARD_TABLE_CREATION + " "
																	+ KEY_VALUE_TABLE_CREATION;

	public static class Card {

		public static final String			STATUS				= "status";
		public static final String			LAST_UPDATE_AT				= "lastUpdateAt";
		/**
		 * The local column is "updateAt", which differs from the cloud field name "updatedAt" in
		 * ParseSchema.
		 */
		public static final String		UPDATED_AT= "updateAt";

		public static final String			_ID					= "_id";
		public static final String			OBJECT_ID					= "objectId";
		public static final String			ADDRESS				= "address";
		public static final String			COMPANY				= "company";
		public static final String			EMAIL				= "email";
		public static final String			LOGO				= "logo";
		public static final String			NAME				= "name";
		public static final String			PHONE				= "phone";
		public static final String			PICTURE				= "picture";
		public static final String			PROFESSION			= "profession";
		public static final String			ROLE				= "role";
		public static final String			TEMPLATE			= "template";
		public static final String			PHONE_OWNER		= "phoneOwner";
		public static final String			CARD_OWNER		= "cardOwner";
		public static final String			TYPE				= "type";
		public static final String			WEB_SITE			= "webSite";
		public static final String			FACEBOOK			= "facebook";
		public static final String			TWITTER			= "twitter";
		public static final String			AUTHORITY			= "com.velrero.ecardflow.cloud.CardContentProvider";
		public static final Uri				CONTENT_URI			= Uri.parse("content://"
																		+ AUTHORITY + "/"
																		+ Schema.CARD_TABLE);
		/**
		 * Follows the Android MIME convention: dir for a set of cards, item for a single card.
		 */
		public static final String			CONTENT_TYPE		= "vnd.android.cursor.dir/mt-card";
		public static final String			CONTENT_ITEM_TYPE	= "vnd.android.cursor.item/mt-card";
		/**
		 * Lists all 21 columns in the same order as CARD_TABLE_CREATION.
		 */
		public static final String[]		PROJECTION			= { _ID, OBJECT_ID, ADDRESS, COMPANY, EMAIL, LOGO,
																		NAME, PHONE, PICTURE, PROFESSION, ROLE, TEMPLATE,
																		PHONE_OWNER, CARD_OWNER, TYPE, STATUS, WEB_SITE, FACEBOOK, TWITTER, UPDATED_AT, LAST_UPDATE_AT		};
		/**
		 * 1001 and 1101 are distinct integer codes and must stay different from each other.
		 */
		public static final int				CARDS				= 1001;
		public static final int				CARDS_ID			= 1101;
	}

}
