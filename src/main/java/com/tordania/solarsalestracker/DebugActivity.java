package com.tordania.solarsalestracker;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Map;

/**
 * Debug menu, opened from the login screen when its debug flag is on: lists the saved preferences,
 * key and value.
 */
public class DebugActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);

        ArrayList<String> rows = new ArrayList<>();
        // Each value shows through its toString, so ints and strings look alike. Row order is the
        // map's, which getAll does not guarantee.
        for (Map.Entry<String, ?> pref : getApplicationContext().getSharedPreferences("prefs", MODE_PRIVATE).getAll().entrySet()) {
            rows.add(pref.getKey() + ": " + pref.getValue());
        }
        ListView prefListView = (ListView) findViewById(R.id.debugPrefList);
        prefListView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }
}
