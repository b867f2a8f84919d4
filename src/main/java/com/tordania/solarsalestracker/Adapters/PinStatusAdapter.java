/*
 * Supplies the rows of a pin-status spinner, using one row layout for both the closed spinner and
 * its drop-down list. Each row shows a status name and an icon taken from a PinStatusSpinnerModel
 * in the list given at construction. Index 0 is a prompt row with fixed text and no status icon.
 * Icons are looked up by drawable name at runtime through the Resources passed in.
 */
package com.tordania.solarsalestracker.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordania.solarsalestracker.Models.PinStatusSpinnerModel;
import com.tordania.solarsalestracker.R;
import com.tordania.solarsalestracker.SalesMapActivity;

import java.util.ArrayList;

public class PinStatusAdapter extends ArrayAdapter<String> {
    private Activity activity;
    /**
     * Raw list whose elements are all cast to PinStatusSpinnerModel when rows are built, index 0
     * included.
     */
    private ArrayList data;
    public Resources res;
    /**
     * Scratch reference that is reassigned for each row built.
     */
    PinStatusSpinnerModel tempValues = null;
    LayoutInflater inflater;

    public PinStatusAdapter(SalesMapActivity salesMapActivity, int textViewResourceID, ArrayList objects, Resources resLocal){
        // Passing objects to super lets ArrayAdapter's own getCount report the list size.
        super(salesMapActivity, textViewResourceID, objects);

        activity = salesMapActivity;
        data = objects;
        res = resLocal;

        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    public View getCustomView(int position, View convertView, ViewGroup parent) {
        // Inflates a new row on each call without reusing convertView; attachToRoot false leaves
        // adding the row to the spinner.
        View row = inflater.inflate(R.layout.pin_status_spinner_rows, parent, false);

        tempValues = null;
        tempValues = (PinStatusSpinnerModel) data.get(position);
        TextView statusName = (TextView) row.findViewById(R.id.pinStatus);
        ImageView statusIcon = (ImageView) row.findViewById(R.id.pinIcon);

        // The prompt row keeps whatever icon the row layout defines by default.
        if(position==0){
            statusName.setText("Select Pin Status");
        } else {
            statusName.setText(tempValues.getStatus());
            // A full "package:drawable/name" string needs no type or package arguments, hence the
            // two nulls; a name with no matching drawable yields identifier 0.
            statusIcon.setImageResource(res.getIdentifier("com.tordania.solarsalestracker:drawable/" + tempValues.getImage(),null,null));
        }

        return row;
    }
}
