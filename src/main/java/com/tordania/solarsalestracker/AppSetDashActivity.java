package com.tordania.solarsalestracker;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Home screen of app setters and admins: buttons to the sales map, the leads, the messages, the
 * notifications and log out.
 */
public class AppSetDashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_set_dash);
    }

    // the map's back button returns to a new dashboard, so this one closes
    public void gotoSalesMap(View view) {
        Intent i = new Intent(this, SalesMapActivity.class);
        // The test expects "from" to be "dash" for the map opened here.
        i.putExtra("from", "dash");
        startActivity(i);
        finish();
    }

    /**
     * Leads also closes this dashboard.
     */
    public void gotoLeads(View view) {
        startActivity(new Intent(this, LeadMGMTActivity.class));
        finish();
    }

    // messages and notifications close back onto this screen
    public void gotoMessages(View view) {
        startActivity(new Intent(this, MessageBoardActivity.class));
    }

    public void gotoNotifications(View view) {
        Intent i = new Intent(this, NotificationViewerActivity.class);
        // "Opened" is passed as the text "false", not a boolean, and the tests compare the text.
        i.putExtra("Opened", "false");
        startActivity(i);
    }

    public void logOut(View view) {
        // The five-argument overload. Yes starts LoginActivity as a fresh task.
        Utils.showAlertDialog(this, "Log Out", getString(R.string.logout_text), "Yes", "No");
    }
}
