package com.velrero.ecardflow.cloud;

/**
 * Names of the Parse classes and columns this app reads and writes. Each value must match the
 * server spelling exactly, case included: "Category", "Company", "CouponCategory",
 * "CustomTemplate" and "Name" are capitalised, while most other keys are not.
 */
public class ParseSchema {
	
	/**
	 * Keys of the built-in Parse user class.
	 */
	public static class User {
		/**
		 * "_User" is the reserved name Parse gives its user class, so it must not be renamed.
		 */
		public static final String	CLASS_NAME	= "_User";
		public static final String	EMAIL		= "email";
		public static final String	PASSWORD	= "password";
		public static final String	ADDITIONAL	= "additional";
		public static final String	USERNAME	= "username";
		public static final String	OBJECT_ID	= "objectId";
		public static final String	ACL			= "acl";
		public static final String	AUTH_DATA	= "authData";
		public static final String	CREATED_AT	= "createdAt";
		public static final String	UPDATE_AT	= "updatedAt";
		public static final String	NAME		= "name";
		public static final String	EMAIL_VERIFIED		= "emailVerified";
	}

	/**
	 * Keys of the remote Card class. Schema.Card holds the separate local SQLite column names,
	 * which differ in places (for example "updateAt" and "webSite").
	 */
	public static class Card {
		// The table
		public static final String	CLASS_NAME	= "Card";
		// The ACL ;)
		public static final String	ACL			= "acl";
		// Address of Card
		public static final String	ADDRESS		= "address";
		// Company or Business name
		public static final String	COMPANY		= "company";
		// Original Creation date
		public static final String	CREATED_AT	= "createdAt";
		// Card Email
		public static final String	EMAIL		= "email";
		// Card FaceBook User
		public static final String	FACEBOOK	= "facebook";
		// Logo of the company
		public static final String	LOGO		= "logo";
		// Name of the card
		public static final String	NAME		= "name";
		// ObjectID (Actual UUID)
		public static final String	OBJECT_ID	= "objectId";
		// Phone (Office Phone)
		public static final String	PHONE		= "phone";
		// Profile Picture
		public static final String	PICTURE		= "picture";
		// Profession
		public static final String	PROFESSION	= "profession";
		// Role of the user or position.
		public static final String	ROLE		= "role";
		// Status
		public static final String	STATUS		= "status";
		// Layout of the card
		public static final String	TEMPLATE	= "template";
		// Twitter user card account
		public static final String	TWITTER		= "twitter";
		// Last Updated 
		public static final String	UPDATED_AT	= "updatedAt";
		// Card Owner
		public static final String	USER		= "user";
		// Updated by
		public static final String	UPDATED_BY	= "updatedBy";
		// WebSite of the Card / Company
		public static final String	WEBSITE		= "website";
		// Custom template of the card
		public static final String	CUSTOM_TEMPLATE		= "CustomTemplate";
	}

	/**
	 * Links cards to users. PushHelper relies on content holding a Card pointer and toUser holding
	 * a user, so changing either key or its type stops card-update pushes from reaching
	 * recipients.
	 */
	public static class Activity {
		// The table
		public static final String	CLASS_NAME	= "Activity";
		// The ACL ;)
		public static final String	ACL			= "acl";
		// Point to card objectID
		public static final String	CONTENT		= "content";
		// Original Creation date
		public static final String	CREATED_AT	= "createdAt";
		// Sender ParseUser Object;
		public static final String	FROM_USER	= "fromUser";
		// ObjectID (Actual UUID)
		public static final String	OBJECT_ID	= "objectId";
		// Last Updated 
		public static final String	UPDATED_AT	= "updatedAt";
		// Updated by
		public static final String	UPDATED_BY	= "updatedBy";
		// Receiver ParseUser Object;
		public static final String	TO_USER		= "toUser";
		// Type of the activity
		public static final String	TYPE		= "type";
		// Status of the activity
		public static final String	STATUS		= "status";
	}

	/**
	 * The constant is UPDATE_AT here but UPDATED_AT in Card; both map to "updatedAt".
	 */
	public static class Zone {
		// The table
		public static final String	CLASS_NAME	= "Zone";
		// The ACL ;)
		public static final String	ACL			= "acl";
		// Original Creation date
		public static final String	CREATED_AT	= "createdAt";
		// ObjectID (Actual UUID)
		public static final String	OBJECT_ID	= "objectId";
		// Last Updated 
		public static final String	UPDATE_AT	= "updatedAt";
		//Location of the zone.
		public static final String LOCATION = "location";
		//Radius of the zone effect.
		public static final String RADIUS = "radius";

		
	}

	/**
	 * The constant is CODE, but the stored key is "codigo". Callers must use the constant rather
	 * than the English word.
	 */
	public static class Coupons {
		// The table
		public static final String	CLASS_NAME	= "Coupons";
		// The ACL ;)
		public static final String	ACL			= "acl";
		// Original Creation date
		public static final String	CREATED_AT	= "createdAt";
		// ObjectID (Actual UUID)
		public static final String	OBJECT_ID	= "objectId";
		// Last Updated 
		public static final String	UPDATE_AT	= "updatedAt";
		//The category pointer
		public static final String CATEGORY = "Category";
		//The zone from which belongs to.
		public static final String ZONE = "zone";
		//Coupon template or background image
		public static final String TEMPLATE = "template";
		//Second order coupon Category
		public static final String COUPON_CATEGORY = "CouponCategory";
		//The Company or user that belongs to
		public static final String COMPANY = "Company";
		//Coupon code
		public static final String CODE = "codigo";
		//Coupon title
		public static final String TITLE = "title";
		//Terms
		public static final String TERMS = "terms";
		//Date start availability 
		public static final String DATE_START = "date_start";
		//End date of the coupon
		public static final String DATE_END = "date_end";
		//Flag for delete field
		public static final String DELETED_STATE = "deletedState";
	}
	
