/*
 * Detects an app upgrade by comparing the installed versionCode with the last version saved in
 * local storage. On an upgrade, it deletes the current user's GCMInstallation records on Parse and
 * then saves the new version. The singleton reads the installed version once, in its constructor.
 */
package com.velrero.ecardflow;

import android.content.pm.PackageInfo;

import com.soltevex.logger.Log;
import com.soltevex.storage.IStorage;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.List;

public class MigrationManager {
	private static MigrationManager instance = null;
	private static final String TAG = MigrationManager.class.getName();
	private static final String VERSION_KEY = "VERSION_KEY";
	private int currentVersion;
	private Application context;
	private IStorage storage;
	
	private MigrationManager(){
		// If the package lookup fails, the version stays -1, which is never greater than a saved
		// value of 0 or more, so no migration runs.
		currentVersion = -1;
		context = Application.getInstance();
		storage = context.getLocalStorage();
		try {
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
		    currentVersion = pinfo.versionCode;  
		}catch(Exception e){
			Log.e(TAG,e.getMessage(),e);
		}
	}
	
    public static synchronized MigrationManager getInstance(){
		if (instance == null)
			instance = new MigrationManager();
		
		return instance;
	}
    
    public boolean migration(){
    	boolean result = false;
    	Integer savedVersion = storage.get(VERSION_KEY);
    	// With no stored version, a first run counts as 0, so any versionCode above 0 triggers
    	// migration; for example, versionCode 5 with nothing stored.
    	savedVersion = savedVersion ==null?0:savedVersion;
    	
    	if(currentVersion > savedVersion) {
			Log.d(TAG, "Perform migration process...");
			result = true;
			
			Log.d(TAG,"Delete old GMC registration id...");
			String userKey = ParseUser.getCurrentUser().getObjectId();
			ParseObject parseUser = ParseObject.createWithoutData("_User", userKey);
			ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("GCMInstallation");
	    	query.whereEqualTo("userLogged",parseUser);
	    	
	    	// find() and delete() block the calling thread. A failure is logged, stops the
	    	// remaining deletions, and the version is still saved afterwards.
	    	try{
		    	List<ParseObject> gcmList = query.find();
	        	for(ParseObject gcmObject:gcmList){
	        		Log.d(TAG,"Deleting GCM registration for user");
	        		gcmObject.delete();
	        	}
	    	}catch(Exception e){
	    		Log.e(TAG,e.getMessage(),e);
	    	}
			
	    	storage.save(VERSION_KEY, new Integer(currentVersion));
		}
    	
    	return result;
    }

}
