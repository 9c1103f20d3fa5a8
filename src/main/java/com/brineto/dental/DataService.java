/*
 * Runs a background sync that sends the stored content version numbers, account details and
 * location key to the server in one "Clients"/"GetInformation" request. It then writes the reply
 * into local databases and private app directories. onHandleIntent only syncs when the
 * "processing" setting in InfoDB is zero or less, and sets it to 1 before starting. The reply's
 * Message picks the path: "Dentist not found." leaves a marker file, "select" stores each
 * candidate client with its logo, and any other message stores every non-null list in Data along
 * with versions, account, card types and an optional signup email. Bound clients register
 * UpdateListener callbacks through the UpdaterApi stub, and these are notified once the labeled
 * update block is left.
 */
package com.brineto.dental;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.brineto.dental.data.AccountDB;
import com.brineto.dental.data.BillingDB;
import com.brineto.dental.data.ClientDB;
import com.brineto.dental.data.InfoDB;
import com.brineto.dental.data.JSONClient;
import com.brineto.dental.data.UpdateDB;
import com.brineto.dental.items.AccountItem;
import com.brineto.dental.items.BillingItem;
import com.brineto.dental.items.ClientItem;
import com.brineto.dental.items.VersionItem;
import com.dentalanywhere.dental.UpdateListener;
import com.dentalanywhere.dental.UpdaterApi;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An IntentService, so each start intent is handled in turn on one worker thread, while binder
 * calls on apiEndpoint arrive on other threads.
 */
public class DataService extends IntentService {	
	public final String LOG_TAG = DataService.class.getSimpleName();
    String regid;
    /**
     * Shared between binder threads (add/remove in apiEndpoint) and the worker thread
     * (notification at the end of onHandleIntent); every access synchronizes on the list itself.
     */
    private List<UpdateListener> listeners = new ArrayList<UpdateListener>();
    public JSONArray clientsReturned = null;
    
    public DataService() {
    	super("DataService");
    	// With redelivery on, if the process dies before onHandleIntent returns, the system
    	// restarts the service and delivers the most recent intent again.
    	setIntentRedelivery(true);
    }
    
    @Override
    public IBinder onBind(Intent intent) {
    	// Only a bind intent whose action is this class's fully qualified name gets the UpdaterApi
    	// endpoint; any other action gets null, so that bind yields no connection.
    	if (!DataService.class.getName().equals(intent.getAction())) {
    		return null;
    	}
    	
    	Log.d(LOG_TAG, "Bound by intent " + intent);
    	return apiEndpoint;
    }
	
	/**
	 * Returns the private SharedPreferences file named after MobileDentist's simple class name.
	 */
	private SharedPreferences getGCMPreferences(Context context) {
    	return getSharedPreferences(MobileDentist.class.getSimpleName(), Context.MODE_PRIVATE);
    }

