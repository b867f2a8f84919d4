package com.tordania.solarsalestracker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

/**
 * Shared helpers of the screens: one-button alerts, the "Log Out" question and the width of a
 * column of the lead form's custom-field grid.
 */
public class Utils {

    /**
     * Shows an alert with a single button that closes it.
     */
    public static void showAlertDialog(Context context, String title, String message, String button) {
        // A null listener means the button only dismisses the dialog.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(button, null)
                .show();
    }

    /**
     * Asks the log-out question: yes returns to LoginActivity as a fresh task, no closes the dialog.
     */
    public static void showAlertDialog(final Context context, String title, String message, String yes, String no) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(context, LoginActivity.class);
                        // NEW_TASK lets a non-Activity context start the screen. CLEAR_TASK drops
                        // every screen of the old task, so Back cannot return to a dashboard.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(intent);
                    }
                })
                .setNegativeButton(no, null)
                .show();
    }

    /**
     * Width in pixels of one column of the four-column custom-field grid, less its 10px margin.
     */
    public static int calculateColumnWidth(Context context) {
        // Example: 1280 px wide gives 1280 / 4 - 10 = 310 px. The integer division drops any
        // remainder before the margin is taken off.
        return context.getResources().getDisplayMetrics().widthPixels / 4 - 10;
    }
}
