/*
 * Shows one HTML page of a form package in a WebView and moves the account's decrypted data
 * between that page and encrypted storage. After the page loads, and again on each resume, the
 * patient record and the package's saved sections are decrypted, escaped and passed to the page's
 * setContent function. The Next button starts a two-alert exchange handled in MyWebChromeClient:
 * validate() must report "true", then getContent() returns the section as JSON. That section is
 * written back at this page's index and the data is re-encrypted. The activity then finishes and
 * opens either the next page as a new WebForm or the forms menu, passing on the extras read from
 * its own intent.
 */
package com.brineto.dental;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.brineto.dental.data.FormDB;
import com.brineto.dental.intents.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for one form page; what it shows and saves is driven by the accountID, formIndex,
 * formPass, formPageName and formPackageName extras of the intent that launched it.
 */
public class WebForm extends MainActivity {
	
	public static final String LOG_TAG = WebForm.class.getSimpleName();
	
	/**
	 * Set to "true" once the page's validate() alert reports "true" and never reset, so from then
	 * on every alert message other than "true" is taken as form content.
	 */
	String result = "false";
	/**
	 * Becomes "true" once the content alert has arrived; onJsAlert saves and navigates only while
	 * it holds "true".
	 */
	String contentReceived = "false";
	/**
	 * Last message received from the page's getContent(), expected to be a JSON object.
	 */
	String content = "";
	
	WebView webView;
	Button btnNext;
	
	/**
	 * Keeps the current account ID from the inherited myAccount so that onRestoreInstanceState can
	 * pass it back to refreshAccount after the activity is recreated.
	 */
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Save the current account ID.
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("accountID", myAccount.getID());
		// The stateChanged flag is only written here; nothing in this class reads it.
		savedInstanceState.putInt("stateChanged", 1);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
		
