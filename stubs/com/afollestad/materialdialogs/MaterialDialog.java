// Stand-in for the dialog library's dialog (its served package needs packages that are not served):
// an AlertDialog with a title, content or a custom view, and a positive and a negative button whose
// callbacks run when they are pressed.
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class MaterialDialog extends AlertDialog {

    protected MaterialDialog(Context context) {
        super(context);
    }

    /** Called when a button of the dialog is pressed. */
    public interface SingleButtonCallback {
        void onClick(MaterialDialog dialog, DialogAction which);
    }

    /** Builds the dialog: a title, content or a custom view, and the texts and callbacks of the two buttons. */
    public static class Builder {
        private final MaterialDialog dialog;
        private String positiveText;
        private String negativeText;
        private SingleButtonCallback onPositive;
        private SingleButtonCallback onNegative;

        public Builder(Context context) {
            dialog = new MaterialDialog(context);
        }

        public Builder title(String title) {
            dialog.setTitle(title);
            return this;
        }

        public Builder content(String content) {
            dialog.setMessage(content);
            return this;
        }

        public Builder positiveText(String text) {
            positiveText = text;
            return this;
        }

        public Builder negativeText(String text) {
            negativeText = text;
            return this;
        }

        public Builder customView(View view, boolean wrapInScrollView) {
            dialog.setView(view);
            return this;
        }

        public Builder onPositive(SingleButtonCallback callback) {
            onPositive = callback;
            return this;
        }

        public Builder onNegative(SingleButtonCallback callback) {
            onNegative = callback;
            return this;
        }

        public MaterialDialog build() {
            if (positiveText != null) {
                dialog.setButton(BUTTON_POSITIVE, positiveText, listener(onPositive, DialogAction.POSITIVE));
            }
            if (negativeText != null) {
                dialog.setButton(BUTTON_NEGATIVE, negativeText, listener(onNegative, DialogAction.NEGATIVE));
            }
            return dialog;
        }

        public MaterialDialog show() {
            MaterialDialog built = build();
            built.show();
            return built;
        }

        private DialogInterface.OnClickListener listener(final SingleButtonCallback callback, final DialogAction which) {
            return new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int i) {
                    if (callback != null) {
                        callback.onClick(dialog, which);
                    }
                }
            };
        }
    }
}
