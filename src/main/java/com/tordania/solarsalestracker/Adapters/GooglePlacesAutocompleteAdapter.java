/*
 * Supplies place suggestions to a filterable list: each filter pass sends the typed text to the
 * Places autocomplete web service on the filter's worker thread and collects the description of
 * every prediction. publishResults then swaps that list into resultList on the UI thread. getCount
 * and getItem read only resultList, so the adapter shows the latest published result and nothing
 * added through ArrayAdapter's own list. A failed request or unreadable reply gives an empty or
 * partial list rather than an exception.
 */
package com.tordania.solarsalestracker.Adapters;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Suggestions for the map's place search: the filter sends the typed text to the places
 * autocomplete service and offers the descriptions of its predictions.
 */
public class GooglePlacesAutocompleteAdapter extends ArrayAdapter<String> implements Filterable {
    /**
     * The encoded text is appended as the value of input, and the reply is parsed as JSON with a
     * predictions array.
     */
    private static final String PLACES_AUTOCOMPLETE_URL = "https://maps.googleapis.com/maps/api/place/autocomplete/json?input=";

    /**
     * Starts empty, so the list shows nothing until the first filter pass publishes.
     */
    private ArrayList<String> resultList = new ArrayList<>();

    public GooglePlacesAutocompleteAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    @Override
    public int getCount() {
        return resultList.size();
    }

    @Override
    public String getItem(int index) {
        return resultList.get(index);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            // runs on the filter's own thread, so the request may block here
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null constraint leaves count 0 and values null, which publishResults treats as
                // no results.
                if (constraint != null) {
                    ArrayList<String> descriptions = autocomplete(constraint.toString());
                    filterResults.values = descriptions;
                    filterResults.count = descriptions.size();
                }
                return filterResults;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread; an empty result replaces the list rather than keeping the
                // previous suggestions.
                if (results != null && results.count > 0) {
                    resultList = (ArrayList<String>) results.values;
                    notifyDataSetChanged();
                } else {
                    resultList = new ArrayList<>();
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    private ArrayList<String> autocomplete(String input) {
        ArrayList<String> descriptions = new ArrayList<>();
        try {
            // URLEncoder uses form encoding, so "12 Main St" is sent as 12+Main+St.
            URL url = new URL(PLACES_AUTOCOMPLETE_URL + URLEncoder.encode(input, "UTF-8"));
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder result = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }
            urlConnection.disconnect();

            // Only each prediction's description string is kept; a JSONException partway through
            // leaves the descriptions read before it.
            JSONArray predictions = new JSONObject(result.toString()).getJSONArray("predictions");
            for (int i = 0; i < predictions.length(); i++) {
                descriptions.add(predictions.getJSONObject(i).getString("description"));
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return descriptions;
    }
}
