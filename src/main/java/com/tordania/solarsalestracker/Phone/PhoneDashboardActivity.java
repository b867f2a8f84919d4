package com.tordania.solarsalestracker.Phone;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.tordania.solarsalestracker.AppSetDashActivity;
import com.tordania.solarsalestracker.R;

/**
 * Home screen on phones, reached by the phone map's back button: the map, and the messages,
 * notifications and log out buttons of the app setter dashboard.
 */
public class PhoneDashboardActivity extends AppSetDashActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The app setter layout is replaced by the phone layout. The inherited messages,
        // notifications and log-out handlers serve its buttons.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_dashboard);
    }

    // the map's back button returns to a new dashboard, so this one closes
    public void gotoMap(View view) {
        // The back button of the phone map opens a new dashboard.
        startActivity(new Intent(this, PhoneMapActivity.class));
        finish();
    }
}
