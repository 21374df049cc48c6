/*
 * Runs Android sync passes for one user's cards against the cloud, picking the routine from the
 * SYNC_TYPE extra and the user from the USER_KEY extra. The full pass (type 0) downloads own and
 * received cards, inserts rows the card content provider lacks, updates stale ones and then
 * rebinds their images. The other types drain SyncMessage entries queued in local storage under
 * numbered key prefixes; each entry starts a command whose callback writes the result into the
 * provider. Every write switches provider change notification off and back on, with one
 * notifyChange sent afterwards when something changed. The check type compares local hash states
 * with cloud hashes and refetches only cards that differ or are new.
 */
package com.velrero.ecardflow.cloud;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.soltevex.Soltevex;
import com.soltevex.command.Command;
import com.soltevex.command.CommandManager;
import com.soltevex.logger.Log;
import com.soltevex.storage.IStorage;
import com.velrero.ecardflow.Application;
import com.velrero.ecardflow.command.CardGetterCommand;
import com.velrero.ecardflow.command.CardSaverCommand;
import com.velrero.ecardflow.command.CardScannedSaverCommand;
import com.velrero.ecardflow.command.DeleteCardReceivedCommand;
import com.velrero.ecardflow.dto.Card;
import com.velrero.ecardflow.dto.CardState;
import com.velrero.ecardflow.helper.AppEventHelper;
import com.velrero.ecardflow.helper.ArrayHelper;
import com.velrero.ecardflow.helper.CardMakerHelper;
import com.velrero.ecardflow.helper.ModelHelper;
import com.velrero.ecardflow.helper.NotificationHelper;
import com.velrero.ecardflow.helper.StringHelper;
import com.velrero.ecardflow.sync.SyncConstants;
import com.velrero.ecardflow.system.SyncHelper;
import com.velrero.ecardflow.system.SyncMessage;
import com.parse.ParseCloud;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance keeps userKey and localIdIndex between passes; localIdIndex is cleared at the start
 * of every loadIdIndex call, so entries from an earlier pass or user never mix with a fresh load.
 */
public class CardSyncAdapter extends AbstractThreadedSyncAdapter {
	/**Constante con la llave para obtener el codigo del tipo de rutina de sincronizacion*/
	public static final String SYNC_TYPE = "SYNC_TYPE";
	public static final String SYNC_CODES = "SYNC_CODES";
	private static final String TAG = CardSyncAdapter.class.getName();
	/**
	 * Overwritten at each onPerformSync from the USER_KEY extra; the helper methods receive the
	 * key as a parameter rather than reading this field.
	 */
	private String userKey="";	
	private CommandManager commandManager = null;		
	/**
	 * Maps a cloud objectId to the local row _id for the current user's rows. Filled only by
	 * loadIdIndex, and read by the type-0 loop and synchronizeImages to choose between insert and
	 * update and to give each card its local id.
	 */
	private Map<String,Integer> localIdIndex = new HashMap<String, Integer>();
	
	/**
	 * Key-value store holding the queued SyncMessage entries and the SYNC_INIT_<user> flag;
	 * onPerformSync fetches its own local reference, which the command callbacks capture.
	 */
	IStorage storage;	
	