	/**
	 * Reads versionCode for this app's own package; a NameNotFoundException is rethrown unchecked,
	 * so callers never see a checked exception.
	 */
	private static int getAppVersion(Context context) {
	    try {
	        PackageInfo packageInfo = context.getPackageManager()
	                .getPackageInfo(context.getPackageName(), 0);
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}
	
	/**
	 * Sync entry point. Intent extras it reads: "version" (string array), "clientID" (int, default
	 * 0), "agreementChecked" and "sendSignupEmail" (booleans, default false).
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		// Check for other starts
		InfoDB idb = new InfoDB(getApplicationContext());
		idb.open();
		// Acts as a guard against overlapping runs: a value above zero skips the whole sync,
		// though listeners are still notified below.
		int processing = idb.getSetting("processing");
		idb.close();
		
		Log.d(LOG_TAG, "processing: " + processing);
		// The label lets "break update" leave the sync early on the "Dentist not found." and
		// "select" replies while still reaching the listener notification after the block.
		update:
		if(processing <= 0){
		
			// Store that we are processing
			idb = new InfoDB(getApplicationContext());
			idb.open();
			// Written before any network or database work, so a later start that reads this
			// setting sees 1 and skips syncing.
			idb.setSetting("processing", 1);
			idb.close();	
			
			// Check for the type of intent
	    	ClientDB cdb = new ClientDB(this);
	    	cdb.open();	    	
	    	// First get the version number from the database
	    	String[] versionValues = intent.getStringArrayExtra("version");
	    	ArrayList<VersionItem> versions = new ArrayList<VersionItem>();
	    	if(versionValues == null){
	    		versions = cdb.getVersions();
	    	}
	    	else {
	    		for(int i=0;i<versionValues.length;i++){
		    		versions.add(cdb.getVersion(versionValues[i]));
		    	}	
	    	}
	    	Log.d(LOG_TAG, "versions: " + versions);
	    	cdb.close();
	    	
	    	// Get the account information
	    	AccountDB adb = new AccountDB(this);
	    	adb.open();
	    	AccountItem account = adb.getAccount();
	    	adb.close();
	    	
	    	// Construct JSON packet
	    	JSONObject packet = JSONClient.getPacket("Clients", "GetInformation");
	    	JSONObject p = new JSONObject();
	    	try{	
	    		// Build the JSON objects out of the data
	    		JSONObject vrObj = new JSONObject();
		    	// Builds a name-to-value map, for example {"menu": value}. If two items share a
		    	// name, JSONObject.put keeps the later value.
		    	for(int i=0;i<versions.size();i++){
		    		VersionItem item = versions.get(i);
		    		vrObj.put(item.getName(), item.getValue());
		    	}		    
	    		p.put("Versions", vrObj);
	    		
	    		JSONObject userInfo = new JSONObject();
	    		Log.d(LOG_TAG, "ex external ID: " + account.getExternalID());
	    		Log.d(LOG_TAG, "ex patient ID: " + account.getExternalID());
	    		Log.d(LOG_TAG, "ex first name: " + account.getFirstName());
	    		Log.d(LOG_TAG, "ex last name: " + account.getLastName());
	    		Log.d(LOG_TAG, "ex email: " + account.getEmail());
	    		Log.d(LOG_TAG, "ex phone: " + account.getPhone());
	    		Log.d(LOG_TAG, "ex device token: " + account.getDeviceToken());
	    		Log.d(LOG_TAG, "ex quickfill: " + account.getPushQuickfill());
	    		Log.d(LOG_TAG, "ex specials: " + account.getPushSpecials());
	    		userInfo.put("PatientID", account.getExternalID());
	    		userInfo.put("FirstName", account.getFirstName());
	    		userInfo.put("LastName", account.getLastName());
	    		userInfo.put("Email", account.getEmail());
	    		userInfo.put("Phone", account.getPhone());
	    		userInfo.put("DeviceToken", account.getDeviceToken());
	    		userInfo.put("Quickfill", account.getPushQuickfill());
	    		userInfo.put("Specials", account.getPushSpecials());
	    		p.put("User", userInfo);
	    		
	    		// A key of "#" or empty is replaced by the first entry of the location_key
	    		// resource array. Only the outgoing packet uses the replacement; the account row
	    		// keeps its own key, because the later updateAccount writes account.getKey().
	    		String key = account.getKey();
	    		if(key.equals("#") || key.equals("")){
	    			// If the key has been reset, assign the first or default one
	    			key = getResources().getStringArray(R.array.location_key)[0];
	    		}
	    		
	    		Log.d(LOG_TAG, "dataservice key: " + key);
	    		p.put("Key", key);
	    		// Defaults to 0 when the intent carries no "clientID" extra.
	    		int clientID = intent.getIntExtra("clientID", 0);
	    		
	    		// Set the clientID in the outgoing packet
	    		p.put("ClientID", clientID);
	    		packet.put("Param", p);	    		
	    		
	    		
	    		// Send the packet
	    		Log.d(LOG_TAG, "sending to: " + p);
	    		JSONClient client = new JSONClient(this);
	    		// Blocking network round trip on the worker thread. A reply without "Message"
	    		// makes getString throw a JSONException, which the outer catch logs, and the sync
	    		// ends with nothing stored.
	    		JSONObject results = client.Com(packet);
	    	    Log.d(LOG_TAG, "results: " + results);

				String message = results.getString("Message");
	    		Log.d(LOG_TAG, "Return message: " + results.getString("Message"));	    		
				
	    		// -------------------------------------------------------------
				// Check for problems
				// -------------------------------------------------------------
				// Dentist could not be found
				// -------------------------------------------------------------
				if(message != null && message.equals("Dentist not found.")){
					// Let the system know there is no dentist
				    File hiddenPathFile = getDir("temp", Context.MODE_PRIVATE);
				    // The marker file sits in the app's private "temp" directory and is created
				    // only if it does not exist yet. Nothing from the reply is stored on this
				    // path.
				    File noDentFile = new File(hiddenPathFile.getAbsolutePath() + "/nodentist.txt");
				    if(!noDentFile.exists()){
				    	noDentFile.createNewFile();
				    }
				    break update;
				}
				
				// -------------------------------------------------------------
				// Need to select a dentist
				// -------------------------------------------------------------
				if(message.equals("select")){
					// Delete old logos
			    	Util.deleteFilesInDir(getDir("logos", Context.MODE_PRIVATE).getAbsolutePath());
			    	
					// "select" reply: Data is an array of candidate clients. Each one is written
					// with udb.updateClient, and the second argument is true only for index 0.
					UpdateDB udb = new UpdateDB(this);
					udb.open();
					
					JSONArray dataArr = results.getJSONArray("Data");			
					for (int i = 0; i < dataArr.length(); ++i) {
					    JSONObject item = dataArr.getJSONObject(i);
					    
					    udb.updateClient(item, (i == 0));
					    
					    // Logos are saved as LogoName + ":" + ClientID, for example "logo:12", so
					    // candidates that share a LogoName do not overwrite each other in the
					    // cleared "logos" directory. An empty LogoExt skips the download.
					    String logoName = item.getString("LogoName");
		    			String logoExt = item.getString("LogoExt");
		    			String logoUrl = item.getString("LogoUrl");
					    // Save the logos						    
					    if(!logoExt.equals("")){
							Util.downloadAndSaveFile(
									logoUrl, 
									logoName + ":" + item.getInt("ClientID"), 
									logoExt, 
									getDir("logos", Context.MODE_PRIVATE).getAbsolutePath()
							);
						}     
					   
					}
					
					udb.close();						
					
					Log.d(LOG_TAG, "Found multiple clients");	
					
					break update;
				}

				// -------------------------------------------------------------
				// Everything looks fine, store the returned data
				// -------------------------------------------------------------
				UpdateDB udb = new UpdateDB(this);
				JSONArray array;
				String returnLogoName;
    			String returnLogoExtension;
    			String returnLogoUrl;
				String returnHomeExtension;
				// Starts as "", so the billing step near the end is skipped unless ClientInfo
				// supplies a "Cards" value.
				String returnCardTypes = "";
				
				// getJSONObject throws if "Data" is missing or not an object, which ends the sync
				// in the outer catch.
				JSONObject data = results.getJSONObject("Data");

				// Shift information into the client database
				// Remove ClientID from intent extras
	    		if (intent.hasExtra("ClientID")) {
	    			// Only changes this Intent object's extras; nothing later in this method reads
	    			// "ClientID".
	    			intent.removeExtra("ClientID");
	    		} 
				// Client information		
				if(!data.isNull("ClientInfo")){
					JSONObject clientObj = data.getJSONObject("ClientInfo");
					udb.open();
					udb.updateClient(clientObj, true);				
					udb.close();
					
					
					// Each getString throws if the field is missing; that happens after
					// updateClient has already written the client row.
					returnLogoName = clientObj.getString("LogoName");
					returnLogoExtension = clientObj.getString("LogoExt");
					returnLogoUrl = clientObj.getString("LogoUrl");
					returnHomeExtension = clientObj.getString("HomeExt");
					returnCardTypes = clientObj.getString("Cards");
			    	
			    	// Delete old logo
			    	Util.deleteFilesInDir(getDir("logos", Context.MODE_PRIVATE).getAbsolutePath());

			    	if(!returnLogoExtension.equals("")){
						Util.downloadAndSaveFile(returnLogoUrl, returnLogoName, returnLogoExtension, 
								getDir("logos", Context.MODE_PRIVATE).getAbsolutePath());
			    	}
			    	if(!returnHomeExtension.equals("")){
						Util.downloadAndSaveFile(returnLogoUrl, "home", returnHomeExtension, 
								getDir("logos", Context.MODE_PRIVATE).getAbsolutePath());
			    	}
				}				
				
				// Contact information
				if(!data.isNull("ContactList")){
					// Same pattern for every image-bearing list below: store the rows, clear that
					// list's private directory, then for each item with a non-empty ImageExt
					// download ImageUrl as ImageName plus ImageExt.
					array = data.getJSONArray("ContactList");
					udb.open();
					udb.updateContacts(array);
					udb.close();
					
					Util.deleteFilesInDir(getDir("contacts", Context.MODE_PRIVATE).getAbsolutePath());

					for (int i = 0; i < array.length(); ++i) {
					    JSONObject item = array.getJSONObject(i);
					    returnLogoName = item.getString("ImageName");
		    			returnLogoExtension = item.getString("ImageExt");
		    			returnLogoUrl = item.getString("ImageUrl");
					    if(!returnLogoExtension.equals("")){
							Util.downloadAndSaveFile(
									returnLogoUrl, 
									returnLogoName, 
									returnLogoExtension, 
									getDir("contacts", Context.MODE_PRIVATE).getAbsolutePath()
							);
						}
					}
				}
				
				// Shift Facebook information
				if(!data.isNull("FacebookList")){
					array = data.getJSONArray("FacebookList");
					udb.open();
					// Facebook and feedback rows have no images, so no directory is cleared or
					// filled.
					udb.updateFacebook(array,"facebook");
					udb.close();
					
					Log.d(LOG_TAG, "Facebook List being run");
					
				}
				
				// Shift Feedback information				
				if(!data.isNull("FeedbackList")){
					array = data.getJSONArray("FeedbackList");
					udb.open();
					udb.updateFeedback(array,"feedback");
					udb.close();
					
					Log.d(LOG_TAG, "Feedback List being run");					
				}
				
				// Location information
				if(!data.isNull("LocationList")){
					array = data.getJSONArray("LocationList");				
					udb.open();
					udb.updateLocations(array);
					udb.close();
					
					// Delete old images
			    	Util.deleteFilesInDir(getDir("locations", Context.MODE_PRIVATE).getAbsolutePath());

					for (int i = 0; i < array.length(); ++i) {
					    JSONObject item = array.getJSONObject(i);
					    returnLogoName = item.getString("ImageName");
		    			returnLogoExtension = item.getString("ImageExt");
		    			returnLogoUrl = item.getString("ImageUrl");
					    if(!returnLogoExtension.equals("")){
							Util.downloadAndSaveFile(
									returnLogoUrl, 
									returnLogoName, 
									returnLogoExtension, 
									getDir("locations", Context.MODE_PRIVATE).getAbsolutePath()
							);
						}
					}
				}				

				// Education information
				if(!data.isNull("EducationList")){
					array = data.getJSONArray("EducationList");
					udb.open();
					// Education, doctor, special and social lists share updateSpecials; the second
					// argument selects the category, and each category has its own image
					// directory.
					udb.updateSpecials(array, "education");
					udb.close();
					
					// Delete old images
			    	Util.deleteFilesInDir(getDir("education", Context.MODE_PRIVATE).getAbsolutePath());
			    	
					for (int i = 0; i < array.length(); ++i) {
					    JSONObject item = array.getJSONObject(i);
					    returnLogoName = item.getString("ImageName");
		    			returnLogoExtension = item.getString("ImageExt");
		    			returnLogoUrl = item.getString("ImageUrl");
					    if(!returnLogoExtension.equals("")){
							Util.downloadAndSaveFile(
									returnLogoUrl, 
									returnLogoName, 
									returnLogoExtension, 
									getDir("education", Context.MODE_PRIVATE).getAbsolutePath()
							);
						}
					}
				}
				
				// Links information
				if(!data.isNull("LinkList")){
					array = data.getJSONArray("LinkList");
					udb.open();
					udb.updateLinks(array, "links");
					udb.close();
					
					// Delete old images
			    	Util.deleteFilesInDir(getDir("links", Context.MODE_PRIVATE).getAbsolutePath());
			    	
					for (int i = 0; i < array.length(); ++i) {
					    JSONObject item = array.getJSONObject(i);
					    returnLogoName = item.getString("ImageName");
		    			returnLogoExtension = item.getString("ImageExt");
		    			returnLogoUrl = item.getString("ImageUrl");
					    if(!returnLogoExtension.equals("")){
							Util.downloadAndSaveFile(
									returnLogoUrl, 
									returnLogoName, 
									returnLogoExtension, 
									getDir("links", Context.MODE_PRIVATE).getAbsolutePath()
							);
						}
					}
				}
				
				// Doctor information
				if(!data.isNull("DoctorList")){
					array = data.getJSONArray("DoctorList");
					udb.open();
					udb.updateSpecials(array, "doctor");
					udb.close();
					
					// Delete old images
			    	Util.deleteFilesInDir(getDir("doctors", Context.MODE_PRIVATE).getAbsolutePath());
			    	
					for (int i = 0; i < array.length(); ++i) {
					    JSONObject item = array.getJSONObject(i);
					    returnLogoName = item.getString("ImageName");
		    			returnLogoExtension = item.getString("ImageExt");
		    			returnLogoUrl = item.getString("ImageUrl");
					    if(!returnLogoExtension.equals("")){
							Util.downloadAndSaveFile(
									returnLogoUrl, 
									returnLogoName, 
									returnLogoExtension, 
									getDir("doctors", Context.MODE_PRIVATE).getAbsolutePath()
							);
						}
					}
				}				
				
				// Location information
				if(!data.isNull("LocationList")){
					array = data.getJSONArray("LocationList");
					udb.open();
					udb.updateLocations(array);
					udb.close();
					
					// Delete old images
			    	Util.deleteFilesInDir(getDir("locations", Context.MODE_PRIVATE).getAbsolutePath());
			    	
					for (int i = 0; i < array.length(); ++i) {
					    JSONObject item = array.getJSONObject(i);
					    returnLogoName = item.getString("ImageName");
		    			returnLogoExtension = item.getString("ImageExt");
		    			returnLogoUrl = item.getString("ImageUrl");
					    if(!returnLogoExtension.equals("")){
							Util.downloadAndSaveFile(
									returnLogoUrl, 
									returnLogoName, 
									returnLogoExtension, 
									getDir("locations", Context.MODE_PRIVATE).getAbsolutePath()
							);
						}
					}
				}
				
				// Special information
				if(!data.isNull("SpecialList")){
					array = data.getJSONArray("SpecialList");
					udb.open();
					udb.updateSpecials(array, "special");
					udb.close();
					
					// Delete old images
			    	Util.deleteFilesInDir(getDir("specials", Context.MODE_PRIVATE).getAbsolutePath());
			    	
					for (int i = 0; i < array.length(); ++i) {
					    JSONObject item = array.getJSONObject(i);
					    returnLogoName = item.getString("ImageName");
		    			returnLogoExtension = item.getString("ImageExt");
		    			returnLogoUrl = item.getString("ImageUrl");
					    if(!returnLogoExtension.equals("")){
							Util.downloadAndSaveFile(
									returnLogoUrl, 
									returnLogoName, 
									returnLogoExtension, 
									getDir("specials", Context.MODE_PRIVATE).getAbsolutePath()
							);
						}
					}
				}
				
				// Social information
				if(!data.isNull("SocialList")){
					array = data.getJSONArray("SocialList");
					udb.open();
					udb.updateSpecials(array, "social");
					udb.close();
					
					// Delete old images
			    	Util.deleteFilesInDir(getDir("social", Context.MODE_PRIVATE).getAbsolutePath());
			    	
					for (int i = 0; i < array.length(); ++i) {
					    JSONObject item = array.getJSONObject(i);
					    returnLogoName = item.getString("ImageName");
		    			returnLogoExtension = item.getString("ImageExt");
		    			returnLogoUrl = item.getString("ImageUrl");
					    if(!returnLogoExtension.equals("")){
							Util.downloadAndSaveFile(
									returnLogoUrl, 
									returnLogoName, 
									returnLogoExtension, 
									getDir("social", Context.MODE_PRIVATE).getAbsolutePath()
							);
						}
					}
				}						
				
				// Menu information
				if(!data.isNull("MenuList")){
					array = data.getJSONArray("MenuList");
					udb.open();
					// The menu rows are stored first, then the "menu" directory is cleared and
					// refilled.
					udb.updateMenu(array);
					udb.close();
					
					Log.d(LOG_TAG,"MenuList JSONArray: " + array);
					
					// Delete old images
			    	Util.deleteFilesInDir(getDir("menu", Context.MODE_PRIVATE).getAbsolutePath());
			    	
					for (int i = 0; i < array.length(); ++i) {
					    JSONObject item = array.getJSONObject(i);
					    returnLogoName = item.getString("ImageName");
					    
					    // Many of the links file names are the same and we need to make sure they
					    // aren't overwritten
					    if(returnLogoName.equals("links")){
					    	// Menu items named "links" get their MenuID appended, for example
					    	// "links" with MenuID 7 becomes "links_7", so they get distinct files.
					    	returnLogoName += "_" + item.getString("MenuID");
					    }
					    
					    Log.d(LOG_TAG,"MenuListImageName: " + returnLogoName 
					    		+ " MenuListName: " + item.getString("Name"));
					    
		    			returnLogoExtension = item.getString("ImageExt");
		    			returnLogoUrl = item.getString("ImageUrl");
					    if(!returnLogoExtension.equals("")){
							Util.downloadAndSaveFile(
									returnLogoUrl, 
									returnLogoName, 
									returnLogoExtension, 
									getDir("menu", Context.MODE_PRIVATE).getAbsolutePath()
							);
						}
					}
				}
								
				// Forms information
				if(!data.isNull("FormList")){
					array = data.getJSONArray("FormList");
					udb.open();
					udb.updateForms(array);
					udb.close();
					
					// Delete old files
			    	Util.deleteFilesInDir(getDir("forms", Context.MODE_PRIVATE).getAbsolutePath());					    
			    	Util.deleteFilesInDir(getDir("formstmp", Context.MODE_PRIVATE).getAbsolutePath());
			    	
			    	// The pages subdirectory is recreated after the clear so each form package has
			    	// a place to unzip into.
			    	String pathFormsPages = getDir("forms", Context.MODE_PRIVATE).getAbsolutePath() + "/pages";
			    	File formsPages = new File(pathFormsPages);
			    	formsPages.mkdirs();
			    	
			    	String commonUrl = ""; 
					
			    	Log.d(LOG_TAG, "formListSize: " + array.length());
					for (int i = 0; i < array.length(); ++i) {
					    JSONObject item = array.getJSONObject(i);
					    
					    // Source is split on literal dots: "intake.zip" gives name "intake" and
					    // extension ".zip". A Source with no dot leaves one element, so
					    // fileNameArr[1] throws and the outer catch ends the sync.
					    String [] fileNameArr = item.getString("Source").split("\\.");
					    
					    Log.d(LOG_TAG, "Source: " + item.getString("Source"));
					    Log.d(LOG_TAG, "fileNameArrSize: " + fileNameArr.length);
					    Log.d(LOG_TAG, "fileNameArrText: " + fileNameArr[0] + " " + fileNameArr[1]);
					    
					    returnLogoName = fileNameArr[0];
					    returnLogoExtension = "." + fileNameArr[1];
		    			String packageName = item.getString("Package");
		    			
		    			// Each form package is fetched from PackageUrl + "/" + Package and saved
		    			// in "formstmp" under its Source name.
		    			String dataUrl = item.getString("PackageUrl") + "/" + packageName;
		    			// Overwritten on every iteration, so the common archive below is fetched
		    			// from the last form's PackageUrl.
		    			commonUrl = item.getString("PackageUrl");
		    			
						Util.downloadAndSave(
								dataUrl, 
								returnLogoName, 
								returnLogoExtension,
								getDir("formstmp", Context.MODE_PRIVATE).getAbsolutePath()
						);
							
						// Unzip the file		
						String zipFile = getDir("formstmp", Context.MODE_PRIVATE).getAbsolutePath();
						String unzipLocation = getDir("forms", Context.MODE_PRIVATE).getAbsolutePath() + "/pages";
						String zipFileLoc = zipFile + "/" + item.getString("Source");
						
						//look for zip file and unzip it into the forms pages folder
						File zipFileTmp = new File(zipFileLoc);
						// Unzips into forms/pages only if the download left a file at
						// formstmp/Source.
						if(zipFileTmp.exists()){
							UnZip unzipper = new UnZip(zipFileLoc, unzipLocation);
							unzipper.unZipIt();
						}		
					}
					
					// Download the common files
					Util.downloadAndSave(
							commonUrl, 
							"common", 
							".zip", 
							getDir("formstmp", Context.MODE_PRIVATE).getAbsolutePath());				
					
					// Unzip the common files
					String zipFile = getDir("formstmp", Context.MODE_PRIVATE).getAbsolutePath();
					String unzipLocation = getDir("forms", Context.MODE_PRIVATE).getAbsolutePath();
					String zipFileLoc = zipFile + "/common.zip";
					
					UnZip unzipper = new UnZip(zipFileLoc, unzipLocation);
					unzipper.unZipIt();
				}
				
				if(!data.isNull("ContentList")){
					array = data.getJSONArray("ContentList");
					udb.open();
					udb.updateContent(array);
					udb.close();
				}
				
				if(!data.isNull("EmailList")){
					array = data.getJSONArray("EmailList");
					udb.open();
					udb.updateEmails(array);
					udb.close();
				}
				
				// Save pain types
				if(!data.isNull("PainTypeList")){
					array = data.getJSONArray("PainTypeList");
					udb.open();
					udb.updatePainTypes(array);
					udb.close();
				}
				
				// Save treatments
				if(!data.isNull("TreatmentList")){
					array = data.getJSONArray("TreatmentList");
					udb.open();
					udb.updateTreatments(array);
					udb.close();
				}
				
				// Save treatment note types
				if(!data.isNull("NoteTypeList")){
					array = data.getJSONArray("NoteTypeList");
					udb.open();
					udb.updateNoteTypes(array);
					udb.close();
				}
				
				// Save notes
				if(!data.isNull("TreatmentNoteList")){
					Log.d(LOG_TAG, "notes: " + data.getJSONArray("TreatmentNoteList"));
					array = data.getJSONArray("TreatmentNoteList");
					udb.open();
					udb.updateTreatmentNotes(array);
					udb.close();
				}									

				// Version information
				JSONObject newVersions = data.getJSONObject("Versions");
				
				// Adds a "local_update" entry with the device's current time as month/day/year and
				// 12-hour clock with an AM/PM marker, stored with the server's versions.
				SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy h:mm a");
				Date currDate = new Date();
				
				newVersions.put("local_update",
						formatter.format(currDate)
				);				
				
				udb.open();
				udb.updateVersions(newVersions);
				udb.close();	    		
				
				// Quick fill and special information
				InfoDB idb2 = new InfoDB(getApplicationContext());
				idb2.open();
				if(!data.isNull("QuickFillList")){
					JSONArray quickFillList = data.getJSONArray("QuickFillList");
			    	// One timestamp is taken before the loop, so every quick fill entry in this
			    	// sync gets the same time in milliseconds.
			    	Date currentDate = new Date();
						
					for(int i=0;i<quickFillList.length();i++){
						// Each entry has its own try, so a malformed entry is logged and skipped
						// without stopping the rest or the sync.
						try{
							JSONObject quickFillItem = quickFillList.getJSONObject(i);
							Log.d(LOG_TAG, "QFID:" + quickFillItem.getInt("QuickfillID"));
								
							idb2.updateOrAddQuickFill(
								quickFillItem.getInt("QuickfillID"), 
								quickFillItem.getString("Message"), 
								currentDate.getTime()
							);
						}
						catch(JSONException ex){
			    			Log.d(LOG_TAG, ex.toString());
						}
					}
				}
				
				// Push specials follow the same per-entry rules as quick fills, with SpecialID as
				// the identifier.
				if(!data.isNull("PushSpecialList")){
					JSONArray pushSpecialList = data.getJSONArray("PushSpecialList");
					Date currentDate = new Date();
					
					for(int i=0;i<pushSpecialList.length();i++){
						try{
							JSONObject pushSpecialItem = pushSpecialList.getJSONObject(i);
							idb2.updateOrAddPushMessage(
								pushSpecialItem.getInt("SpecialID"), 
								pushSpecialItem.getString("Message"), 
								currentDate.getTime()
							);
							
						}
						catch(JSONException ex){
			    			Log.d(LOG_TAG, ex.toString());
						}
					}
				}
				
				idb2.close();
				
				// Update the account information
				ClientDB cdb2 = new ClientDB(this);
				ClientItem cInfo;
				cdb2.open();
				// cInfo is read after ClientInfo was stored above, so it reflects this sync's
				// client when that section ran.
				cInfo = cdb2.getClient();
				cdb2.close();
				AccountDB adb2 = new AccountDB(this);
				adb2.open();
				int ageType;
				// Client TypeID 3 maps to ageType 2; any other TypeID maps to 1.
				if(cInfo.getTypeID() == 3){
					ageType = 2;
				}
				else {
					ageType = 1;
				}
				
				// getInt throws if "PatientID" is missing, which skips the account, billing and
				// email steps.
				int patientID = data.getInt("PatientID");
				
				// Rewrites the account with the same fields except for a fixed true in the seventh
				// position (read back as getLocationSelected), the derived ageType and the
				// server's PatientID.
				adb2.updateAccount(new AccountItem(
						account.getID(), 
						account.getName(), 
						account.getEmail(), 
						account.getPhone(), 
						account.getKey(), 
						account.getAgreement(), 
						true, 
						ageType, 
						account.getLocationID(), 
						account.getFirstName(), 
						account.getLastName(), 
						account.getDeviceToken(),
						patientID, 
						account.getPushQuickfill(), 
						account.getPushSpecials()
					)
				);
				
				// Re-read so the agreement update below starts from the row just written rather
				// than the stale account copy.
				account = adb2.getAccount();
				Log.d(LOG_TAG, "agreement in dataservice: " + intent.getBooleanExtra("agreementChecked", false));
				
				// If you have ticked the box to save the agreement, then make it true
				if(intent.getBooleanExtra("agreementChecked", false)){
					adb2.updateAccount(new AccountItem(
							account.getID(), 
							account.getName(), 
							account.getEmail(), 
							account.getPhone(), 
							account.getKey(), 
							true, 
							account.getLocationSelected(), 
							account.getAgeType(), 
							account.getLocationID(), 
							account.getFirstName(), 
							account.getLastName(), 
							account.getDeviceToken(),
							patientID,
							account.getPushQuickfill(), 
							account.getPushSpecials()
						)
					);
				}
				
				adb2.close();
				
				// Save card types to the database
				Log.d(LOG_TAG,"cardTypesToSave string: " + returnCardTypes);
				// The card types go into the existing billing row, or into a new BillingItem when
				// none is stored yet.
				if(!returnCardTypes.equals("")){
					BillingDB bdb = new BillingDB(this);
					bdb.open();
					
					BillingItem bi = bdb.getBilling();
					if(bi == null){
						bi = new BillingItem();
					}
					bi.cards = returnCardTypes;
					
					bdb.saveBilling(bi);					
					bdb.close();
				}
				
				// Send the signup email to the practice
				boolean sendSignupEmail = intent.getBooleanExtra("sendSignupEmail", false);
				
				// A second request, "Emails"/"SendEmail", addressed to the practice's support
				// email. The account is read again so the sender fields carry the values just
				// written.
				if(sendSignupEmail){
					packet = JSONClient.getPacket("Emails", "SendEmail");					
					JSONObject emailParams = new JSONObject();
					
					adb2 = new AccountDB(this);
					adb2.open();
					AccountItem aInfo = adb2.getAccount();
					adb2.close();
					Log.d(LOG_TAG, "contact email: " + cInfo.getSupportEmail());
					
					emailParams.put("ToEmail", cInfo.getSupportEmail());
					emailParams.put("ToName", cInfo.getName());
					emailParams.put("ToPhone", "");
					emailParams.put("FromEmail", aInfo.getEmail());
					emailParams.put("FromName", aInfo.getName());
					emailParams.put("FromPhone", aInfo.getPhone());
					emailParams.put("Key", aInfo.getKey());
					emailParams.put("Subject", "Patient Registration - " + aInfo.getName());
					emailParams.put("Data",
							aInfo.getName()
							+ " has registered using your Android mobile app.\n\n"
							+ "Phone: " + aInfo.getPhone() +"\n\n"
							+ "Email: " + aInfo.getEmail()
					);
					emailParams.put("EmailType", 2);
					packet.put("Param", emailParams);
					
					client = new JSONClient(getApplicationContext());
					results = client.Com(packet);
				}				
				
				// Asks SQLite to free non-essential memory once all the bulk writes are done.
				SQLiteDatabase.releaseMemory();
			}			
			catch(Exception ex){
				// Any exception inside the sync lands here and only its message is logged; data
				// already written stays in place.
				Log.d(LOG_TAG, "EXCEPTION WHILE UPDATING: " + ex.getMessage());				
			}			
		}	
		
		synchronized (listeners) {
			// Iterates a copy, so a callback that adds or removes a listener on this thread (the
			// lock is reentrant) does not break the loop.
			for (UpdateListener listener : new ArrayList<UpdateListener>(listeners)) {
				try {
					// A RemoteException from one listener is logged and the loop moves on to the
					// rest.
					listener.handleUpdated();
				} catch (RemoteException e) {
					Log.w(LOG_TAG, "Faild to notify listner: " + listener, e);
				}
				
			}
		}
	}
	
	/**
	 * Binder endpoint returned by onBind. Both methods lock the listener list, so they wait while
	 * a notification loop is running.
	 */
	private UpdaterApi.Stub apiEndpoint = new UpdaterApi.Stub() {	
		@Override
	    public void removeListener(UpdateListener listener) throws RemoteException {
	    	synchronized(listeners) {
	    		// Removes one matching entry by equals; a listener added twice needs two removals.
	    		listeners.remove(listener);
	    	}
	    }
	    
	    @Override
	    public void addListener(UpdateListener listener) throws RemoteException {
	    	synchronized(listeners) {
	    		// No duplicate check: adding the same listener twice means it is notified twice
	    		// per run.
	    		listeners.add(listener);
	    	}
	    }
	};	
}
