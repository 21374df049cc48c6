/*
 * Handles GCM messages delivered through a wakeful broadcast receiver and turns card pushes into
 * sync requests. onHandleIntent reads the message type, takes no action on send-error and deleted
 * notices, and for data messages dispatches on the numeric syncType extra to one of two handlers.
 * Each handler builds a SyncMessage that carries the card's objectId and a user key, then passes
 * it to SyncHelper.triggerRequiredSync. Once handling ends, the intent goes back to
 * GcmBroadcastReceiver.completeWakefulIntent so the receiver's wake lock is released.
 */
package com.velrero.ecardflow;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.velrero.ecardflow.system.SyncHelper;
import com.velrero.ecardflow.system.SyncMessage;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.parse.ParseUser;

public class GcmIntentService extends IntentService {
    public static final String TAG = GcmIntentService.class.getName();

    /**
     * These are the syncType values: 3 marks a received card and 2 an updated card. Any other
     * value is ignored.
     */
    private final int PUSH_TYPE_RECEIVED_CARD = 3;
    private final int PUSH_TYPE_UPDATED_CARD = 2;
  

    /**
     * IntentService uses this name for its worker thread.
     */
    public GcmIntentService() {
        super("GcmIntentService");
    }

    /**
     * Runs on the IntentService worker thread and handles one intent at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	Log.d(TAG,"Call -> onHandleIntent");
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);
        
        // When extras are empty, all handling is skipped, but the intent still reaches
        // completeWakefulIntent below.
        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type; send errors and
             * deleted-message notices are ignored.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                    .equals(messageType)) {
             
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) {
               
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType)) {
                /*
                 * Process regular messages. Action is based on the message data
                 * type and the content of extras.
                 */
                Log.i(TAG, "Received: " + extras.toString());
               

                // A missing syncType defaults to "0", which matches neither case, so the message
                // is only logged. For example, syncType "3" with objectId and toUser present
                // triggers a received-card sync.
                int syncType = Integer.parseInt(extras.getString("syncType","0"));
                String cardKey = extras.getString("objectId",null);
                
                String toUser = extras.getString("toUser",null);
                String owner = extras.getString("owner",null);
                
                String user = null;
                if(ParseUser.getCurrentUser() != null){
                  	user = ParseUser.getCurrentUser().getObjectId();
                }
                   
                Log.d(TAG, "SyncCode :" + syncType);
                
                // A received-card push is keyed by its recipient (toUser), and an updated-card
                // push by the card's owner.
                switch(syncType){
                    case PUSH_TYPE_RECEIVED_CARD:
                    	processPushReceivedCard(cardKey,toUser);
                    	break;    
               
                    case PUSH_TYPE_UPDATED_CARD:
                    	processPushUpdatedCard(cardKey,owner);
                    	break;
                }
                
            }
        }else{
        	Log.d(TAG, "Extras is empty");
        }
       

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    
    /**
     * Does nothing unless both the card key and the user are present. The message code carries the
     * card objectId, and userKey carries the recipient.
     */
    private void processPushReceivedCard(String cardKey, String user){
    	Log.d(TAG,"Init->processPushReceivedCard");
    	
    	if((cardKey !=null) && (user != null)){
    		SyncMessage message = new SyncMessage(SyncMessage.SyncType.SYNCHRONIZE_RECEIVED_CARD);
        	message.setCode(cardKey);
        	message.setUserKey(user);
        	SyncHelper.triggerRequiredSync(message);
        	Log.d(TAG,"Trigger synchronization.....");
    	}
    }
   
    
    /**
     * Has the same shape as processPushReceivedCard, but uses the update sync type and the owner
     * as the user key. The push is dropped if either value is missing.
     */
    private void processPushUpdatedCard(String cardKey, String owner){
    	Log.d(TAG,"Init->processPushUpdatedCard");
    	
    	if((cardKey !=null) && (owner != null)){
    		SyncMessage message = new SyncMessage(SyncMessage.SyncType.SYNCHRONIZE_UPDATE_RECEIVED_CARD);
        	message.setCode(cardKey);
        	message.setUserKey(owner);
        	SyncHelper.triggerRequiredSync(message);
        	Log.d(TAG,"Trigger synchronization.....");
    	}
    }
    
 

}
