/*
 * A confirmation screen. It forwards the lead and customer ids to the scheduler screen, along with
 * a scheduler id when the launcher supplied one, or closes on the dashboard button.
 */
package com.tordania.solarsalestracker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class LeadSuccessActivity extends Activity {
    private String leadID;
    private String custID;

    /**
     * Kept as a field so ProceedtoScheduler can check for the optional scheduler id later.
     */
    Intent extras;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lead_success_activity);

        extras = getIntent();
        if(extras != null) {
            leadID = extras.getStringExtra("lead_id");
            custID = extras.getStringExtra("cust_id");
        }
    }

    public void ProceedtoScheduler(View v){

        Intent intent = new Intent(LeadSuccessActivity.this, SchedulerActivity.class);
        intent.putExtra("lead_id", leadID);
        intent.putExtra("cust_id", custID);
        // The scheduler id is copied only when present, so an absent id stays absent instead of
        // becoming a null extra.
        if (extras.hasExtra("scheduler_id")) {
            intent.putExtra("scheduler_id", extras.getStringExtra("scheduler_id"));
        }
        startActivity(intent);
        finish();
    }

    public void BacktoDashboard(View v){
        finish();
    }

}