	/**
	 * One row per coupon handed to a user.
	 */
	public static class CouponReceived {
		// The table
		public static final String	CLASS_NAME	= "CouponReceived";
		// The ACL ;)
		public static final String	ACL			= "acl";
		// Original Creation date
		public static final String	CREATED_AT	= "createdAt";
		// ObjectID (Actual UUID)
		public static final String	OBJECT_ID	= "objectId";
		// Last Updated 
		public static final String	UPDATE_AT	= "updatedAt";
		// The Coupon
		public static final String COUPON = "coupon";
		//The user who has received.
		public static final String USER = "user";
	}
	
	/**
	 * COUPON_CATEGORY_PARENT lets categories nest.
	 */
	public static class CouponCategory {
		// The table
		public static final String	CLASS_NAME	= "CouponCategory";
		// ObjectID (Actual UUID)
		public static final String	OBJECT_ID	= "objectId";
		// Category Name
		public static final String NAME = "name";
		// Coupon Category Parent
		public static final String COUPON_CATEGORY_PARENT = "CouponCategoryParent";
		//Flag for delete field
		public static final String DELETED_STATE = "deletedState";
	}
	
	/**
	 * Here the friendly-name key is "Name" with a capital N, unlike the lowercase "name"
	 * elsewhere.
	 */
	public static class Templates {
		// The table
		public static final String	CLASS_NAME	= "Templates";
		// Name of the template, Friendly Name
		public static final String NAME = "Name";
		// Original Creation date
		public static final String	CREATED_AT	= "createdAt";
		// Last Updated 
		public static final String	UPDATE_AT	= "updatedAt";
		// ObjectID (Actual UUID)
		public static final String	OBJECT_ID	= "objectId";
		// The ACL ;)
		public static final String	ACL			= "acl";
		// Background Image (Parse file)
		public static final String BG_IMAGE = "bg_image";
	}
	
	/**
	 * MD5 holds a checksum of the template package.
	 */
	public static class DefaultTemplates {
		// The table
		public static final String	CLASS_NAME	= "DefaultTemplates";
		// Name of the template
		public static final String NAME = "name";
		// Package String
		public static final String PACKAGE = "package";
		// Description
		public static final String DESCRIPTION = "description";
		// MD5 checksum
		public static final String MD5 = "md5";
	}
	
	/**
	 * Per-device registration record with a state and a logged-in flag.
	 */
	public static class GCMInstallation {
		public static final String	CLASS_NAME	= "GCMInstallation";
		// Installation identifier
		public static final String	P_INSTALLATION_ID	= "installationId";
		// Registration key
		public static final String	P_REG_KEY			= "regKey";
		// Enum: Enabled, Disabled
		public static final String	P_STATE				= "state";
		// Boolean flag - true: user logged or false: user is not logged
		public static final String	P_USER_LOGGED		= "userLogged";

		// Warning Don't Modify!
		public static class State {
			/**
			 * Rows store these exact strings, so changing the text breaks matching against
			 * existing data.
			 */
			public static final String	V_ENABLED	= "Enabled";
			public static final String	V_DISABLED	= "Disabled";
		}
	}
	
	/**
	 * Crash and exception reports sent from devices.
	 */
	public static class MobileLog {
		public static final String	CLASS_NAME	= "MobileLog";
		public static final String	PHONE_MODEL	= "phone_model";
		public static final String	OS_VERSION	= "os_version";
		public static final String	EXCEPTION	= "exception";
	}
	
	/**
	 * User-made templates, tied to a user and a company.
	 */
	public static class CustomTemplates {
		public static final String	CLASS_NAME	= "CustomTemplates";
		public static final String	NAME			= "name";
		public static final String	FILE			= "file";
		public static final String	FONT_NAME = "fontName";
		public static final String	FONT_COLOR = "fontColor";
		public static final String	USER = "user";
		public static final String	COMPANY = "company";
	}

	/**
	 * FROM_NAME and FROM_COMPANY are stored alongside FROM_USER.
	 */
	public static class CurrentShared {
		public static final String	CLASS_NAME	= "CurrentShared";
		public static final String	FROM_USER	= "fromUser";
		public static final String	FROM_NAME	= "fromName";
		public static final String	FROM_COMPANY	= "fromCompany";
		public static final String	CONTENT			= "content";
		public static final String	KEY			= "key";
	}
	
	/**
	 * Same fromUser/toUser/content keys as Activity.
	 */
	public static class Latency {
		public static final String	CLASS_NAME	= "Latency";
		public static final String	FROM_USER	= "fromUser";
		public static final String	TO_USER	= "toUser";
		public static final String CONTENT = "content";
	}
}
