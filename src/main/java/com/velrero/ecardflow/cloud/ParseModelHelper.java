/*
 * Wraps the Parse SDK for a business-card app. It covers account sign-up and password reset,
 * reading Card rows into Card DTOs, listing cards received through Activity rows, sharing a card
 * by email or phone, publishing one card under a key, and loading zipped custom templates. Sharing
 * runs in two steps: a receptor lookup fills a map of users keyed by objectId, then one Activity
 * row is saved per user, and each email or number that matched nobody is saved as a Latency row
 * instead. Every query, save, fetch and file download here is a blocking SDK call. Most errors are
 * logged and returned as false, an empty list or null rather than thrown.
 */
package com.velrero.ecardflow.cloud;

import com.soltevex.logger.Log;
import com.velrero.ecardflow.dto.Card;
import com.velrero.ecardflow.dto.PublishedItem;
import com.velrero.ecardflow.dto.Template;
import com.velrero.ecardflow.util.ZipUtil;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParseModelHelper {

	/**
	 * Lazily created singleton; the class has no instance fields, so the instance only serves as
	 * the receiver for the non-static methods.
	 */
	private static ParseModelHelper _instance;

	private static String TAG = ParseModelHelper.class.getSimpleName();

	private ParseModelHelper() {
		
	}
	
	/**
	 * Synchronized so that two threads calling at once cannot each create an instance.
	 */
	public static synchronized ParseModelHelper getInstance() {
		if (_instance == null) {
			_instance = new ParseModelHelper();
		}
		return _instance;
	}
	
	/**
	 * Returns true only when signUp completes without a ParseException. The email is stored
	 * lowercased while username and name keep their case, and a null email throws before any
	 * network call.
	 */
	public static Boolean register(String username, String password,
			String fullName, String email) {
		Boolean signup = true;
		String lowerEmail = email.toLowerCase();
		ParseUser user = new ParseUser();
		user.setUsername(username);
		user.setPassword(password);
		user.put("name", fullName);
		user.setEmail(lowerEmail);
		try {
			user.signUp();
		} catch (ParseException e) {
			signup = false;
			Log.e(TAG, e.getMessage(), e);
		}
		return signup;
	}

	/**
	 * Any exception, not only ParseException, maps to false, so true only means the reset request
	 * went through without error.
	 */
	public static boolean resetPassword(String email) {
		try {
			Log.d(TAG, "resetPassword for email:" + email);
			ParseUser.requestPasswordReset(email);
			return true;
		} catch (Exception e) {
			Log.d(TAG, e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Matches Latency rows whose toUser string equals the argument and loads only that one key,
	 * since only whether any row exists matters. A query error also gives false, so it cannot be
	 * told apart from no match.
	 */
	public static boolean haveCardInLatency(String email) {
		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Latency");
		query.selectKeys(Arrays.asList(new String[] { "toUser" }));
		query.whereEqualTo("toUser", email);
		boolean found = false;
		try {
			List<ParseObject> checks = query.find();
			if (null != checks) {
				found = (checks.size() > 0);
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		return found;
	}

	/**
	 * count() avoids downloading rows, and IGNORE_CACHE forces a network round trip, so being
	 * offline ends in the catch and returns false.
	 */
	public static boolean haveCardInCloud(String userKey) {
		boolean found = false;
		Log.d(TAG, "Init -> haveCardInCloud");
		ParseObject user = ParseUser.createWithoutData("_User", userKey);
		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Card");
		query.setCachePolicy(ParseQuery.CachePolicy.IGNORE_CACHE);
		query.whereNotEqualTo("status", "deleted");
		query.whereEqualTo("user", user);
		try {
			int count = query.count();
			if (count > 0) {
				found = true;
			}
		} catch (ParseException e) {
			Log.d(TAG, e.getMessage(), e);
		}
		return found;
	}

	/**
	 * Create a list of object Card from Cloud.
	 * 
	 * @return List of cards.
	 */
	public ArrayList<Card> getCards(String userKey) {
		// Without images, picture and logo stay null on each returned card.
		return getCards(userKey, false);
	}

	/**
	 * Same mapping as getCards(String, boolean), but filtered by object ids instead of owner.
	 * NETWORK_ELSE_CACHE lets it fall back to cached results when the network fails. Type 0 is set
	 * here while receivedCards sets 1, which is what separates the two kinds of list.
	 */
	public ArrayList<Card> getCardsById(List<String> objectsIds,
			boolean withImages) {
		Log.d(TAG, "Init -> getCardsById");
		ArrayList<Card> cards = new ArrayList<Card>();
		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Card");
		query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
		query.whereNotEqualTo("status", "deleted");
		query.whereContainedIn("objectId", objectsIds);
		try {
			List<ParseObject> objects = query.find();
			for (ParseObject object : objects) {
				ParseFile picture = null;
				ParseFile logo = null;
				// When withImages is false, the null files make getCardFromParseObject skip both
				// downloads.
				if (withImages) {
					picture = (ParseFile) object.get("picture");
					logo = (ParseFile) object.get("logo");
				}
				Card card = getCardFromParseObject(object, picture, logo);
				card.setType(0);
				cards.add(card);
			}
		} catch (ParseException e) {
			Log.d(TAG, e.getMessage(), e);
		}
		Log.d(TAG, "Card founds :" + cards.size());
		return cards;
	}

	public ArrayList<Card> getCards(String userKey, boolean withImages) {
		Log.d(TAG, "Init -> getCards");
		ArrayList<Card> cards = new ArrayList<Card>();
		// createWithoutData only builds a pointer from the key; it does not call the network.
		ParseObject user = ParseUser.createWithoutData("_User", userKey);
		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Card");
		query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
		query.whereNotEqualTo("status", "deleted");
		query.whereEqualTo("user", user);
		try {
			List<ParseObject> objects = query.find();
			for (ParseObject object : objects) {
				ParseFile picture = null;
				ParseFile logo = null;
				if (withImages) {
					picture = (ParseFile) object.get("picture");
					logo = (ParseFile) object.get("logo");
				}
				Card card = getCardFromParseObject(object, picture, logo);
				card.setType(0);
				cards.add(card);
			}
		} catch (ParseException e) {
			Log.d(TAG, e.getMessage(), e);
		}
		Log.d(TAG, "Card founds :" + cards.size());
		return cards;
	}

	/**
	 * Getting a list of received card.
	 * 
	 * @return List of Cards.
	 */
	public List<Card> receivedCards(String userKey) {
		return receivedCards(userKey, false);
	}

	/**
	 * Keeps the first Activity seen for each content card id and deletes every later one on the
	 * server, so repeated sends of a card show once. Example: A1 (card X), A2 (card Y), A3 (card
	 * X) returns [A1, A2] and deletes A3. Any exception ends the loop, and the activities after it
	 * are left out of the result.
	 */
	private List<ParseObject> cleanDuplicateReceivedCard(List<ParseObject> activities){
		Map<String, Integer> counter = new HashMap<String, Integer>();
		List<ParseObject> filtered = new ArrayList<ParseObject>();
		try {
			if (null != activities) {
				if (activities.size() > 0) {
					for (ParseObject activityInParse : activities) {
						ParseObject card = activityInParse.getParseObject("content");
						if(counter.containsKey(card.getObjectId())){
							Log.d(TAG, "Received card duplicated..");
							activityInParse.delete();
						}else {
							filtered.add(activityInParse);	
							counter.put(card.getObjectId(), 1);
						}
					}
				}
			}
		} catch (Exception e) {
			Log.d(TAG, e.getMessage(), e);
		}
		return filtered;
	}
	
	/**
	 * Fetches the full Card row by id and copies the picture and logo bytes onto the DTO. A
	 * missing file leaves that field as it was, and an error partway leaves the card partly
	 * filled.
	 */
	public void bindImagesOnCard(Card card) {
		ParseObject parseObjectEmptyCard = ParseObject.createWithoutData("Card", card.getObjectId());
		try {
			ParseObject parseObject = parseObjectEmptyCard.fetch();
			if(parseObject.get("picture") != null){
				ParseFile picture = (ParseFile) parseObject.get("picture");
				card.setPicture(picture.getData());
			}
			
			if(parseObject.get("logo") != null){
				ParseFile logo = (ParseFile) parseObject.get("logo");
				card.setLogo(logo.getData());
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}
	
	/**
	 * Received cards come from Activity rows addressed to the user. Including content and
	 * content.user brings the card and its owner in the same query, so the mapper normally needs
	 * no extra fetch. IGNORE_CACHE makes every call go to the network.
	 */
	public List<Card> receivedCards(String userKey, boolean withImages) {
		Log.d(TAG, "Init receivedCards");
		List<Card> received = new ArrayList<Card>();
		Log.d(TAG, "Get received card for user:" + userKey);
		ParseObject user = ParseUser.createWithoutData("_User", userKey);
		ParseQuery<ParseObject> queryReceived = new ParseQuery<ParseObject>(
				"Activity");
		queryReceived.setCachePolicy(ParseQuery.CachePolicy.IGNORE_CACHE);
		queryReceived.whereEqualTo("toUser", user);
		queryReceived.include("content");
		queryReceived.include("content.user");
		try {
			List<ParseObject> activities = queryReceived.find();
			// Deduplication runs before mapping because it also deletes the extra Activity rows on
			// the server.
			activities = cleanDuplicateReceivedCard(activities);
			Log.d(TAG, "activities :" + activities.size());
			for (ParseObject object : activities) {
				ParseObject card = object.getParseObject("content");
				ParseFile picture = null;
				ParseFile logo = null;
				if (withImages) {
					if (card.get("picture") != null) {
						picture = (ParseFile) card.get("picture");
					}
					if (card.get("logo") != null) {
						logo = (ParseFile) card.get("logo");
					}
				}
				// Type 1 marks a received card, against 0 in the owned-card lists.
				Card cardToShow = getCardFromParseObject(card, picture, logo);
				cardToShow.setType(1);
				received.add(cardToShow);
			}
		} catch (ParseException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		return received;
	}

	/**
	 * Downloads the two files first, and both sit in one try, so a failed logo download also
	 * leaves the picture null. Status is read in its own try so that a failure there does not stop
	 * the mapping. The owner stored on the DTO is the user's objectId.
	 */
	private Card getCardFromParseObject(ParseObject object, ParseFile picture,
			ParseFile logo) {
		byte[] logoData = null;
		byte[] pictureData = null;
		try {
			if (logo != null) {
				logoData = logo.getData();
			}
			if (picture != null) {
				pictureData = picture.getData();
			}
		} catch (ParseException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		ParseObject user = object.getParseObject("user");
		Card card = new Card();
		card.setObjectId(object.getObjectId());
		card.setAddress(object.getString("address"));
		card.setCompany(object.getString("company"));
		card.setEmail(object.getString("email"));
		card.setLogo(logoData);
		card.setName(object.getString("name"));
		card.setPhone(object.getString("phone"));
		card.setPicture(pictureData);
		card.setProfession(object.getString("profession"));
		card.setRole(object.getString("role"));
		card.setTemplate(object.getString("template"));
		card.setWebSite(object.getString("website"));
		card.setCreatedAt(object.getCreatedAt());
		card.setUpdateAt(object.getUpdatedAt());
		card.setFacebook(object.getString("facebook"));
		card.setTwitter(object.getString("twitter"));
		try {
			card.setStatus(object.getString("status"));
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		// When the row carries no user, one fetch re-reads the whole card to obtain it.
		if (null == user) {
			try {
				Log.d(TAG, "User is null");
				user = object.fetch().getParseObject("user");
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
		card.setOwner(user.getObjectId());
		Log.d(TAG, "Card owner is:" + card.getOwner());
		return card;
	}

	/**
	 * Resolves emails to users in two passes and fills userHashMap keyed by objectId. Each email
	 * that found someone is removed from the list, so the list ends up holding the addresses with
	 * no match. The first pass takes the owner of a Card whose email matches, and the second
	 * matches account emails. Returns false if either query fails, and a failure in the first pass
	 * skips the second.
	 */
	public static boolean getUserCardReceptorByEmail(List<String> emails,
			HashMap<String, ParseObject> userHashMap) {
		boolean success = false;
		Log.d(TAG, "Init -> getUserCardReceptorByEmail");
		ParseQuery<ParseObject> cardQuery = new ParseQuery<ParseObject>("Card");
		cardQuery.whereContainedIn("email", emails);
		cardQuery.include("user");
		cardQuery.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
		try {
			List<ParseObject> cards = cardQuery.find();
			for (ParseObject card : cards) {
				Log.d(TAG, "Card found :" + card.getObjectId());
				ParseObject user = (ParseObject) card.get("user");
				String cardEmail = card.getString("email");
				// The trim here affects only the log line; the removal below uses the untrimmed
				// value.
				Log.d(TAG, "Email found:" + cardEmail.trim());
				// The query matched this email exactly, so that entry is the one removed.
				emails.remove(cardEmail);
				if (!userHashMap.containsKey(user.getObjectId())) {
					userHashMap.put(user.getObjectId(), user);
					Log.d(TAG, "User found for email..");
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			return success;
		}

		// Only emails not already resolved through a card are asked for here, because the first
		// pass removed the others.
		ParseQuery<ParseUser> userQuery = ParseUser.getQuery();
		userQuery.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
		userQuery.whereContainedIn("email", emails);
		try {
			final List<ParseObject> users = new ArrayList<ParseObject>(userQuery.find());
			for (ParseObject parseUser : users) {
				// The account's email is removed even when the Card lookup already added the user.
				String cardEmail = parseUser.getString("email");
				// The form removed is the trimmed, lowercased account email, which matches the way
				// register stores emails.
				emails.remove(cardEmail.trim().toLowerCase());
				if (!userHashMap.containsKey(parseUser.getObjectId())) {
					userHashMap.put(parseUser.getObjectId(), parseUser);
					Log.d(TAG, "User found");
				}
			}
			success = true;
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		return success;
	}

	/**
	 * Phone counterpart of the email lookup that neither removes entries nor reports failure. It
	 * matches Card.phone and the account's "additional" key, and each query's errors are caught on
	 * their own, so the second query still runs after the first fails.
	 */
	public static void getUserCardReceptorByPhone(String phone, HashMap<String, ParseObject> userHashMap) {
		Log.d(TAG, "Init getUserCardReceptorByEmail");
		ParseQuery<ParseObject> cardQuery = new ParseQuery<ParseObject>("Card");
		cardQuery.whereEqualTo("phone", phone);
		cardQuery.include("user");
		cardQuery.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
		try {
			final List<ParseObject> cards = cardQuery.find();
			for (ParseObject object : cards) {
				ParseObject user = (ParseObject) object.get("user");
				if (!userHashMap.containsKey(user.getObjectId())) {
					userHashMap.put(user.getObjectId(), user);
					Log.d(TAG, "User in card found");
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}

		ParseQuery<ParseUser> userQuery = ParseUser.getQuery();
		userQuery.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
		userQuery.whereEqualTo("additional", phone);
		try {
			final List<ParseObject> users = new ArrayList<ParseObject>(userQuery.find());
			for (ParseObject u : users) {
				if (!userHashMap.containsKey(u.getObjectId())) {
					userHashMap.put(u.getObjectId(), u);
					Log.d(TAG, "User found");
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Works on a copy, so the caller's list is not changed. Returns the addresses that received a
	 * Latency row instead of an Activity, or null when a save fails. When the lookup fails,
	 * nothing is sent and the copy is returned as the lookup left it.
	 */
	public static List<String> shareCardByEmail(Card card, List<String> emails) {
		Log.d(TAG, "Init -> shareCardByEmail");
		List<String> emailsForInvite = null;
		HashMap<String, ParseObject> userHashMap = new HashMap<String, ParseObject>();
		emailsForInvite = new ArrayList<String>();
		emailsForInvite.addAll(emails);
		if (getUserCardReceptorByEmail(emailsForInvite, userHashMap)) {
			try {
				if (userHashMap.values().size() == 0) {
					Log.d(TAG, "No user found..");
				}
				for (ParseObject parseUser : userHashMap.values()) {
					ParseObject activityParse = new ParseObject("Activity");
					ParseObject parseCard = ParseObject.createWithoutData("Card", card.getObjectId());

					// Any earlier Activity for this card and recipient is deleted before the new
					// one is saved, so through this path a recipient holds at most one row per
					// card. getFirst throws when nothing matches, and the inner catch logs that
					// and carries on.
					ParseQuery<ParseObject> parseQuery = ParseQuery.getQuery("Activity");
					parseQuery.whereEqualTo("content", parseCard);
					parseQuery.whereEqualTo("toUser", parseUser);
					try {
						ParseObject parseObject = parseQuery.getFirst();
						if(parseObject != null){
							Log.d(TAG, "delete for re-sending the card....");
							parseObject.delete();
						}
					} catch (Exception e) {
						Log.e(TAG, e.getMessage(), e);
					}
					
					Log.d(TAG, "sending the card....");
					activityParse.put("content", parseCard);
					activityParse.put("fromUser", ParseUser.getCurrentUser());
					activityParse.put("status", "send");
					activityParse.put("toUser", parseUser);
					activityParse.put("type", "send");
					// A failed save fails the whole share, which then returns null.
					activityParse.save();
				}
				Log.d("User found :", Integer.toString(userHashMap.values().size()));
				Log.d("Email for invite :",Integer.toString(emailsForInvite.size()));
				// Example: for [a, b, c], where a matches a card and b matches an account,
				// Activities go to the two users, c gets a Latency row and [c] is returned.
				if (emailsForInvite.size() > 0) {
					Log.d(TAG, "Sending card to latency");
					saveLatencyObject(emailsForInvite, card);
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				emailsForInvite = null;
			}
		} else {
			Log.d(TAG, "Problems getting users");
		}
		return emailsForInvite;
	}

	/**
	 * Spaces are stripped first, so "12 34" is looked up as "1234". Returns that number when no
	 * user matched and a Latency row was attempted, "" when at least one user received the card,
	 * and null when an Activity save fails.
	 */
	public static String shareCardBySMS(Card card, String phone) {
		String numberPhone = phone.replace(" ", "");
		HashMap<String, ParseObject> userHashMap = new HashMap<String, ParseObject>();
		getUserCardReceptorByPhone(numberPhone, userHashMap);
		String pending = null;
		try {
			int tamObjects = userHashMap.values().size();
			Log.d("User found :", Integer.toString(tamObjects));
			for (ParseObject parseUser : userHashMap.values()) {
				ParseObject activityParse = new ParseObject("Activity");
				ParseObject parseCard = ParseObject.createWithoutData("Card", card.getObjectId());
				activityParse.put("content", parseCard);
				activityParse.put("fromUser", ParseUser.getCurrentUser());
				activityParse.put("status", "send");
				activityParse.put("toUser", parseUser);
				activityParse.put("type", "send");
				// A failed save fails the whole share, which then returns null.
				activityParse.save();
			}
			// saveLatencyObject swallows its own errors, so the number is returned here even if
			// its Latency save failed.
			if (tamObjects == 0) {
				saveLatencyObject(numberPhone, card);
				pending = numberPhone;
			} else {
				pending = "";
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			pending = null;
		}
		return pending;
	}

	private static void saveLatencyObject(String pending, Card card) {
		List<String> pendingKey = new ArrayList<String>();
		pendingKey.add(pending);
		saveLatencyObject(pendingKey, card);
	}

	/**
	 * Saves one Latency row per key, with toUser holding the raw email or phone string. A failure
	 * stops the loop and leaves earlier rows saved, and the caller is never told.
	 */
	private static void saveLatencyObject(List<String> pending, Card card) {
		if (pending.size() > 0) {
			try {
				for (String pendingKey : pending) {
					ParseObject latencyParse = new ParseObject("Latency");
					ParseObject parseCard = ParseObject.createWithoutData(
							"Card", card.getObjectId());
					latencyParse.put("content", parseCard);
					latencyParse.put("fromUser", ParseUser.getCurrentUser());
					latencyParse.put("toUser", pendingKey);
					latencyParse.save();
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}

	/**
	 * Deletes every CurrentShared row of the current user. It returns true only when all deletes
	 * succeed, and a failure midway leaves the remaining rows.
	 */
	public static boolean unPublishCard() {
		boolean success = false;
		ParseQuery<ParseObject> parseQuery = ParseQuery.getQuery("CurrentShared");
		parseQuery.whereEqualTo("fromUser", ParseUser.getCurrentUser());
		try {
			List<ParseObject> olds = parseQuery.find();
			for (ParseObject oldItem : olds) {
				oldItem.delete();
			}
			success = true;
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		return success;
	}

	/**
	 * Maps the CurrentShared rows whose key is in the list to PublishedItems. Any error, even
	 * after some items were built, returns an empty list.
	 */
	public static ArrayList<PublishedItem> getPublishedCard(List<String> keys) {
		ParseQuery<ParseObject> parseQuery = ParseQuery.getQuery("CurrentShared");
		parseQuery.whereContainedIn("key", keys);
		ArrayList<PublishedItem> list = new ArrayList<PublishedItem>();
		try {
			List<ParseObject> published = parseQuery.find();
			for (ParseObject current : published) {
				PublishedItem item = new PublishedItem();
				item.setName(current.getString("fromName"));
				item.setCompany(current.getString("fromCompany"));
				ParseObject content = current.getParseObject("content");	
				item.setCardRef(content.getObjectId());
				list.add(item);
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			list = new ArrayList<PublishedItem>();
		}
		return list;
	}

	/**
	 * Replaces the current user's published entry. A failure while deleting the old rows returns
	 * false without saving a new one.
	 */
	public static boolean publishCard(Card card, String uuid, int major, int minor) {
		boolean success = false;
		ParseQuery<ParseObject> parseQuery = ParseQuery.getQuery("CurrentShared");
		parseQuery.whereEqualTo("fromUser", ParseUser.getCurrentUser());
		try {
			List<ParseObject> olds = parseQuery.find();
			for (ParseObject oldItem : olds) {
				oldItem.delete();
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			return false;
		}
		try {
			ParseObject parseCard = ParseObject.createWithoutData("Card", card.getObjectId());
			ParseObject currentSharedParse = new ParseObject("CurrentShared");
			// Plain decimal concatenation, so uuid "U", major 1 and minor 23 give "U123";
			// getPublishedCard must be given keys built the same way.
			String key = uuid + Integer.toString(major)	+ Integer.toString(minor);
			currentSharedParse.put("content", parseCard);
			currentSharedParse.put("fromUser", ParseUser.getCurrentUser());
			currentSharedParse.put("fromName", card.getName());
			currentSharedParse.put("fromCompany", card.getCompany());
			currentSharedParse.put("key", key);
			currentSharedParse.save();
			success = true;
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		return success;
	}

	/**
	 * Reads the username of the logged-in user held by the SDK.
	 */
	public String getCurrentUser() {
		ParseUser user = ParseUser.getCurrentUser();
		return user.getUsername();
	}
	
	/**
	 * Fetches the card, follows its CustomTemplate pointer to a CustomTemplates row fetched by id,
	 * then unzips that row's "file". Any error, including a missing pointer, returns null. Name
	 * and font come from the template row, not from the card.
	 */
	public static Template findCustomTemplate(Card card){
		Log.d(TAG, "find template by name..." + card.getTemplate());
		ParseObject parseObjectEmptyCard = ParseObject.createWithoutData("Card", card.getObjectId());
		Template template = null;
		try {
			ParseObject customTemplate = parseObjectEmptyCard.fetch();
			customTemplate = customTemplate.getParseObject("CustomTemplate");
			String templateId = customTemplate.getObjectId();
			customTemplate = ParseObject.createWithoutData("CustomTemplates", templateId);
			customTemplate = customTemplate.fetch();
			if(customTemplate != null){
				Log.i(TAG, "Template with name:" + card.getTemplate() + " found");
				template = new Template();
				template.setName(customTemplate.getString("name"));
				template.setTemplateName(customTemplate.getString("name"));
				template.setFont(customTemplate.getString("fontName"));
				template.setFontColor(customTemplate.getString("fontColor"));
				ParseFile parseFile = customTemplate.getParseFile("file");
				Map<String, byte[]> files =  ZipUtil.readZipFile(parseFile.getData());
				
				// Each zip entry overwrites the template bytes, so with more than one entry the
				// result depends on the map's iteration order.
				for(String file : files.keySet()){
					template.setTemplate(files.get(file));
				}
			}	
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			template = null;
		}
		return template;
	}
	
	/**
	 * Same mapping, but the row is found by name. getFirst throws when no row matches, and the
	 * catch turns that into null.
	 */
	public static Template findCustomTemplateByName(String name) {
		Log.d(TAG, "find template by name..." + name);
		ParseQuery<ParseObject> parseQuery = ParseQuery.getQuery("CustomTemplates");
		parseQuery.whereEqualTo("name", name);
		Template template = null;
		try {
			ParseObject customTemplate = parseQuery.getFirst();
			if(customTemplate != null){
				Log.i(TAG, "Template with name:" + name + " found");
				template = new Template();
				template.setName(customTemplate.getString("name"));
				template.setTemplateName(customTemplate.getString("name"));
				template.setFont(customTemplate.getString("fontName"));
				template.setFontColor(customTemplate.getString("fontColor"));
				ParseFile parseFile = customTemplate.getParseFile("file");
				Map<String, byte[]> files =  ZipUtil.readZipFile(parseFile.getData());
				
				for(String file : files.keySet()){
					template.setTemplate(files.get(file));
				}
			}	
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			template = null;
		}
		return template;
	}
}
