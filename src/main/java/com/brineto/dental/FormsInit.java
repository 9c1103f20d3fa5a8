/*
 * Password gate for an account's stored form data. On create and resume it reads the user form
 * from FormDB, derives a package name from its source and checks for a file
 * formdata/user_<accountID>/<package>.dat under the app's private formdata directory: if present
 * the screen asks for the existing password and shows reset, otherwise it asks to create and
 * confirm one. repassHolder's visibility tells nextListener which mode is active. Create mode
 * encrypts a starting record of the account's name, phone and email and opens WebForm; enter mode
 * decrypts the file to check the password, then routes to WebForm or FormsMenu. Reset deletes the
 * account's form-data directory.
 */
package com.brineto.dental;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brineto.dental.data.FormDB;
import com.brineto.dental.intents.MainActivity;
import com.brineto.dental.items.AccountItem;
import com.brineto.dental.items.FormsItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormsInit extends MainActivity {
    public static final String LOG_TAG = FormsInit.class.getSimpleName();

    TextView introTitle;
    TextView intro;

    TextView lblPass;
    TextView lblPassBottomContent;
    EditText inpPass;
    EditText inpRePass;
    LinearLayout passHolder;
    LinearLayout repassHolder;

    Button btnReset;
    Button btnNext;

    /**
     * userpass is set from inpPass each time next is pressed and compared with the confirmation
     * field in create mode.
     */
    String userpass = "";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("accountID", myAccount.getID());
        outState.putInt("stateChanged",1);
        // The typed passwords are kept across recreation, such as a rotation, and put back in
        // onRestoreInstanceState.
        outState.putString("inpPass",inpPass.getText().toString());
        outState.putString("inpRePass", inpRePass.getText().toString());
    }
    @Override
    public void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);

        int accountID = inState.getInt("accountID");
        refreshAccount(accountID);
        // This runs after onCreate has bound inpPass and inpRePass, so both are non-null here; in
        // enter mode the onResume that follows clears inpPass again.
        inpPass.setText(inState.getString("inpPass"));
        inpRePass.setText(inState.getString("inpRePass"));
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 55 is forwarded to this screen's caller before finishing; a 102 from request 101,
        // which both the WebForm and FormsMenu launches use, closes this screen too.
        if(resultCode == 55) {
            setResult(55);
            finish();
        } else {
            if (requestCode == 200) {
            } else if (requestCode == 101 ) {
                if( resultCode == 102) {
                    finish();
                }
            }
        }
    }
    @Override
    protected void onResume() {
        super.onResume();

        final Intent i = getIntent();
        int accountID = i.getIntExtra("accountID", 0);
        refreshAccount(accountID);

        // getDir gives the app-private directory for formdata; the paths below add a further
        // formdata/user_<id> level inside it.
        String docDir = getDir("formdata", Context.MODE_PRIVATE).getAbsolutePath();
        FormDB fdb = new FormDB(this);
        fdb.open();
        FormsItem form = fdb.getUserForm();
        Log.d(LOG_TAG,"form name: "+form.name);
        fdb.close();
        // split takes a regular expression, so "//." splits on two slashes followed by any one
        // character, and "\\.zip" on a literal .zip. For a source of intake.zip, packageArr[0] is
        // intake.zip and pname is intake.
        String [] packageArr = form.source.split("//.");
        String [] pnameSplit = packageArr[0].split("\\.zip");
        String pname = pnameSplit[0];
        Log.d(LOG_TAG,"PName: " + pname);
        // With account 7 and pname intake this is <docDir>/formdata/user_7/intake.dat, the same
        // path nextListener creates in create mode.
        String userPath = docDir + "/formdata/user_"+accountID+"/"+pname+".dat";
        File f = new File(userPath);

        // The file's existence is the only test for whether a password has been created; its
        // contents are not checked here.
        if(f.exists()) {
            intro.setText(R.string.FORMS_INTRO_PASS_CONTENT);
            repassHolder.setVisibility(View.GONE);
            passHolder.setVisibility(View.VISIBLE);
            btnReset.setVisibility(View.VISIBLE);
            lblPass.setText("Enter Your Password");
            // onResume runs after onRestoreInstanceState, so in enter mode a restored password is
            // cleared and must be typed again after each return to this screen.
            inpPass.setText("");
        } else {
            intro.setText(R.string.FORMS_INTRO_CONTENT);
            lblPass.setText("Create Your Password");
            repassHolder.setVisibility(View.VISIBLE);
            btnReset.setVisibility(View.GONE);
            passHolder.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.forms_init);
        super.onCreate(savedInstanceState);

        final Intent i = getIntent();
        int accountID = i.getIntExtra("accountID", 0);
        refreshAccount(accountID);

        // Every view is bound here, before onResume, onRestoreInstanceState or any listener reads
        // it.
        introTitle = (TextView)findViewById(R.id.introTitle);
        intro = (TextView)findViewById(R.id.intro);
        lblPass = (TextView)findViewById(R.id.lblPass);
        lblPassBottomContent = (TextView)findViewById(R.id.lblPassBottomContent);
        inpPass = (EditText)findViewById(R.id.inpPass);
        inpRePass = (EditText)findViewById(R.id.inpRePass);
        passHolder = (LinearLayout)findViewById(R.id.passHolder);
        repassHolder = (LinearLayout)findViewById(R.id.repassHolder);

        btnReset = (Button)findViewById(R.id.btnReset);
        btnReset.setOnClickListener(resetListener);
        btnNext = (Button)findViewById(R.id.btnNext);
        btnNext.setOnClickListener(nextListener);

        // onResume runs right after onCreate and repeats this file check, so the mode chosen here
        // is set again before the screen is shown.
        intro.setText(R.string.FORMS_INTRO_CONTENT);
        String docDir = getDir("formdata", Context.MODE_PRIVATE).getAbsolutePath();
        FormDB fdb = new FormDB(this);
        fdb.open();
        FormsItem form = fdb.getUserForm();
        Log.d(LOG_TAG,"form name: "+form.name);
        fdb.close();
        // Same package-name derivation as in onResume, written as one chain.
        String pname = form.source.split("//.")[0].split("\\.zip")[0];
        Log.d(LOG_TAG,"PName: " + pname);
        String userPath = docDir + "/formdata/user_"+accountID+"/"+pname+".dat";
        Log.d(LOG_TAG,"UserPath in OnCreate: " + userPath);
        File f = new File(userPath);

        if(f.exists()) {
            intro.setText(R.string.FORMS_INTRO_PASS_CONTENT);
            repassHolder.setVisibility(View.GONE);
            passHolder.setVisibility(View.VISIBLE);
            btnReset.setVisibility(View.VISIBLE);
            lblPass.setText("Enter Your Password");
        } else {
            intro.setText(R.string.FORMS_INTRO_CONTENT);
            lblPass.setText("Create Your Password");
            repassHolder.setVisibility(View.VISIBLE);
            btnReset.setVisibility(View.GONE);
            passHolder.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Listener to reset the form
     */
    public final View.OnClickListener resetListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
                    // Nothing is deleted unless the user picks Proceed; Cancel just closes the
                    // dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(FormsInit.this);
                    builder.setTitle("Notice");
                    builder.setMessage("This will reset all of your information that you have previously entered. Would you like to proceed?");
                    builder.setPositiveButton("Proceed", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            final Intent i = getIntent();
                            int accountID = i.getIntExtra("accountID", 0);
                            refreshAccount(accountID);
                            String docDir = getDir("formdata", Context.MODE_PRIVATE).getAbsolutePath();
                            FormDB fdb = new FormDB(FormsInit.this);
                            fdb.open();
                            FormsItem form = fdb.getUserForm();
                            Log.d(LOG_TAG,"form name: "+form.name);
                            fdb.close();
                            // pname is only logged here; the delete below is not limited to this
                            // package.
                            String pname = form.source.split("//.")[0].split("\\.zip")[0];
                            Log.d(LOG_TAG,"PName: " + pname);
                            // This is the user_<id> directory itself, so every file under it for
                            // this account is removed, not just this form's .dat.
                            String userPathDialog = docDir + "/formdata/user_"+accountID;
                            Log.d(LOG_TAG,"userPathDialog: "+userPathDialog);
                            File deleteDirPath = new File(userPathDialog);
                            try{
                                Util.deleteDir(deleteDirPath);
                            }catch(IOException e){
                                // A failed delete is only logged; the screen still switches to
                                // create mode below.
                                Log.d(LOG_TAG,"Failed to delete directory: "+e.getMessage());
                            }
                            // These steps match onCreate's no-file branch, so the next press of
                            // next takes the create-password path.
                            intro.setText(R.string.FORMS_INTRO_CONTENT);
                            lblPass.setText("Create Your Password");
                            repassHolder.setVisibility(View.VISIBLE);
                            btnReset.setVisibility(View.GONE);
                            passHolder.setVisibility(View.VISIBLE);
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();
            }
    };

    /**
     * Listener to proceed to the next screen
     */
    public final View.OnClickListener nextListener  = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Intent i = getIntent();
            int accountID = i.getIntExtra("accountID", 0);
            // refreshAccount sets myAccount, which supplies the name, phone, email and ID used
            // below.
            refreshAccount(accountID);
            AccountItem currentAccount = myAccount;
            // pass and userpass both hold the inpPass text; pass is what the encrypt and decrypt
            // calls receive.
            String pass = inpPass.getText().toString();
            String docDir = getDir("formdata", Context.MODE_PRIVATE).getAbsolutePath();
            FormDB fdb = new FormDB(FormsInit.this.getApplicationContext());
            fdb.open();
            FormsItem form = fdb.getUserForm();
            Log.d(LOG_TAG,"form name: "+form.name);
            fdb.close();
            String pnameZip = form.source.split("//.")[0];
            String pname = pnameZip.split("\\.zip")[0];
            Log.d(LOG_TAG,"PName: " + pname);
            userpass = inpPass.getText().toString();
            // The account's full name is split into a table that is read with the FirstName and
            // LastName keys.
            Hashtable names = Util.fullNameToObject(currentAccount.getName());
            JSONObject pitem = null;
            try {
                pitem = new JSONObject();
                pitem.put("FirstName",names.get("FirstName"));
                pitem.put("LastName",names.get("LastName"));
                pitem.put("PhoneNumber",currentAccount.getPhone());
                pitem.put("Email",currentAccount.getEmail());
                // Gender and birth date start as empty strings.
                pitem.put("Gender","");
                pitem.put("BirthMonth","");
                pitem.put("BirthDay","");
                pitem.put("BirthYear","");
            } catch (Exception e) {
                Log.e(LOG_TAG,e.getMessage());
            }
            Log.d(LOG_TAG,"user info fields: "+pitem.length());

            // isShown is true only while repassHolder and all its ancestors are visible and
            // attached, which here means create mode as set by onCreate, onResume or reset.
            if(repassHolder.isShown()) {
                // An empty password stops here with an alert; nothing is written.
                if(userpass.equals("")) {
                    // Provide an alert
                    showAlert("Please provide a password.");
                } else {
                    // The password and its confirmation must match exactly, case included, before
                    // any file is made.
                    if(!userpass.equals(inpRePass.getText().toString())) {
                        // Provide an Alert
                        showAlert("Your passwords do not match.");
                    }  else {
                        // Derive a key from the password
                        byte[] userPassKey = Util.getmd5(inpRePass.getText().toString());

                        // Make the parent folders of the path
                        String userPath = docDir + "/formdata/user_"+accountID+"/"+pname+".dat";
                        Log.d(LOG_TAG,"User Path: "+userPath);
                        File file = new File(userPath);
                        // mkdirs creates formdata/user_<id> if missing, and createNewFile puts the
                        // .dat file in place, which is what onCreate and onResume test for.
                        file.getParentFile().mkdirs();
                        try {
                            file.createNewFile();
                        } catch(IOException e) {
                            // A failure here is only logged; the encryption below still runs.
                            Log.d(LOG_TAG,"File was not created: "+e.getMessage());
                        }

                        // Prepopulate the fields with the account details
                        ArrayList<JSONObject> items = new ArrayList<JSONObject>();
                        items.add(pitem);

                        // ArrayList.toString joins each element's toString inside brackets, so the
                        // one JSONObject gives text such as [{"FirstName":...}], a JSON array that
                        // enter mode later parses with JSONArray.
                        String dataToEncrypt = items.toString();
                        Log.d(LOG_TAG,"dataToEncrypt: "+dataToEncrypt.length()+" chars");
                        // Encrypt the information into the filepath
                        try{
                            // userPassKey is only logged; the encryption below is given the raw
                            // password pass.
                            Log.d(LOG_TAG,"Encrpyt Key: "+userPassKey);
                            // The same text is encrypted twice for the account, under pname and
                            // under userInfo, both with the typed password.
                            Util.encryptFormData(docDir,dataToEncrypt,pname,currentAccount.getID(),pass);
                            // WebForm reads the patient from "userInfo"
                            Util.encryptFormData(docDir,dataToEncrypt,"userInfo",currentAccount.getID(),pass);
                        } catch(Exception e) {
                            Log.d(LOG_TAG,"Encrypt Exception: "+e.getMessage());
                            showAlert("Your information could not be saved. Please try again.");
                            // On failure the user is alerted and WebForm is not started.
                            return;
                        }

                        // Go to the web form
                        Log.d(LOG_TAG,"Option 5");
                        Intent intent = new Intent();
                        String ns = getApplicationContext().getPackageName();
                        String intentName = "WebForm";
                        // The target activity is named at run time as <package>.WebForm, so its
                        // class name must match.
                        intent.setClassName(ns, ns + "." + intentName);
                        intent.putExtra("accountID",getIntent().getIntExtra("accountID",0));
                        intent.putExtra("formPackageName", pname);
                        intent.putExtra("formIndex", 0);
                        intent.putExtra("formPageName", "index.html");
                        // formPass carries the plain password to the next screen, along with
                        // accountID, the package name, index 0 and index.html as the start page.
                        intent.putExtra("formPass", inpPass.getText().toString());

                        // Request 101 ties into onActivityResult: if the child returns 102 this
                        // screen finishes.
                        startActivityForResult(intent,101);
                    }
                }
            } else {
                // Enter mode: the password is checked by whether the stored file decrypts into a
                // JSON array.
                String info = "";

                try {
                    byte[] dKey = Util.getmd5(inpPass.getText().toString());
                    Log.d(LOG_TAG,"Decrypt Key: "+dKey.toString());
                    // If decryption throws, info stays the empty string and the JSONArray parse
                    // below fails, so both a wrong password and an unreadable file end in the same
                    // alert.
                    info = Util.decryptFormData(docDir,pname, currentAccount.getID(), pass);
                    Log.d(LOG_TAG,"info: "+info.length()+" chars");
                } catch(Exception e) {
                    Log.d(LOG_TAG,"Decrypt Exception: "+e.getMessage());
                }

                JSONArray userInfo = null;

                try {
                    Log.d(LOG_TAG,"Info JSON: "+info.length()+" chars");
                    userInfo = new JSONArray(info);
                } catch(JSONException e){
                    Log.d(LOG_TAG,"UserInfo Exception: "+e.getMessage());
                }

                // A null userInfo is the only sign of a failed check; the decrypted data is not
                // used further.
                if(userInfo == null) {
                    showAlert("Your password could not be verified. If you have forgotten your password, you may reset it.");
                } else {
                    fdb = new FormDB(getApplicationContext());
                    fdb.open();
                    FormsItem item = fdb.getUserForm();
                    // Routing: a user form with completed 0 opens WebForm on it; otherwise exactly
                    // one valid form opens FormsMenu if that form is completed, or WebForm on it
                    // if not; any other count, zero included, opens FormsMenu.
                    int validForms = fdb.countValidForms();
                    String[] itemName = item.source.split("//.");
                    // Option one - the user form has not been completed
                    if (item.completed == 0) {
                        Log.d(LOG_TAG,"Option 1");
                        String[] itemDir = itemName[0].split("\\.zip");
                        Intent intent = new Intent();
                        String ns = getApplicationContext().getPackageName();
                        String intentName = "WebForm";
                        intent.setClassName(ns, ns + "." + intentName);
                        intent.putExtra("accountID",getIntent().getIntExtra("accountID",0));
                        // itemDir[0] is derived from item.source the same way as pname, so for the
                        // user form it matches pname.
                        intent.putExtra("formPackageName", itemDir[0]);
                        intent.putExtra("formIndex", 0);
                        intent.putExtra("formPageName", "index.html");
                        intent.putExtra("formPass", inpPass.getText().toString());
                        startActivityForResult(intent,101);
                        // Option two - there is only one valid form and it has been completed
                    } else if (validForms == 1) {

                        ArrayList<FormsItem> forms = fdb.getValidForms();
                        // If getValidForms returns an empty list despite a count of 1, no activity
                        // is started and the screen stays as it is.
                        if(forms.size() > 0) {
                            item = forms.get(0);
                            itemName = item.source.split("//.");
                            if (item.completed > 0) {
                                Log.d(LOG_TAG,"Option 2");
                                Intent intent = new Intent();
                                String ns = getApplicationContext().getPackageName();
                                String intentName = "FormsMenu";
                                intent.setClassName(ns, ns + "." + intentName);
                                intent.putExtra("accountID",getIntent().getIntExtra("accountID",0));
                                // FormsMenu receives the user form's pname, not the name of the
                                // valid form checked above.
                                intent.putExtra("formPackageName", pname);
                                intent.putExtra("formIndex", 0);
                                intent.putExtra("formPageName", "index.html");
                                intent.putExtra("formPass", inpPass.getText().toString());
                                startActivityForResult(intent,101);
                            } else {
                                // Option three - there is only one valid form and it has not been completed
                                Log.d(LOG_TAG,"Option 3");
                                String[] itemDir = itemName[0].split("\\.zip");
                                Intent intent = new Intent();
                                String ns = getApplicationContext().getPackageName();
                                String intentName = "WebForm";
                                intent.setClassName(ns, ns + "." + intentName);
                                intent.putExtra("accountID",getIntent().getIntExtra("accountID",0));
                                intent.putExtra("formPackageName", itemDir[0]);
                                intent.putExtra("formIndex", 0);
                                intent.putExtra("formPageName", "index.html");
                                intent.putExtra("formPass", inpPass.getText().toString());
                                startActivityForResult(intent,101);
                            }
                        }

                        // Option four - there are multiple valid forms
                    } else {
                        Log.d(LOG_TAG,"Option 4");
                        Intent intent = new Intent();
                        String ns = getApplicationContext().getPackageName();
                        String intentName = "FormsMenu";
                        intent.setClassName(ns, ns + "." + intentName);
                        intent.putExtra("accountID",getIntent().getIntExtra("accountID",0));
                        intent.putExtra("formPackageName", pname);
                        intent.putExtra("formIndex", 0);
                        intent.putExtra("formPageName", "index.html");
                        intent.putExtra("formPass", inpPass.getText().toString());
                        startActivityForResult(intent,101);
                    }
                    // The database stays open across the routing and is closed after whichever
                    // branch ran.
                    fdb.close();

                }

            }
        }
    };
}
