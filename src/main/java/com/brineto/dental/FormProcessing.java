/*
 * Screen that shows the forms_init layout and keeps the current account loaded: onCreate and
 * onResume read the account ID from the launching intent and pass it to refreshAccount, and the ID
 * is saved to and restored from the instance-state bundle across recreation. Results from child
 * activities are handled in onActivityResult, which passes code 55 up to this screen's caller or
 * closes the screen when request 101 comes back with 102.
 */
package com.brineto.dental;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brineto.dental.intents.MainActivity;

public class FormProcessing extends MainActivity {
    public static final String LOG_TAG = FormProcessing.class.getSimpleName();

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

    String userpass = "";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // myAccount must already have been set by refreshAccount, as onCreate does, before the
        // system saves state; the saved ID is what onRestoreInstanceState reloads.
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
        // Code 55 is copied to this activity's own result before finishing, so it passes up
        // through each screen that handles results this way.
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
        // A missing extra gives account ID 0.
        int accountID = i.getIntExtra("accountID", 0);
        refreshAccount(accountID);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.forms_init);
        super.onCreate(savedInstanceState);

        final Intent i = getIntent();
        int accountID = i.getIntExtra("accountID", 0);
        refreshAccount(accountID);
    }
    /**
     * Placeholder for form submission
     */
    private void submitForm() {

    }

    /**
     * Listener for the next button; currently does nothing
     */
    public final View.OnClickListener nextListener  = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }

    };
     }
