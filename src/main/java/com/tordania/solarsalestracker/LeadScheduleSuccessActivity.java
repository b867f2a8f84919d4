/*
 * A confirmation screen. It keeps the lead and customer ids from its intent, passes them to the
 * photo screen when the user proceeds, and just closes on the dashboard button.
 */
package com.tordania.solarsalestracker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class LeadScheduleSuccessActivity extends Activity {
    private String leadID;
    private String custID;

    @Override
    protected void onCreate(Bundle savedinstanceState){
        super.onCreate(savedinstanceState);
        setContentView(R.layout.lead_schedule_success);

        Intent extras = getIntent();
        if(extras != null) {
            leadID = extras.getStringExtra("lead_id");
            custID = extras.getStringExtra("cust_id");
        }
    }
    /**
     * Opens PhotoActivity with both ids, then finishes, so pressing back skips this confirmation.
     */
    public void ProceedtoScheduler(View v){

        Intent intent = new Intent(LeadScheduleSuccessActivity.this, PhotoActivity.class);
        intent.putExtra("lead_id", leadID);
        intent.putExtra("cust_id", custID);
        startActivity(intent);
        finish();
    }

    public void BacktoDashboard(View v){
        finish();
    }
}
