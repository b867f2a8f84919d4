package com.tordania.solarsalestracker.Charts;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;

import java.text.DecimalFormat;

/**
 * Formats y-axis labels for the appointment chart; the constructor argument picks which axis this
 * instance labels.
 */
public class ApptYAxisValueFormatter implements YAxisValueFormatter {
    private final DecimalFormat format = new DecimalFormat("##0");
    private final String side;

    public ApptYAxisValueFormatter(String s) {
        this.side = s;
    }

    @Override
    public String getFormattedValue(float value, YAxis yAxis) {
        // Only the left axis is labelled, and only for values of at least 1
        String label;
        // Matching is exact and case-sensitive, so a "Left" side behaves as the right axis; a null
        // side throws here.
        if (side.equals("left")) {
            // Values below 1, including 0 and negatives, get an empty label; 2.6 prints as "3".
            if (value < 1)
                label = "";
            else
                label = format.format(value);
        } else {
            label = "";
        }

        return label;
    }
}
