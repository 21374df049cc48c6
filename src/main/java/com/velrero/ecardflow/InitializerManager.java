/*
 * Runs an initial synchronization once for each logged-in Parse user and records the outcome in
 * local storage under SYNC_INIT followed by the user's objectId. initialization() checks that flag
 * and starts an InitializerCommand through CommandManager only when no value is stored yet. The
 * callback stores true when the result is true and then requests a sync; otherwise it stores
 * false. In each callback case it fires the splash event.
 */
package com.velrero.ecardflow;

import android.os.Bundle;

import com.soltevex.command.Command;
import com.soltevex.command.CommandManager;
import com.soltevex.logger.Log;
import com.soltevex.storage.IStorage;
import com.velrero.ecardflow.command.InitializerCommand;
import com.velrero.ecardflow.helper.AppEventHelper;
import com.parse.ParseUser;

public class InitializerManager {
	
	public static final String SYNC_INIT = "SYNC_INIT_";
	private static InitializerManager instance = null;
	private static final String TAG = InitializerManager.class.getName();
	private Application context;
	private IStorage storage;
	
	private InitializerManager(){	
		context = Application.getInstance();
		storage = context.getLocalStorage();
	}
	
	/**
	 * Synchronized so that concurrent first calls build only one instance.
	 */
	public static synchronized InitializerManager getInstance(){
		if(instance == null)
			instance = new InitializerManager();
		
		return instance;
	}
	
	/**
	 * Returns true when a sync command was started and false when a flag, true or false, is
	 * already stored. The command runs asynchronously, so true does not mean it has finished. A
	 * current Parse user is required, because its objectId is read directly.
	 */
	public boolean initialization(){
		Log.d(TAG,"Init -> initialization...");
		boolean result = false;
		Bundle params = new Bundle();
		final String userKey = ParseUser.getCurrentUser().getObjectId();
		params.putString("USER", userKey);
		Boolean didSync = storage.get(SYNC_INIT + userKey);
		
		if(didSync == null){
			Log.d(TAG,"Synchronization required....");
			result = true;
			InitializerCommand syncCommand = new InitializerCommand();
			syncCommand.setCommandCallback(new Command.CommandCallback<Boolean>(){

				@Override
				public void onSuccess(Boolean aBoolean) {
					if(aBoolean){
						storage.save(SYNC_INIT + userKey, new Boolean(true));
						Log.d(TAG,"synchronization getting card from cloud......");
						Application.getInstance().requestSync(0);
					}else{
						storage.save(SYNC_INIT + userKey, new Boolean(false));
						
					}
					AppEventHelper.triggerSplashEvent();
				}

				@Override
				public void onFailure() {
					storage.save(SYNC_INIT + userKey, new Boolean(false));
					AppEventHelper.triggerSplashEvent();
				}

				@Override
				public void onCancel() {
					storage.save(SYNC_INIT + userKey, new Boolean(false));
					AppEventHelper.triggerSplashEvent();
				}});
			
			CommandManager.getInstance(Application.getInstance()).run(syncCommand,params);
			
			
		}
		
		return result;
		
	}

}
