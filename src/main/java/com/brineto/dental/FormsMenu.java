/*
 * Lists every form returned by FormDB.getForms and opens the tapped one in the WebForm activity,
 * passing on the account ID and the password this screen received as the formPass extra. The list
 * and its click listener are rebuilt by refreshData on create and again on every resume, so
 * changes to the stored forms show up when the user returns. Results 55, and 102 for request 101,
 * are copied to this screen's own result before it closes.
 */
package com.brineto.dental;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brineto.dental.adapters.FormsItemAdapter;
import com.brineto.dental.data.FormDB;
import com.brineto.dental.intents.MainActivity;
import com.brineto.dental.items.FormsItem;

import java.util.ArrayList;

public class FormsMenu extends MainActivity {
    public static final String LOG_TAG = FormsMenu.class.getSimpleName();
    ArrayList<FormsItem> items;
    ListView lv;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("accountID", myAccount.getID());
        outState.putInt("stateChanged",1);
    }
    @Override
    public void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
        int accountID = inState.getInt("accountID");
        refreshAccount(accountID);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == 55) {
            setResult(55);
            finish();
        } else {
            if (requestCode == 101) {
                if( resultCode == 102) {
                    // Forwarding 102 lets the screen that opened this menu with request 101, such
                    // as FormsInit, close as well.
                    setResult(102);
                    finish();
                }
            }
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        refreshData();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.item_list_screen);
        super.onCreate(savedInstanceState);

        final Intent i = getIntent();
        int accountID = i.getIntExtra("accountID", 0);
        refreshAccount(accountID);
        refreshData();
    }

    public void refreshData() {
        lv = (ListView) findViewById(R.id.item_list);
        FormDB fdb = new FormDB(this);
        fdb.open();
        items = fdb.getForms();
        fdb.close();
        lv.setAdapter(new FormsItemAdapter(this, items));
        lv.setOnItemClickListener(selectListener);
    }
    public AdapterView.OnItemClickListener selectListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ListView l = (ListView) findViewById(R.id.item_list);
            FormsItem item = (FormsItem)l.getAdapter().getItem(position);
            // Only the .zip suffix is cut here, with no split on //., so a source of intake.zip
            // gives pName intake.
            String pName = item.source.split("\\.zip")[0];
            String docDir = getDir("forms", Context.MODE_PRIVATE).getAbsolutePath();
            // path is only logged; WebForm is given the package name and page name instead.
            String path = "file://" + docDir + "/pages/" + pName + "/index.html";
            Log.d(LOG_TAG,"Form Item Path: "+path);
            // The caller receives the chosen form's ID as this activity's result code.
            setResult(item.formID);
            Intent intent = new Intent();
            String ns = getApplicationContext().getPackageName();
            String intentName = "WebForm";
            intent.setClassName(ns, ns + "." + intentName);
            Log.d(LOG_TAG,"Form Selection Item PName: "+pName);
            intent.putExtra("accountID",getIntent().getIntExtra("accountID",0));
            intent.putExtra("formPackageName", pName);
            intent.putExtra("formIndex", 0);
            intent.putExtra("formPageName", "index.html");
            intent.putExtra("formPass",getIntent().getStringExtra("formPass"));
            // finish() is called before the launch, so this menu closes rather than staying
            // beneath WebForm.
            finish();
            startActivityForResult(intent,101);

        }
    };
}
