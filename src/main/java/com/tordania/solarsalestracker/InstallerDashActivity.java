/*
 * Opens a screen that only shows the installer dashboard layout, with no behaviour of its own.
 */
package com.tordania.solarsalestracker;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class InstallerDashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installer_dash);
    }
}