	/**
	 * Both constructors take the shared CommandManager and the application's local storage; this
	 * one keeps the base class default for parallel syncs.
	 */
	public CardSyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
		commandManager = CommandManager.getInstance(getContext());
		storage = Application.getInstance().getLocalStorage();						 
	}

	/**
	 * Same setup as the two-argument constructor, also forwarding allowParallelSyncs to the base
	 * class.
	 */
	public CardSyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
		super(context, autoInitialize, allowParallelSyncs);
		commandManager = CommandManager.getInstance(getContext());		
		storage = Application.getInstance().getLocalStorage();		
	}
	
	/**
	 * Rebuilds localIdIndex from the rows whose phoneOwner equals userKey, reading the first two
	 * projection columns as an int _id and a String objectId. Any exception is only logged,
	 * leaving the index empty or partly filled, so callers then treat the unindexed cards as
	 * absent from the local database.
	 */
	private void loadIdIndex(ContentProviderClient provider,String userKey) {		
		String selection;
		String [] args;
		Log.d(TAG,"loadIdIndex");
		long startTime = System.currentTimeMillis();
		localIdIndex.clear();	
		try
		{									
			selection = "phoneOwner NOT NULL AND phoneOwner=?";
			args = new String[] { userKey };		
			Cursor cursor = provider.query(Schema.Card.CONTENT_URI,
					new String[] 
							  {
								Schema.Card.PROJECTION[0],
								Schema.Card.PROJECTION[1]
							  },
					selection,
					args, null);
			
			// The cursor is closed in both branches; an empty result leaves the index empty, so
			// every downloaded card is inserted.
			if(cursor!=null && cursor.getCount()>0){
				while (cursor.moveToNext()) {
					int id  		   = cursor.getInt(0);					
					String objectId    = cursor.getString(1);					
					// put replaces an earlier entry with the same objectId, so only the last row
					// read for a duplicate objectId is kept.
					localIdIndex.put(objectId, new Integer(id));
					Log.d(TAG,"objectId to index:"+objectId);
				}						
				cursor.close();
			}else if(cursor!=null){
				cursor.close();
			}
		}catch(Exception e){
			Log.e(TAG, e.getMessage(), e);
		}
		long endTime = System.currentTimeMillis();
		Log.i(TAG,"task time:"+(endTime-startTime));
	}
		
	/**
	 * Finds this user's rows for cards owned by someone else whose status is "deleted", and for
	 * each one asks the cloud, through DeleteCardReceivedCommand, to drop the received card. The
	 * local row is removed only inside the callback and only when the command reports true, so a
	 * false result, failure or cancel leaves the row in place to match again on a later pass.
	 */
	private void synchronizeReceivedCardDeleted(ContentProviderClient provider,String userKey) {
		Log.d(TAG, "Init->synchronizeReceivedCardDeleted");
		try
		{									
			Cursor cursor = provider.query(Schema.Card.CONTENT_URI,
					Schema.Card.PROJECTION,
					"cardOwner!=? AND status NOT NULL AND "+
					"status =? AND "+
					"phoneOwner=?",
					new String[] {userKey,"deleted",userKey} ,
					null);

			if (cursor != null && cursor.getCount()>0){
				while (cursor.moveToNext()){
					Log.d(TAG, "Moving for query result....");
					// Final so the callback, which may run after the cursor has moved on, removes
					// the row that belongs to this iteration.
					final int id = cursor.getInt(0);
					String objectId = cursor.getString(1);					
					DeleteCardReceivedCommand deleteCardReceivedCommand = new DeleteCardReceivedCommand(id);
					deleteCardReceivedCommand.setCommandCallback(new Command.CommandCallback<Boolean>(){
						@Override
						public void onSuccess(Boolean obj) {					
							if(obj){
								Log.d(TAG, "Card deleted on the cloud..");
								try
								{																						
									final ContentResolver resolver = Application.getInstance().getContentResolver();								
									// The single-row URI is CONTENT_URI plus "/" plus the local
									// _id, e.g. _id 17 gives CONTENT_URI/17.
									final Uri uriCard  = Uri.parse(Schema.Card.CONTENT_URI + "/" + id);
									// Notification is off only for this one delete; this method
									// sends no notifyChange afterwards.
									CardContentProvider.setNotifyChange(false);
									resolver.delete(uriCard, null, null);
									Log.d(TAG, "Card deleted on local db..");
									CardContentProvider.setNotifyChange(true);
								}catch(Exception e){
									Log.e(TAG, e.getMessage(), e);
								}								
							}else{
								Log.d(TAG, "Problem deleting card on the cloud..");
							}
						}

						@Override
						public void onFailure() {
							Log.d(TAG, "Problem deleting card on the cloud..");
						}

						@Override
						public void onCancel() {
							Log.d(TAG, "Problem saving Card in the cloud..");
						}			
					});			
					
					// Arguments go in the order user key, then cloud objectId.
					commandManager.run(deleteCardReceivedCommand, new String[] { userKey, objectId });					
				}
				cursor.close();
			}else{
				Log.d(TAG, "Cursor is null. Nothing to do.");
				if(cursor!=null) cursor.close();
			}
		}catch(Exception e){
			Log.e(TAG, e.getMessage(), e);
		}
	}		
			
	/**
	 * Second pass over the cards of a full sync: binds their images from the cloud, builds content
	 * values that include images, and updates each row by objectId and phoneOwner without any
	 * timestamp condition. The graphic is rebuilt only when a row changed, and one notifyChange
	 * covers the whole list.
	 */
	private void synchronizeImages(String userKey,ContentProviderClient provider,List<Card> cards) {				
		try{		
			// Reloaded because the first pass may have inserted rows that the earlier index did
			// not contain.
			loadIdIndex(provider,userKey);		
			Log.d(TAG, "Init loop for get card images...");
			if(cards.size()>0){
				boolean anyChange = false;
				for(Card card : cards){				
					ParseModelHelper.getInstance().bindImagesOnCard(card);
					ContentValues contentValues = Util.buildContentValues(card,userKey);
					 try
					 {										 																 
						 Log.d(TAG,"Perform update for update card images");						 
						 // A card missing from the index makes this unboxing throw; the inner
						 // catch logs it and the loop moves on to the next card.
						 int localCardId = localIdIndex.get(card.getObjectId()).intValue();
						 card.setId(localCardId);
						 int result =0;
						 CardContentProvider.setNotifyChange(false);
						 // This update has no updateAt condition, so it also rewrites rows the
						 // first pass left alone because the server copy was not newer.
						 result = provider.update(Schema.Card.CONTENT_URI,
								 					contentValues,
								 					"objectId =? AND "+
								 					"phoneOwner =?",
								 					new String[]{card.getObjectId(),userKey});
																																 
						 if(result!=0){
							 Log.d(TAG, "Creating image for updated card");
							 CardMakerHelper.syncBuildGraphic(getContext(), card);						
							 anyChange = true;
						 }else {
							 Log.d(TAG, "Card exist, but it was not updated");
						 }
					 }catch(Exception e){
						 Log.e(TAG, e.getMessage(), e);						 
					 }finally{
						 // In finally, so notification is switched back on even when the update or
						 // graphic build throws.
						 CardContentProvider.setNotifyChange(true);
					 }				
				}			
				if(anyChange){
					Log.d(TAG, "getContext().getContentResolver().notifyChange(Schema.Card.CONTENT_URI, null);");
					getContext().getContentResolver().notifyChange(Schema.Card.CONTENT_URI, null);
				}
			}
		}catch(Exception e){
			Log.e(TAG, e.getMessage(), e);
		}
	}
	
	/**
	 * Dispatches on SYNC_TYPE. Type 0 does all of its cloud work inside this call. The queued
	 * types mostly start commands and finish their writes in callbacks, and each callback catches
	 * and logs its own errors.
	 */
	@Override
	public void onPerformSync(Account account, Bundle extras, String authority,
			ContentProviderClient provider, SyncResult syncResult) {
		Log.d(TAG,"Call -> onPerformSync");		
		// A missing SYNC_TYPE extra gives 0, which selects the full download pass.
		int type = extras.getInt(SYNC_TYPE, 0);
		// The command callbacks below read userKey after this method has moved on: this local keeps
		// the user of this sync for them, while the field takes the next sync's.
		final String userKey = this.userKey = extras.getString("USER_KEY");		
		Log.d(TAG, "Current usr is:"+userKey);
		// This local shadows the field; the anonymous callbacks below read and delete queued
		// messages through it.
		IStorage storage = Application.getInstance().getLocalStorage();
		switch (type) {
		case 0:
		{											
			Log.d(TAG, ":onPerformSync ->SyncConstants.SYNC_ALL_INIT");	
			//triggerEvent
			triggerSyncEvent(SyncConstants.SYNC_ALL_INIT);
			try{	
				// Progress 1 is raised here and reset to 0 both on the success path and in the
				// catch.
				AppEventHelper.triggerProgressEvent(1);
				List <Card> myCards       = ParseModelHelper.getInstance().getCards(userKey);
				List <Card> myReCards     = ParseModelHelper.getInstance().receivedCards(userKey);												
				// Own cards come first, then received ones, and both run through the same
				// insert-or-update loop and the image pass.
				List<Card> cards = new ArrayList<Card>();
				cards.addAll(myCards);
				cards.addAll(myReCards);				
				Log.d(TAG, "Loading card index for user:"+userKey);
				loadIdIndex(provider,userKey);				
				Log.d(TAG, "Init loop for search card to update.");
				if(cards.size()>0){
					boolean anyChange = false;					
					// Notification stays off for the whole loop and is switched back on once after
					// it, so observers get at most one notifyChange.
					CardContentProvider.setNotifyChange(false);
					for(Card card : cards){
						// Images are left out here and written later by synchronizeImages.
						ContentValues contentValues = Util.buildContentValuesNoImages(card);						
						Log.d(TAG,"Updating local card "+card.getObjectId());						
						// Milliseconds since the epoch, used in the "updateAt <?" condition below
						// so a local row is overwritten only when its stored updateAt is older:
						// local 1000 with server 1500 updates the row, while local 1500 with
						// server 900 gives result 0 and the row is kept.
						long updateTime = card.getUpdateAt().getTime();						
						
						
						// The formatted time is used only for the log line.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						String currTime = sdf.format(card.getUpdateAt());
						Log.d(TAG,"Time from server:"+currTime);					
										
						try{
							// Absence from the index decides an insert; presence decides a
							// conditional update.
							if(!localIdIndex.containsKey(card.getObjectId())){
								Log.d(TAG,"Card "+card.getObjectId()+" not present in local DB. Perform insert.");
								final Uri newCardUri = provider.insert(Schema.Card.CONTENT_URI, contentValues);
								anyChange = true;
								// The new row id is read from the second path segment of the
								// returned URI, e.g. a path /x/42 gives 42; a null URI or a
								// non-numeric segment throws, and the per-card catch skips that
								// card.
								int id = Integer.parseInt(newCardUri.getPathSegments().get(1));
								Log.i(TAG,"ID form URI:"+id);
								// The card takes its local id before its graphic is built.
								card.setId(id);
								CardMakerHelper.syncBuildGraphic(getContext(), card);
							}else{
								Log.d(TAG,"Card "+card.getObjectId()+" in local DB. Perform update.");
								int localCardId = localIdIndex.get(card.getObjectId()).intValue();
								card.setId(localCardId);
								int result =0;									
								result = provider.update(Schema.Card.CONTENT_URI,
													 contentValues,
													 "objectId =? AND "+
													 "phoneOwner =? AND "+ 
													 "updateAt <? ",
													 new String[]{card.getObjectId(),userKey,Long.toString(updateTime)});														
								// Zero rows means the local copy was not older than the server
								// time, so no graphic is rebuilt.
								if(result!=0){
									Log.d(TAG, "Creating image for updated card");
									CardMakerHelper.syncBuildGraphic(getContext(), card);									
									anyChange = true;
								}else{
									Log.d(TAG, "Card exist, but it no was updated");										
								}											 
							}
						}catch(Exception e){
							Log.e(TAG, e.getMessage(), e);
						}
					}
					CardContentProvider.setNotifyChange(true);
					if(anyChange){
						Log.d(TAG, "getContext().getContentResolver().notifyChange(Schema.Card.CONTENT_URI, null);");
						getContext().getContentResolver().notifyChange(Schema.Card.CONTENT_URI, null); 
					}					
					// Runs only when at least one card was downloaded, and receives the same
					// merged list.
					synchronizeImages(userKey,provider,cards);
				}
				AppEventHelper.triggerProgressEvent(0);				 
				// Clears the SYNC_INIT flag for this user only when the whole pass got this far
				// without an exception.
				storage.save("SYNC_INIT_"+userKey,new Boolean(false));
			}catch(Exception e){
				Log.e(TAG, e.getMessage(), e);
				// On failure both the fail event and, after the catch, the end event are sent, in
				// that order.
				triggerSyncEvent(SyncConstants.SYNC_ALL_FAIL);
				AppEventHelper.triggerProgressEvent(0);
			}
			triggerSyncEvent(SyncConstants.SYNC_ALL_END);
		}
		break;
		// Queued messages under the _1_ prefix act only as a trigger: all of them are deleted,
		// then one query selects every own card on this phone whose updateAt is below lastUpdateAt
		// or whose objectId is still "NOT_SYNC". Three queued messages therefore still lead to at
		// most one upload per card.
		case SyncMessage.SyncType.UPDATE_ALL_TO_CLOUD:
		{			
			Log.d(TAG, ":onPerformSync ->SyncConstants.UPDATE_ALL_TO_CLOUD");			
			try{
				List<SyncMessage> messages = storage.getLike("SYNC_MESSAGE_KEY_1_");
				//there are card to be saved in the cloud
				if(messages!=null && messages.size()>0){
					Cursor cursor = null;					
					for(SyncMessage msg : messages){
						// Messages are removed before any upload starts, so a failed upload does
						// not put a message back in the queue.
						storage.delete("SYNC_MESSAGE_KEY_1_"+msg.getTime());
					}	

					cursor = provider.query(Schema.Card.CONTENT_URI,
												Schema.Card.PROJECTION,
												"cardOwner=? AND phoneOwner=? AND (updateAt < lastUpdateAt OR objectId = ?)",
												new String[] {userKey,userKey,"NOT_SYNC"} ,
												null);
					Log.d(TAG, "SyncMessage loop...");		
					if (cursor != null && cursor.getCount()>0){
						while (cursor.moveToNext()){
							Log.d(TAG, "Moving for query result....");
							final Card card = SyncHelper.buildCard(cursor);
							// Each uploaded card is stamped with this installation's id as its
							// updatedBy value.
							card.setUpdatedBy(Soltevex.getInstallationId(getContext()));
							assert card != null;
							CardSaverCommand cardSaverCommand = new CardSaverCommand(card.getId());
							// On success the row, matched by local _id, gets the cloud objectId
							// and the current time as updateAt, so it no longer matches "NOT_SYNC"
							// and stops matching "updateAt < lastUpdateAt" unless lastUpdateAt
							// lies later than now.
							cardSaverCommand.setCommandCallback(new Command.CommandCallback<Card>(){
								@Override
								public void onSuccess(final Card obj) {						
									if(obj != null){
										Log.d(TAG, "Card saved in the cloud..");
										ContentValues contentValues = new ContentValues();
										contentValues.put("objectId", obj.getObjectId());
										contentValues.put("updateAt", System.currentTimeMillis());													
										try
										{														
											CardContentProvider.setNotifyChange(false);
											// Written through the context's content resolver, not
											// the provider client handed to this sync.
											int updates = getContext().getContentResolver().update(Schema.Card.CONTENT_URI,
													contentValues,
													"_id=? ",
													new String[] {Integer.toString(obj.getId())});               
											// Zero updated rows is only logged; the success event
											// below is still sent.
											if(updates==0){
												Log.d(TAG, "Card "+obj.getObjectId()+" with problems for sync"); 
											}																																
											CardContentProvider.setNotifyChange(true);
										}catch(Exception e){
											Log.e(TAG, e.getMessage(), e);
										}									
										// One end or fail event goes out per card, so a listener
										// sees as many events as cards were uploaded.
										triggerSyncEvent(SyncConstants.SYNC_UPDATE_TO_CLOUD_END);
									}else{
										Log.d(TAG, "Problem saving Card in the cloud..");
										triggerSyncEvent(SyncConstants.SYNC_UPDATE_TO_CLOUD_FAIL);
									}				
								}

								@Override
								public void onFailure() {
									Log.d(TAG, "Problem saving Card in the cloud..");
									triggerSyncEvent(SyncConstants.SYNC_UPDATE_TO_CLOUD_FAIL);
								}

								@Override
								public void onCancel() {
									Log.d(TAG, "Problem saving Card in the cloud..");
								}			
							});			
							// The card itself is the command's argument.
							commandManager.run(cardSaverCommand, card);										
						}					
						cursor.close();	
					}else{
						Log.d(TAG, "Cursor is null. Nothing to do.");
						if(cursor!=null) cursor.close();
					}
				}else{
					Log.d(TAG, "SyncMessage not found..");
				}
			}catch(Exception e){
				Log.e(TAG, e.getMessage(), e);
			}
		}// case sync all to cloud
		break;		
		// For each message under the _2_ prefix, a CardGetterCommand whose id is the message time
		// fetches the card named by the message code. The message is deleted only in onSuccess, so
		// a failure or cancel leaves it queued for a later pass, while a null card deletes it and
		// writes nothing.
		case SyncMessage.SyncType.UPDATE_ONE_FROM_CLOUD:{
			Log.d(TAG, "case:SyncMessage.SyncType.UPDATE_ONE_FROM_CLOUD");
			List<SyncMessage> messages = storage.getLike("SYNC_MESSAGE_KEY_2_");
			if(messages!=null){				
				Log.d(TAG, "MESSAGES :"+messages.size());				
				for(SyncMessage message : messages){
					final long msgTime = message.getTime();
					final String userKeyMessage = message.getUserKey();					
					CardGetterCommand cardGetterCommand = new CardGetterCommand(message.getTime());
					cardGetterCommand.setCommandCallback(new Command.CommandCallback<Card>() {
						@Override
						public void onSuccess(Card card) {
							Log.d(TAG, "Command.CommandCallback<Card>->onSuccess");
							String key = "SYNC_MESSAGE_KEY_2_"+msgTime;
							Log.d(TAG, key);
							// The null check only logs; the delete below runs either way.
							if(storage.get(key)==null){								
								Log.d(TAG, "Message for UPDATE_ONE_FROM_CLOUD NULL");
							}
							storage.delete(key);							
							if(card!=null){
								// Ownership is judged against the message's user, while the
								// content values and row lookup below use the user of this sync.
								if(card.getOwner().equals(userKeyMessage)){	
									Log.d(TAG, "UPDATE_ONE_FROM_CLOUD My Card");
									card.setType(0);
								}else{
									Log.d(TAG, "UPDATE_ONE_FROM_CLOUD Theirs Card");
									card.setType(1);
								}								
								ContentValues contentValues = Util.buildContentValues(card,userKey);
								Log.d(TAG,"Updating local card "+card.getObjectId());						
								long updateTime = card.getUpdateAt().getTime();												
								try{															
									Cursor cursor = getContext().getContentResolver().query(Schema.Card.CONTENT_URI,
											new String[] {Schema.Card.PROJECTION[0]},
											"objectId =? AND "+
													"phoneOwner =?",
											new String[] {card.getObjectId(),userKey} ,
											null);										
									boolean anyChange = false;									
									if(cursor!=null && cursor.getCount()>0){
										cursor.moveToFirst();
										int id  = cursor.getInt(0);												
										card.setId(id);													
										// The graphic is rebuilt before the update, whether or not
										// the update then changes the row.
										CardMakerHelper.syncBuildGraphic(getContext(), card);	
										int result = 0;
										CardContentProvider.setNotifyChange(false);
										// Own cards (type 0) are overwritten only when the local
										// updateAt is older than the server copy; received cards
										// (type 1) are always overwritten.
										if(card.getType()==0){
											result = getContext().getContentResolver().update(Schema.Card.CONTENT_URI,
													 contentValues,
													 "objectId =? AND "+
													 "phoneOwner =? AND "+ 
													 "updateAt <? ",
													 new String[]{card.getObjectId(),userKey,Long.toString(updateTime)});				
										}else{
											result = getContext().getContentResolver().update(Schema.Card.CONTENT_URI,
																	 contentValues,
																	 "objectId =? AND "+
																	 "phoneOwner =? ",									 
																	 new String[]{card.getObjectId(),userKey});										}
										CardContentProvider.setNotifyChange(true);
										if(result>0){
											anyChange = true;
										}										
									}else{
										Log.d(TAG,"Card "+card.getObjectId()+" not present in local DB. Perform insert.");
										CardContentProvider.setNotifyChange(false);
										final Uri newCardUri = getContext().getContentResolver().insert(Schema.Card.CONTENT_URI, contentValues);										
										int id = Integer.parseInt(newCardUri.getPathSegments().get(1));
										card.setId(id);
										CardMakerHelper.syncBuildGraphic(getContext(), card);
										
										//notification 
										if(card.getType() == 1 && !card.getStatus().equals("scanned")){
											NotificationHelper.notifyCardReceived(card.getObjectId());
										}
										CardContentProvider.setNotifyChange(true);
										anyChange = true;
									}
									if(cursor!=null) cursor.close();
									
									// Own cards that were not newer leave anyChange false, so no
									// notifyChange is sent for them.
									if(anyChange){
										Log.d(TAG, "getContext().getContentResolver().notifyChange(Schema.Card.CONTENT_URI, null);");
										getContext().getContentResolver().notifyChange(Schema.Card.CONTENT_URI, null); 
									}
								}catch(Exception e){
									Log.e(TAG, e.getMessage(), e);
								}																
							}							
						}
						@Override
						public void onFailure() {
							Log.d(TAG, "Problem saving Card in the cloud..");
						}
						@Override
						public void onCancel() {
							Log.d(TAG, "Problem saving Card in the cloud..");
						}

					});
					// The message code is the key of the card to fetch.
					commandManager.run(cardGetterCommand,message.getCode());					
				}
			}else{
				Log.d(TAG, "There aren't sync messages in the queue");
			}
		}//end case
		break;
		// Handles messages under the _3_ prefix: the fetched card is always stored as received
		// (type 1) for the message's user, not the sync user, and its row is updated without a
		// timestamp condition or inserted. A notification is raised in both branches, and no
		// notifyChange is sent afterwards.
		case SyncMessage.SyncType.SYNCHRONIZE_RECEIVED_CARD:{
			Log.d(TAG, "SyncMessage.SyncType.SYNCHRONIZE_RECEIVED_CARD)");
			List<SyncMessage> messages = storage.getLike("SYNC_MESSAGE_KEY_3_");
			if(messages!=null){				
				Log.d(TAG, "MESSAGES :"+messages.size());				
				for(SyncMessage message : messages){
					final long msgTime = message.getTime();
					final String userKeyMessage = message.getUserKey();					
					CardGetterCommand cardGetterCommand = new CardGetterCommand(message.getTime());
					cardGetterCommand.setCommandCallback(new Command.CommandCallback<Card>() {
						@Override
						public void onSuccess(Card card) {
							Log.d(TAG, "Command.CommandCallback<Card>->onSuccess");
							String key = "SYNC_MESSAGE_KEY_3_"+msgTime;
							Log.d(TAG, key);
							if(storage.get(key)==null){								
								Log.d(TAG, "Message for UPDATE_ONE_FROM_CLOUD NULL");
							}
							// Deleted before the null check, so a null card still consumes the
							// message.
							storage.delete(key);							
							if(card!=null){																
								Log.d(TAG, "UPDATE_ONE_FROM_CLOUD Theirs Card");
								card.setType(1);
								ContentValues contentValues = Util.buildContentValues(card,userKeyMessage);
								Log.d(TAG,"Updating received "+card.getObjectId()+" for user "+userKeyMessage);	
								
								// The formatted time is used only for the log line.
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								String currTime = sdf.format(card.getUpdateAt());
								Log.d(TAG,"Received card updatedAt:"+currTime);																	

								try{															
									Cursor cursor = getContext().getContentResolver().query(Schema.Card.CONTENT_URI,
											new String[] {Schema.Card.PROJECTION[0]},
											"objectId =? AND "+
													"phoneOwner =?",
											new String[] {card.getObjectId(),userKeyMessage} ,
											null);																											
									if(cursor!=null && cursor.getCount()>0){
										cursor.moveToFirst();
										int id  = cursor.getInt(0);												
										card.setId(id);													
										CardMakerHelper.syncBuildGraphic(getContext(), card);																				
										CardContentProvider.setNotifyChange(false);										
										getContext().getContentResolver().update(Schema.Card.CONTENT_URI,
												 						contentValues,
												 						"objectId =? AND "+
														 				"phoneOwner =? ",									 
														 				new String[]{card.getObjectId(),userKeyMessage});										
										CardContentProvider.setNotifyChange(true);
									}else{										
										Log.d(TAG,"Card Received"+card.getObjectId()+" not present in local DB. Perform insert.");
										CardContentProvider.setNotifyChange(false);
										final Uri newCardUri = getContext().getContentResolver().insert(Schema.Card.CONTENT_URI, contentValues);										
										int id = Integer.parseInt(newCardUri.getPathSegments().get(1));
										card.setId(id);
										CardMakerHelper.syncBuildGraphic(getContext(), card);										
										CardContentProvider.setNotifyChange(true);										
									}
									if(cursor!=null) cursor.close();
									//this is a received card, it will be to notify
									NotificationHelper.notifyCardReceived(card.getObjectId());
								}catch(Exception e){
									Log.e(TAG, e.getMessage(), e);
								}
							}							
						}
						@Override
						public void onFailure() {
							Log.d(TAG, "Problem saving Card in the cloud..");
						}
						@Override
						public void onCancel() {
							Log.d(TAG, "Problem saving Card in the cloud..");
						}
					});
					commandManager.run(cardGetterCommand,message.getCode());					
				}
			}else{
				Log.d(TAG, "There aren't sync messages in the queue");
			}			
		}//en SYNCHRONIZE_RECEIVE_CARD
		break;
		// Handles messages under the _4_ prefix, whose code is the card's objectId. The message is
		// deleted only when a card came back, so a null result leaves it queued. A scanned-card
		// save command is then started, and an existing row of the message's user is overwritten;
		// when no row exists nothing is inserted.
		case SyncMessage.SyncType.SYNCHRONIZE_SCANNED_CARD:{
			Log.d(TAG, "case:SyncMessage.SyncType.SYNCHRONIZE_SCANNED_CARD");
			List<SyncMessage> messages = storage.getLike("SYNC_MESSAGE_KEY_4_");
			if(messages!=null){				
				Log.d(TAG, "MESSAGES :"+messages.size());				
				for(SyncMessage message : messages){
					final long msgTime = message.getTime();
					final String objectId = message.getCode();
					final String userKeyMessage = message.getUserKey();					
					CardGetterCommand cardGetterCommand = new CardGetterCommand(message.getTime());
					cardGetterCommand.setCommandCallback(new Command.CommandCallback<Card>() {
						@Override
						public void onSuccess(Card card) {
							Log.d(TAG, "Command.CommandCallback<Card>->onSuccess");
							String key = "SYNC_MESSAGE_KEY_4_"+msgTime;
							Log.d(TAG, key);
							if(storage.get(key)==null){								
								Log.d(TAG, "Message for SYNCHRONIZE_SCANNED_CARD NULL");
							}
							if(card!=null){
								storage.delete(key);
								Log.d(TAG, "Send scanned card to cloud....");														
								CardScannedSaverCommand cardScannedSaverCommand = new CardScannedSaverCommand(objectId);
								// Started before the local write and without a callback, so its
								// outcome does not change what happens to the local row.
								commandManager.run(cardScannedSaverCommand, objectId);
								Log.d(TAG, "SYNCHRONIZE_SCANNED_CARD Theirs Card");
								card.setType(1);
								ContentValues contentValues = Util.buildContentValues(card,userKeyMessage);
								Log.d(TAG,"Updating scanned card "+card.getObjectId()+" for user "+userKeyMessage);	
								long updateTime = card.getUpdateAt().getTime();																																	
								try{															
									Cursor cursor = getContext().getContentResolver().query(Schema.Card.CONTENT_URI,
											new String[] {Schema.Card.PROJECTION[0]},
											"objectId =? AND "+
													"phoneOwner =?",
											new String[] {card.getObjectId(),userKeyMessage} ,
											null);																											
									// Only the update branch exists here; a card with no local row
									// stays absent from this phone.
									if(cursor!=null && cursor.getCount()>0){
										cursor.moveToFirst();
										int id  = cursor.getInt(0);												
										card.setId(id);													
										CardMakerHelper.syncBuildGraphic(getContext(), card);																				
										CardContentProvider.setNotifyChange(false);										
										getContext().getContentResolver().update(Schema.Card.CONTENT_URI,
												 						contentValues,
												 						"objectId =? AND "+
														 				"phoneOwner =? ",									 
														 				new String[]{card.getObjectId(),userKeyMessage});										
										CardContentProvider.setNotifyChange(true);
									}
									if(cursor!=null) cursor.close();
								}catch(Exception e){
									Log.e(TAG, e.getMessage(), e);
								}
							}							
						}
						@Override
						public void onFailure() {
							Log.d(TAG, "Problem saving Card in the cloud..");
						}
						@Override
						public void onCancel() {
							Log.d(TAG, "Problem saving Card in the cloud..");
						}
					});
					commandManager.run(cardGetterCommand,message.getCode());					
				}
			}else{
				Log.d(TAG, "There aren't sync messages in the queue");
			}
		}//en SYNCHRONIZE_SCANNED_CARD 
		break;
		// Handles messages under the _5_ prefix: the fetched card is typed against the sync user,
		// a null owner counting as received. It is written for the sync user without a timestamp
		// condition, inserting when no row exists. No notification or notifyChange is sent.
		case SyncMessage.SyncType.SYNCHRONIZE_UPDATE_RECEIVED_CARD:{
			Log.d(TAG, "case:SyncMessage.SyncType.SYNCHRONIZE_UPDATE_RECEIVED_CARD");
			List<SyncMessage> messages = storage.getLike("SYNC_MESSAGE_KEY_5_");
			if(messages!=null){				
				Log.d(TAG, "MESSAGES :"+messages.size());				
				for(SyncMessage message : messages){
					final long msgTime = message.getTime();
					final String userKeyMessage = message.getUserKey();										
					CardGetterCommand cardGetterCommand = new CardGetterCommand(message.getTime());
					cardGetterCommand.setCommandCallback(new Command.CommandCallback<Card>() {
						@Override
						public void onSuccess(Card card) {
							Log.d(TAG, "Command.CommandCallback<Card>->onSuccess");
							String key = "SYNC_MESSAGE_KEY_5_"+msgTime;
							Log.d(TAG, key);
							if(storage.get(key)==null){								
								Log.d(TAG, "Message for SYNCHRONIZE_UPDATE_RECEIVED_CARD NULL");
							}
							// Deleted before the null check, so a null card still consumes the
							// message.
							storage.delete(key);
							
							if(card!=null){
								Log.d(TAG, "SYNCHRONIZE_UPDATE_RECEIVED_CARD Theirs Card");
								if(card.getOwner()!=null && card.getOwner().equals(userKey)){
									card.setType(0);
								}else{
									card.setType(1);									
								}																								
								ContentValues contentValues = Util.buildContentValues(card,userKey);
								// For received cards the status column is left out, so the update
								// keeps the local status, such as the "deleted" mark that
								// synchronizeReceivedCardDeleted selects on.
								if(card.getType()==1){
									contentValues.remove("status");
								}								
								Log.d(TAG,"Updating  card "+card.getObjectId()+" for user "+userKey);	
								long updateTime = card.getUpdateAt().getTime();																																	
								try{															
									Cursor cursor = getContext().getContentResolver().query(Schema.Card.CONTENT_URI,
											new String[] {Schema.Card.PROJECTION[0]},
											"objectId =? AND "+
													"phoneOwner =?",
											new String[] {card.getObjectId(),userKey} ,
											null);																											
									if(cursor!=null && cursor.getCount()>0){
										cursor.moveToFirst();
										int id  = cursor.getInt(0);												
										card.setId(id);													
										CardMakerHelper.syncBuildGraphic(getContext(), card);																				
										CardContentProvider.setNotifyChange(false);										
										getContext().getContentResolver().update(Schema.Card.CONTENT_URI,
												 						contentValues,
												 						"objectId =? AND "+
														 				"phoneOwner =? ",									 
														 				new String[]{card.getObjectId(),userKey});										
										CardContentProvider.setNotifyChange(true);
									}else{										
										Log.d(TAG,"Card Received"+card.getObjectId()+" not present in local DB. Perform insert.");
										CardContentProvider.setNotifyChange(false);
										final Uri newCardUri = getContext().getContentResolver().insert(Schema.Card.CONTENT_URI, contentValues);										
										int id = Integer.parseInt(newCardUri.getPathSegments().get(1));
										card.setId(id);
										CardMakerHelper.syncBuildGraphic(getContext(), card);										
										CardContentProvider.setNotifyChange(true);										
									}
									if(cursor!=null) cursor.close();
								}catch(Exception e){
									Log.e(TAG, e.getMessage(), e);
								}
							}							
						}
						@Override
						public void onFailure() {
							Log.d(TAG, "Problem saving Card in the cloud..");
						}
						@Override
						public void onCancel() {
							Log.d(TAG, "Problem saving Card in the cloud..");
						}
					});
					commandManager.run(cardGetterCommand,message.getCode());					
				}
			}else{
				Log.d(TAG, "There aren't sync messages in the queue");
			}
		}//en SYNCHRONIZE_SCAN_UPDATE_RECEIVED_CARD
		break;		
		// Messages under the _6_ prefix are only a trigger: all are deleted, then a single sweep
		// handles every received card marked deleted, however many messages were queued.
		case SyncMessage.SyncType.SYNCHRONIZE_DELETE_RECEIVED_CARD:
			Log.d(TAG, ":onPerformSync ->SyncConstants.SYNCHRONIZE_DELETE_RECEIVED_CARD");
			try{
				List<SyncMessage> messages = storage.getLike("SYNC_MESSAGE_KEY_6_");
				if(messages!=null && messages.size()>0){	
					for(SyncMessage msg : messages){
						storage.delete("SYNC_MESSAGE_KEY_6_"+msg.getTime());
					}	
					synchronizeReceivedCardDeleted(provider,userKey);					
				}else{
					Log.d(TAG, "SyncMessage not found..");
				}
			}catch(Exception e){
				Log.e(TAG, e.getMessage(), e);
			}
		break;
		// Compares hashes. The local state of every card comes from getAllCardState, the cloud
		// function allmycards lists this user's card keys, and the keys go to the synchronization
		// function in groups made by ArrayHelper.chunk with size 10, joined by ";". A key that is
		// unknown locally, or whose data or image hashes differ, is refetched through
		// updateOneFromCloud; local cards missing from the cloud list are left untouched.
		case SyncMessage.SyncType.SYNCHRONIZE_CHECK:{
			Log.d(TAG, ":onPerformSync ->SyncMessage.SyncType.SYNCHRONIZE_CHECK");
			try{
			List<String> cardUpdated = new ArrayList<String>();
			Map<String,CardState> stateMap = getAllCardState(userKey);			
			long time1 = System.currentTimeMillis();			
			Map<String, String> params = new HashMap<String, String>();
			params.put("userKey", userKey);	        		
			@SuppressWarnings("unchecked")
			List<String> result = (List<String>)ParseCloud.callFunction("allmycards", params);
			if(result!=null && result.size()!=0){
				Log.d(TAG, "cardKey found:"+result.toString());
				
				String [] allMyCardKeys = new String[result.size()];
		        result.toArray(allMyCardKeys);   
		                
		        for(String [] keys : ArrayHelper.chunk(allMyCardKeys,10)){
		        	Map<String, String> paramsSync = new HashMap<String, String>();
		        	paramsSync.put("cardKeys", StringHelper.join(keys,";"));	        		
		        	List<?> resultSync = (List<?>)ParseCloud.callFunction("synchronization", paramsSync);
		        	for(Object object : resultSync){
		        		Log.d(TAG, "synchronization result:"+object.toString());
		        		@SuppressWarnings("unchecked")
						Map<String, Object> hashResult = (Map<String, Object>)object;
		        		// Each result map is expected to carry objectId plus the data, img1 and
		        		// img2 hashes that anyChange reads.
		        		String objectId = hashResult.get("objectId").toString();
		        		if(stateMap.containsKey(objectId)){
		        			if(anyChange(stateMap.get(objectId),hashResult)){
		        				cardUpdated.add(objectId);
		        			}
		        		}else{
		        			//this is new card in the cloud and must have to be sync to local	        			
		        			cardUpdated.add(objectId);
		        		}        		
		        	}	
		        }			
				if(cardUpdated.size()>0){
					Log.d(TAG, "Changes detected...:"+cardUpdated.size());
					Log.d(TAG, cardUpdated.toString());
					// Each key starts its own fetch command, so the refetches run independently of
					// one another.
					for(String key : cardUpdated){							
						updateOneFromCloud(provider,key,userKey);
					}
				}		    
				long time2 = System.currentTimeMillis();
				Log.d(TAG, "SyncMessage.SyncType.SYNCHRONIZE_CHECK taks time:"+(time2-time1));
			}else{
				Log.d(TAG, "No card found, nothing to do...");
			}				
			}catch(Exception e){
				Log.e(TAG, e.getMessage(), e);
			}
		}//en SYNCHRONIZE_CHECK 
		break;
		}
	}
	
	
	/**
	 * Compares the cloud data, img1 and img2 hashes with the local data, picture and logo hashes
	 * in that order, stopping at the first mismatch; false is returned only when all three are
	 * equal. For example, equal data and a different img1 gives true and logs "image 1". A missing
	 * key in the map or a null local hash throws, and the exception ends the whole check in its
	 * outer catch.
	 */
	private boolean anyChange(CardState cardState,Map<String, Object> hashes){
		Log.d(TAG, "hashes from cloud:"+hashes.toString());
		Log.d(TAG, "hashes from local bd (data):"+cardState.getDataHash());
		Log.d(TAG, "hashes from local bd (picture):"+cardState.getPictureHash());
		Log.d(TAG, "hashes from local bd (logo):"+cardState.getLogoHash());
		String data = hashes.get("data").toString();		
		String img1 = hashes.get("img1").toString();
		String img2 = hashes.get("img2").toString();
		boolean changed = true;
		if(!cardState.getDataHash().equals(data)){
			changed = true;
			Log.d(TAG, "data has change...");
		}else if(!cardState.getPictureHash().equals(img1)){
			changed = true;
			Log.d(TAG, "image 1 has change...");
		}else if(!cardState.getLogoHash().equals(img2)){
			changed = true;
			Log.d(TAG, "image 2 has change...");
		}else{
			Log.d(TAG, "No changes detected...");
			changed = false;
		}		
		return changed;
	}
	
	/**
	 * Fetches one card by objectId outside the message queue. The nanosecond clock only serves as
	 * the command id, so the commands the check starts within one millisecond stay apart; no stored
	 * message is removed. It follows the same rules as type 2: own cards
	 * need a newer server copy, received cards are always overwritten, and only a first insert of
	 * a non-scanned received card notifies.
	 */
	private void updateOneFromCloud(ContentProviderClient provider,String cardKey,final String userKey){				
		CardGetterCommand cardGetterCommand = new CardGetterCommand(System.nanoTime());
		cardGetterCommand.setCommandCallback(new Command.CommandCallback<Card>() {
			@Override
			public void onSuccess(Card card) {
				Log.d(TAG, "Command.CommandCallback<Card>->onSuccess");				
				if(card!=null){
					// userKey here is the parameter, i.e. the user of the sync that ran the check.
					if(card.getOwner().equals(userKey)){	
						Log.d(TAG, "UPDATE_ONE_FROM_CLOUD My Card");
						card.setType(0);
					}else{
						Log.d(TAG, "UPDATE_ONE_FROM_CLOUD Theirs Card");
						card.setType(1);
					}								
					ContentValues contentValues = Util.buildContentValues(card,userKey);
					Log.d(TAG,"Updating local card "+card.getObjectId());						
					long updateTime = card.getUpdateAt().getTime();												
					try{															
						Cursor cursor = getContext().getContentResolver().query(Schema.Card.CONTENT_URI,
								new String[] {Schema.Card.PROJECTION[0]},
								"objectId =? AND "+
										"phoneOwner =?",
								new String[] {card.getObjectId(),userKey} ,
								null);																														
						if(cursor!=null && cursor.getCount()>0){
							cursor.moveToFirst();
							int id  = cursor.getInt(0);												
							card.setId(id);													
							CardMakerHelper.syncBuildGraphic(getContext(), card);	
							CardContentProvider.setNotifyChange(false);
							// Own cards (type 0) are overwritten only when the local updateAt is
							// older than the server time; received cards are always overwritten.
							if(card.getType()==0){
								getContext().getContentResolver().update(Schema.Card.CONTENT_URI,
										 				contentValues,
														"objectId =? AND "+
														"phoneOwner =? AND "+ 
														"updateAt <? ",
														new String[]{card.getObjectId(),userKey,Long.toString(updateTime)});				
							}else{
								getContext().getContentResolver().update(Schema.Card.CONTENT_URI,
										contentValues,
										"objectId =? AND "+
										"phoneOwner =? ",									 
										new String[]{card.getObjectId(),userKey});																	
							}												
							CardContentProvider.setNotifyChange(true);
						}else{							
							Log.d(TAG,"Card "+card.getObjectId()+" not present in local DB. Perform insert.");
							CardContentProvider.setNotifyChange(false);
							final Uri newCardUri = getContext().getContentResolver().insert(Schema.Card.CONTENT_URI, contentValues);
							int id = Integer.parseInt(newCardUri.getPathSegments().get(1));
							card.setId(id);
							CardMakerHelper.syncBuildGraphic(getContext(), card);							
							if(card.getType() == 1 && !card.getStatus().equals("scanned")){
								NotificationHelper.notifyCardReceived(card.getObjectId());
							}
							CardContentProvider.setNotifyChange(true);
						}													 						
						// No notifyChange is sent from this method after the write.
						if(cursor!=null) cursor.close();
					}catch(Exception e){
						Log.e(TAG, e.getMessage(), e);
					}									
				}				
			}
			@Override
			public void onFailure() {
				Log.d(TAG, "Problem saving Card in the cloud..");
			}
			@Override
			public void onCancel() {
				Log.d(TAG, "Problem saving Card in the cloud..");

			}

		});
		commandManager.run(cardGetterCommand,cardKey);
	}
	
	/**
	 * Builds the objectId-to-CardState map from ModelHelper.getAll. A null list gives an empty
	 * map, which makes every cloud key count as new during the check, and a repeated objectId
	 * keeps the state of the last card read.
	 */
	private Map<String, CardState> getAllCardState(String userKey){
		Map<String, CardState> states = new HashMap<String, CardState>();
		List<Card> cards = ModelHelper.getAll(userKey);		
		if(cards!=null){
			for(Card card : cards){
				String key = card.getObjectId();
				CardState state = new CardState(card);
				states.put(key, state);				
			}
		}
		return states;
	}
	
	
	/**
	 * Local broadcast, so only receivers in this process get it. The type-0 pass sends 0 at the
	 * start, -1 on failure and -2 at the end; the type-1 upload sends 5 for each card saved in the
	 * cloud and 4 for each that could not be saved.
	 */
	private void triggerSyncEvent(int syncType){
		// Every sync event uses this one action; receivers tell the events apart by the SYNC_TYPE
		// extra.
		Intent eventIntent = new Intent("EVENT_SYNC_INIT");
		eventIntent.putExtra("SYNC_TYPE", syncType);
		LocalBroadcastManager.getInstance(getContext()).sendBroadcast(eventIntent);
	}
}
