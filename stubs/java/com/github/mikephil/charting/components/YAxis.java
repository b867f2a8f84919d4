package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart 2's com.github.mikephil.charting.components.YAxis: the axis handed to
 * a YAxisValueFormatter. The app reads nothing from it.
 */
public class YAxis {
}
