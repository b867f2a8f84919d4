package com.tordania.solarsalestracker.Phone;

import android.content.Intent;
import android.view.View;

import com.tordania.solarsalestracker.PhotoActivity;

/**
 * The phone's photo step after a new lead: the same lead images page as PhotoActivity. Done goes
 * on to PhoneSchedulerActivity for the same lead and customer.
 */
public class PhonePhotoActivity extends PhotoActivity {

    @Override
    public void done(View v) {
        Intent i = new Intent(PhonePhotoActivity.this, PhoneSchedulerActivity.class);
        // Both ids are passed on as strings from this screen's own intent. A missing extra passes
        // null.
        i.putExtra("lead_id", getIntent().getStringExtra("lead_id"));
        i.putExtra("cust_id", getIntent().getStringExtra("cust_id"));
        startActivity(i);
        finish();
    }
}
