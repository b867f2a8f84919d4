package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

/**
 * Stand-in for the support library's android.support.v7.app.AlertDialog. The Builder builds and
 * shows a real framework android.app.AlertDialog (so Robolectric's ShadowAlertDialog sees it);
 * this class wraps that dialog, and the app's button listeners receive the wrapper, on which they
 * call getListView() and dismiss().
 */
public class AlertDialog implements DialogInterface {
    private final android.app.AlertDialog dialog;

    AlertDialog(android.app.AlertDialog dialog) {
        this.dialog = dialog;
    }

    public ListView getListView() {
        return dialog.getListView();
    }

    @Override
    public void cancel() {
        dialog.cancel();
    }

    @Override
    public void dismiss() {
        dialog.dismiss();
    }

    public static class Builder {
        private final android.app.AlertDialog.Builder builder;

        public Builder(Context context) {
            builder = new android.app.AlertDialog.Builder(context);
        }

        public Builder setTitle(CharSequence title) {
            builder.setTitle(title);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        public Builder setView(View view) {
            builder.setView(view);
            return this;
        }

        public Builder setSingleChoiceItems(CharSequence[] items, int checkedItem, OnClickListener listener) {
            builder.setSingleChoiceItems(items, checkedItem, wrap(listener));
            return this;
        }

        public Builder setPositiveButton(CharSequence text, OnClickListener listener) {
            builder.setPositiveButton(text, wrap(listener));
            return this;
        }

        public Builder setNegativeButton(CharSequence text, OnClickListener listener) {
            builder.setNegativeButton(text, wrap(listener));
            return this;
        }

        /**
         * This returns nothing, unlike the library's show(), which returns the dialog.
         */
        public void show() {
            builder.show();
        }

        // The framework hands its own dialog to the listener; the app's listener gets the wrapper.
        private static OnClickListener wrap(final OnClickListener listener) {
            if (listener == null) return null;
            return new OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    // Each click gets a new wrapper, whereas the library passes its own dialog
                    // every time.
                    listener.onClick(new AlertDialog((android.app.AlertDialog) d), which);
                }
            };
        }
    }
}