		// Uses the ID stored by onSaveInstanceState, not the intent extra.
		int accountID = savedInstanceState.getInt("accountID");
		refreshAccount(accountID);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {	
	    // Result 55 from a started activity is passed on to this activity's own caller before
	    // finishing, so a chain of activities that all do this closes one by one; other result
	    // codes are ignored.
	    if(resultCode == 55) {
	    	setResult(55);
	    	finish();
	    }
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Missing extras fall back to 0 for both the account and the section index.
		int accountID = getIntent().getIntExtra("accountID", 0);
		refreshAccount(accountID);
		Log.d(LOG_TAG, "Account ID onPageFinished: " + accountID );

		int currentIndex = this.getIntent().getIntExtra("formIndex", 0);

		String userpass = getIntent().getStringExtra("formPass");
		Log.d(LOG_TAG, "user pass in web form received: " + (userpass != null));
		String pageName = this.getIntent().getStringExtra("formPageName");
		
		// Saved answers live in the private "formdata" directory, separate from the "forms"
		// directory that holds the HTML pages.
		String fileDirPath = getDir("formdata", Context.MODE_PRIVATE).getAbsolutePath();
		String packageName = this.getIntent().getStringExtra("formPackageName");

		String userContent = "";
		String infoContent = "";
		
		// The patient's content
		try {
			// A failed decryption is only logged and leaves the string empty; later steps treat
			// empty content as no saved data.
			userContent = Util.decryptFormData(fileDirPath, "userInfo", accountID, userpass);
			Log.d(LOG_TAG, "OnResume User Content: " + userContent.length() + " chars");
		} catch (Exception e) {
			Log.d(LOG_TAG, "Decryption Exception: " + e.getMessage());
		}

		// The saved form data for this package
		try {
			infoContent = Util.decryptFormData(fileDirPath, packageName, accountID, userpass);
			Log.d(LOG_TAG, "Info Content: " + infoContent.length() + " chars");
		} catch (Exception e) {
			Log.d(LOG_TAG, "Decryption Exception: " + e.getMessage());
		}

		// JSON array of the info
		JSONArray infoArr = new JSONArray();
		// Parsing happens only for non-empty content; a parse failure leaves infoArr as an empty
		// array.
		if (!infoContent.equals("")) {
			try {
				infoArr = new JSONArray(infoContent);
				Log.d(LOG_TAG, "infoArr: " + infoArr.length() + " sections");
			} catch (JSONException e) {
				Log.d(LOG_TAG, "InfoArr Exception" + e.getMessage());
			}
		}
		
		String sectionInfo = "";
		// On review.html with an in-range index only the section at formIndex is taken; any other
		// page gets the whole saved array as its Section.
		if (!infoContent.equals("")) {
			// Depending on if on review page and if index valid, use json array
			// or individual section
			if (currentIndex < infoArr.length() && pageName.equals("review.html")) {
				try {
					sectionInfo = infoArr.get(currentIndex).toString();
				} catch (JSONException e) {
					Log.d(LOG_TAG, "OnResume JSONArray Section Info Exception: " + e.getMessage());
				}
			} else {
				sectionInfo = infoArr.toString();
			}
		}
		
		// With nothing saved, or a review index past the end, the section falls back to an empty
		// array so the payload still holds a JSON value there.
		if (sectionInfo.equals("")) {
			sectionInfo = "[]";

		}
				
		// Set the user content to be a json array
		JSONArray userArr = new JSONArray();
		try {
			userArr = new JSONArray(userContent);
		} catch (JSONException e) {
			Log.d(LOG_TAG, "JSONArray User Arr Exception: " + e.getMessage());
		}
		
		String patientInfo = "";
		try {
			// The patient record is the first element of the decrypted userInfo array; if that
			// array is empty or could not be parsed, patientInfo stays empty.
			patientInfo = userArr.get(0).toString();
		} catch (JSONException e) {
			Log.d(LOG_TAG, "patientInfo: " + e.getMessage());
		}
		
		// The payload is placed inside a single-quoted JavaScript string, so backslashes are
		// doubled first and quotes escaped after; the reverse order would double the backslashes
		// just added. Example: {"n":"O'Neil"} becomes {\"n\":\"O\'Neil\"}.
		patientInfo = patientInfo.replace("\\", "\\\\");
		patientInfo = patientInfo.replace("\"", "\\\"");
		patientInfo = patientInfo.replace("'", "\\'");
		
		Log.d(LOG_TAG, "patientInfo: " + patientInfo.length() + " chars");
		
		sectionInfo = sectionInfo.replace("\\", "\\\\");
		sectionInfo = sectionInfo.replace("\"", "\\\"");
		sectionInfo = sectionInfo.replace("'", "\\'");
		
		Log.d(LOG_TAG, "sectionInfo: " + sectionInfo.length() + " chars");
		
		// Builds {"Patient":record, "Section":sections} as the single argument passed to the
		// page's setContent.
		String jcallInput = "{\"Patient\":" + patientInfo + ", \"Section\":" + sectionInfo + "}";
		
		String jCall = "";
		
		// Ordinary pages get one setContent call; review.html instead gets one call per saved
		// section, in array order, each with the same patient record.
		if (!pageName.equals("review.html"))
		{
			jCall = "setContent('" + jcallInput +"')";
			Log.d(LOG_TAG, "not equal review jCall: " + jCall.length() + " chars");
			webView.loadUrl("javascript:" + jCall);
		} else {
			if (infoArr != null)
			{
				// Each element is escaped the same way as the patient record before it is sent.
				for (int i = 0; i < infoArr.length(); i++)
				{
					try {
						sectionInfo = infoArr.get(i).toString();
					} catch (JSONException e) {
								e.printStackTrace();
								Log.d(LOG_TAG, "SectionInfo Exception: " + e.getMessage());
					}
	
					sectionInfo = sectionInfo.replace("\\", "\\\\");
					sectionInfo = sectionInfo.replace("\"", "\\\"");
					sectionInfo = sectionInfo.replace("'", "\\'");
					jcallInput = "{\"Patient\":" + patientInfo + ", \"Section\":" + sectionInfo + "}";
					jCall = "setContent('" + jcallInput +"')";
					Log.d(LOG_TAG, "infoArr not equal null jcall: " + jCall.length() + " chars");
					webView.loadUrl("javascript:" + jCall);
				}
			}			
		}
	}
		
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.web_form);
        super.onCreate(savedInstanceState);
        
		int accountID = this.getIntent().getIntExtra("accountID", 0);
		refreshAccount(accountID);
		Log.d(LOG_TAG, "Account ID onCreate: " + accountID );
        
        String fileDirPath = getDir("forms", Context.MODE_PRIVATE).getAbsolutePath();
        // The page path is the forms directory, then pages, the package name and the page name,
        // loaded as a file URL.
        String path= "file://" + fileDirPath + "/pages/" + this.getIntent().getStringExtra("formPackageName") + "/" + this.getIntent().getStringExtra("formPageName");
        
        Log.d(LOG_TAG, "Web Form Path: " + path );
        
        String userpass = this.getIntent().getStringExtra("formPass");
        Log.d(LOG_TAG, "Password received: " + (userpass != null));
        
        btnNext = (Button) findViewById(R.id.btnNext);
        btnNext.setOnClickListener(nextListener);
        webView = (WebView) findViewById(R.id.webForm);
        WebSettings settings = webView.getSettings();
        // JavaScript must be enabled for setContent, validate and getContent to be called through
        // javascript: URLs.
        settings.setJavaScriptEnabled(true);
        webView.loadUrl(path);
        webView.setWebChromeClient(new MyWebChromeClient());        
        // Runs the same decrypt, escape and setContent steps as onResume once the page has
        // finished loading, so the page's script is present when it is called.
        webView.setWebViewClient(new WebViewClient() {
        	
    		@Override
    		public void onPageFinished(WebView view, String url) {

    			// The extras are read afresh from the intent here rather than shared with
    			// onCreate.
    			int accountID = getIntent().getIntExtra("accountID", 0);
    			refreshAccount(accountID);
    			Log.d(LOG_TAG, "Account ID onPageFinished: " + accountID );

    			int currentIndex = getIntent().getIntExtra("formIndex", 0);

    			String userpass = getIntent().getStringExtra("formPass");
    			Log.d(LOG_TAG, "user pass in web form received: " + (userpass != null));
    			String pageName = getIntent().getStringExtra("formPageName");
    			
    			String fileDirPath = getDir("formdata", Context.MODE_PRIVATE).getAbsolutePath();
    			String packageName = getIntent().getStringExtra("formPackageName");

    			String userContent = "";
    			String infoContent = "";
    			
    			// The patient's content
    			try {
    				userContent = Util.decryptFormData(fileDirPath, "userInfo", accountID, userpass);
					Log.d(LOG_TAG, "OnCreate User Content: " + userContent.length() + " chars");
				} catch (Exception e) {
					Log.d(LOG_TAG, "Decryption Exception: " + e.getMessage());
				}

    			// The saved form data for this package
    			try {
    				infoContent = Util.decryptFormData(fileDirPath, packageName, accountID, userpass);
					Log.d(LOG_TAG, "Info Content: " + infoContent.length() + " chars");
				} catch (Exception e) {
					Log.d(LOG_TAG, "Decryption Exception: " + e.getMessage());
				}
    			
    			JSONArray infoArr = new JSONArray();



				if (!infoContent.equals("")) {

					// JSON array of the info
					try {
						infoArr = new JSONArray(infoContent);
						Log.d(LOG_TAG, "infoArr: " + infoArr.length() + " sections");
					} catch (JSONException e) {
						Log.d(LOG_TAG, "InfoArr Exception" + e.getMessage());
					}
				}


				String sectionInfo = "";
				// Same choice as in onResume: one section for review.html with an in-range index,
				// otherwise the whole array.
				if (!infoContent.equals("")) {

					// Depending on if on review page and if index valid, use json array
					// or individual section
					if (currentIndex < infoArr.length() && pageName.equals("review.html")) {
						try {
							sectionInfo = infoArr.get(currentIndex).toString();
						} catch (JSONException e) {
							Log.d(LOG_TAG, "JSONArray Section Info Exception: " + e.getMessage());
						}
					}
					else {
						sectionInfo = infoArr.toString();
					}
				}
				
				if (sectionInfo.equals("")) {
					sectionInfo = "[]";

				}
						
				// Set the user content to be a json array
				JSONArray userArr = new JSONArray();
				try {
					userArr = new JSONArray(userContent);
				} catch (JSONException e) {
					Log.d(LOG_TAG, "Onreate JSONArray User Arr Exception: " + e.getMessage());
				}
				
				String patientInfo = "";
				try {
					patientInfo = userArr.get(0).toString();
				} catch (JSONException e) {
					Log.d(LOG_TAG, "patientInfo: " + e.getMessage());
				}
				
				patientInfo = patientInfo.replace("\\", "\\\\");
				patientInfo = patientInfo.replace("\"", "\\\"");
				patientInfo = patientInfo.replace("'", "\\'");
				
				Log.d(LOG_TAG, "patientInfo: " + patientInfo.length() + " chars");

				sectionInfo = sectionInfo.replace("\\", "\\\\");
				sectionInfo = sectionInfo.replace("\"", "\\\"");
				sectionInfo = sectionInfo.replace("'", "\\'");
				
				Log.d(LOG_TAG, "sectionInfo: " + sectionInfo.length() + " chars");
				
				String jcallInput = "{\"Patient\":" + patientInfo + ", \"Section\":" + sectionInfo + "}";

				
				String jCall = "";

				if (!pageName.equals("review.html"))
				{
					jCall = "setContent('" + jcallInput +"')";
					Log.d(LOG_TAG, "not equal review jCall: " + jCall.length() + " chars");
					webView.loadUrl("javascript:" + jCall);				
				} else {
					if (infoArr != null)
					{
						for (int i = 0; i < infoArr.length(); i++)
						{
							try {
								sectionInfo = infoArr.get(i).toString();
							} catch (JSONException e) {
										e.printStackTrace();
										Log.d(LOG_TAG, "SectionInfo Exception: " + e.getMessage());
							}
			
							sectionInfo = sectionInfo.replace("\\", "\\\\");
							sectionInfo = sectionInfo.replace("\"", "\\\"");
							sectionInfo = sectionInfo.replace("'", "\\'");
							jcallInput = "{\"Patient\":" + patientInfo + ", \"Section\":" + sectionInfo + "}";
							jCall = "setContent('" + jcallInput +"')";
							Log.d(LOG_TAG, "infoArr not equal null jcall: " + jCall.length() + " chars");
							webView.loadUrl("javascript:" + jCall);
						}
					}			
				}
    		}

    	});
    }
    
    /**
     * The result of the page's validate() comes back as an alert message, which onJsAlert
     * receives.
     */
    public final View.OnClickListener nextListener = new View.OnClickListener() {
        public void onClick(View v) {
        		webView.loadUrl("javascript:alert(validate())");
        	}
        };
       
     /**
      * Page alerts serve as the return channel from JavaScript to this activity; they are consumed
      * here and never shown as dialogs.
      */
     class MyWebChromeClient extends WebChromeClient {
    	 
    	 public boolean onJsAlert(WebView view, String url, String message, JsResult results) {
    		 
 			int accountID = getIntent().getIntExtra("accountID", 0);
 			refreshAccount(accountID);
 			Log.d(LOG_TAG, "ACCOUNT ID MyWebChromeClient: " + accountID);

 			int currentIndex = getIntent().getIntExtra("formIndex", 0);

 			String userpass = getIntent().getStringExtra("formPass");
 			Log.d(LOG_TAG, "user pass in web form received: " + (userpass != null));
 			String pageName = getIntent().getStringExtra("formPageName");

 			String fileDirPath = getDir("formdata", Context.MODE_PRIVATE).getAbsolutePath();
 			String packageName = getIntent().getStringExtra("formPackageName");
 			
 			Log.d(LOG_TAG, "alert1: " + message.length() + " chars");
 			
 			// A first alert of "true" means the page passed validation, so getContent() is
 			// requested and its result arrives as the next alert. Any other message before that,
 			// such as a failed validation, changes nothing.
 			if (message.equals("true"))
 			{
 				result = "true";
 			    webView.loadUrl("javascript:alert(getContent())");
 			}
 			else if (result.equals("true"))
 			{
 				content = message;
 				Log.d(LOG_TAG, "alert2: " + content.length() + " chars");
 				contentReceived = "true";
 			}

 			// Runs on the alert that delivered the content, not on the validation alert, because
 			// contentReceived is set only in the branch above.
 			if (contentReceived.equals("true"))
 			{
 				Log.d(LOG_TAG, "Result true function initiated.");
 				Log.d(LOG_TAG, "content: " + content.length() + " chars   Package Name: " + packageName);

 				String jsonContent = "";
 				try {
 					// Re-reads the saved array so this section is merged into what is already
 					// stored instead of replacing the whole file.
 					jsonContent = Util.decryptFormData(fileDirPath, packageName, accountID, userpass);
 				} catch (Exception e1) {
 					Log.d(LOG_TAG, "Decrypt jsonContent Exception: " + e1.getMessage());
 				}
 				Log.d(LOG_TAG, "jsonContent: " + jsonContent.length() + " chars");


 				JSONArray jsonArr = new JSONArray();
 				if (!jsonContent.equals("")) {
 					try {
 						jsonArr = new JSONArray(jsonContent);
 					} catch (JSONException e) {
 						Log.d(LOG_TAG, "JSONArray Exception: " + e.getMessage());
 					}
 				}
				JSONObject info = null;
				try {
					info = new JSONObject(content);
				} catch (JSONException e) {
					Log.d(LOG_TAG, "JSONObject Exception: " + e.getMessage());
					// Content that is not JSON is neither saved nor followed.
					results.cancel();
					return true;
				}

 				Log.d(LOG_TAG, "dictionary content: " + info.names());
 				try {
 					// A Patient key stores that value at formIndex; otherwise Info is stored
 					// there, except on review.html, which stores nothing new but still re-saves
 					// and navigates. Putting at an index beyond the end pads with nulls, so index
 					// 2 on an empty array gives [null,null,value].
 					if (info.has("Patient")) {
 						jsonArr.put(currentIndex, info.get("Patient"));
 					} else if (!pageName.equals("review.html")){
 						Log.d(LOG_TAG, "currentIndex: " + currentIndex);
 						jsonArr.put(currentIndex, info.get("Info"));
 					}
 				} catch (JSONException e) {
 					Log.d(LOG_TAG, "JSONArray Exception: " + e.getMessage());
 				}

 				try {
 					// The merged array is encrypted back under the package name with the same
 					// account and password it was read with; a failure is only logged and
 					// navigation still goes ahead.
 					Util.encryptFormData(fileDirPath, jsonArr.toString(), packageName, accountID, userpass);
 				} catch (Exception e1) {
 					Log.d(LOG_TAG, "Encrypt Exception: " + e1.getMessage());
 				}

 				String nextPage = "";
 				try {
 					// A missing NextSection key leaves nextPage empty, which is handled as the
 					// last section.
 					nextPage = info.getString("NextSection");
 				} catch (JSONException e) {
 					Log.d(LOG_TAG, "JSONException : " + e.getMessage());
 				}
 				Log.d(LOG_TAG, "Next Page: " + nextPage);

 				if (nextPage.equals("")){
 					// No next section: mark the form completed and return to the forms menu
 			        final FormDB fdb = new FormDB(getApplicationContext());
 					fdb.open();

 					Log.d(LOG_TAG, "updateCompleted: " + packageName);
 					// Marks the package completed with flag 1; the valid-form count below is only
 					// logged.
 					fdb.updateCompleted(1, packageName);

 					int validForms = fdb.countValidForms();
 					Log.d(LOG_TAG, "valid forms: " + validForms);
 					fdb.close();

 					Intent intent = new Intent();

 					String ns = getApplicationContext().getPackageName();
 					String intentName = "FormsMenu";
 					// The target class is named by a string built from the app package and
 					// "FormsMenu"; the menu starts at index 0 on index.html.
 					intent.setClassName(ns, ns + "." + intentName);
 					intent.putExtra("accountID", accountID);
 					intent.putExtra("formPackageName", packageName);
 					intent.putExtra("formIndex", 0);
 					intent.putExtra("formPageName", "index.html");
 					intent.putExtra("formPass", userpass);
					finish();
 					startActivityForResult(intent, 101);
 				} else {
 					Intent intent = new Intent();

 					// The next section opens in a new WebForm
 					String ns = getApplicationContext().getPackageName();
 					String intentName = "WebForm";
 					intent.setClassName(ns, ns + "." + intentName);
 					intent.putExtra("accountID", getIntent().getIntExtra("accountID",  0));
 					intent.putExtra("formPackageName", packageName);
 					// The next page gets the following section index, so each page of the package
 					// writes its own slot in the saved array.
 					intent.putExtra("formIndex", currentIndex + 1);
 					intent.putExtra("formPageName", nextPage);
 					intent.putExtra("formPass", userpass);

					// This activity finishes before the next page starts, so pages of a package
					// are not left stacked behind each other.
					finish();
 					startActivityForResult(intent, 101);
 				} 				 				
 			}
 			
 			// Cancelling the JsResult ends the alert without a dialog, and returning true tells
 			// the WebView the alert was handled here.
 			results.cancel();
 			return true;

    	 }
     }
     
}
