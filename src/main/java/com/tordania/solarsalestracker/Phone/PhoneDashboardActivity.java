package com.tordania.solarsalestracker.Phone;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.tordania.solarsalestracker.MessageBoardActivity;
import com.tordania.solarsalestracker.NotificationViewerActivity;
import com.tordania.solarsalestracker.R;
import com.tordania.solarsalestracker.Utils;

/**
 * Home screen on phones, reached by the phone map's back button: buttons to the map, the messages,
 * the notifications and log out.
 */
public class PhoneDashboardActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_dashboard);
    }

    // the map's back button returns to a new dashboard, so this one closes
    public void gotoMap(View view) {
        startActivity(new Intent(this, PhoneMapActivity.class));
        finish();
    }

    // messages and notifications close back onto this screen
    public void gotoMessages(View view) {
        startActivity(new Intent(this, MessageBoardActivity.class));
    }

    public void gotoNotifications(View view) {
        Intent i = new Intent(this, NotificationViewerActivity.class);
        i.putExtra("Opened", "false");
        startActivity(i);
    }

    public void logOut(View view) {
        Utils.showAlertDialog(this, "Log Out", getString(R.string.logout_text), "Yes", "No");
    }
}
