/*
 * Shows leads as rows holding a name and an address. The rows come from the adapter's own
 * LeadListViewModel list, not from ArrayAdapter's internal store. The super constructor gets no
 * items, so getCount is overridden to report the size of that list, and getView builds each row
 * from the same list. updateData swaps in another list.
 */
package com.tordania.solarsalestracker.Adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.TextView;

import com.tordania.solarsalestracker.Models.LeadListViewModel;
import com.tordania.solarsalestracker.R;

import java.util.ArrayList;

public class LeadListAdapter extends ArrayAdapter<String> implements Filterable{
    private final Context context;
    private final LayoutInflater inflater;

    private ArrayList<LeadListViewModel> data;
    public final Resources res;

    public LeadListAdapter(Context context, int textViewResourceID,
                          ArrayList<LeadListViewModel> objects, Resources resLocal){
        // No objects are passed on, so ArrayAdapter's own list stays empty; getCount and
        // getCustomView read data instead.
        super(context, textViewResourceID);
        this.context = context;
        data = objects;
        res = resLocal;
        inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, parent);
    }

    @Override
    public int getCount(){
        // Drives how many rows the list asks for, so positions 0 to size-1 reach getCustomView.
        return data.size();
    }

    /**
     * Inflates a fresh lead_list_item row on each call without reusing convertView, then fills its
     * two text views from data at position.
     */
    private View getCustomView(int position, ViewGroup parent){
        View item = inflater.inflate(R.layout.lead_list_item, parent, false);

        LeadListViewModel tempValues = data.get(position);

        TextView name = (TextView) item.findViewById(R.id.contactName);
        TextView address = (TextView) item.findViewById(R.id.contactAddress);

        name.setText(tempValues.getName());
        address.setText(tempValues.getAddress());

        return item;
    }

    /**
     * Keeps the new list by reference; getCount and getView read it on their next calls.
     */
    public void updateData(ArrayList<LeadListViewModel> newArray){
        data = newArray;
    }

}
