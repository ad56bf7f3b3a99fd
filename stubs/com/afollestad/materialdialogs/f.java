// Stand-in for the dialog library's dialog (its served package needs packages that are not served):
// an AlertDialog with a title, content or a custom view, and a positive and a negative button whose
// callbacks run when they are pressed.
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class f extends AlertDialog {

    protected f(Context context) {
        super(context);
    }

    /** Called when a button of the dialog is pressed. */
    public interface j {
        void a(f dialog, b which);
    }

    /** Builds the dialog: a(String) title, b(String) content, c(String) and d(String) the buttons. */
    public static class a_2 {
        private final f dialog;
        private String positiveText;
        private String negativeText;
        private j onPositive;
        private j onNegative;

        public a_2(Context context) {
            dialog = new f(context);
        }

        public a_2 a(String title) {
            dialog.setTitle(title);
            return this;
        }

        public a_2 b(String content) {
            dialog.setMessage(content);
            return this;
        }

        public a_2 c(String text) {
            positiveText = text;
            return this;
        }

        public a_2 d(String text) {
            negativeText = text;
            return this;
        }

        public a_2 a(View view, boolean wrapInScrollView) {
            dialog.setView(view);
            return this;
        }

        public a_2 a(j callback) {
            onPositive = callback;
            return this;
        }

        public a_2 b(j callback) {
            onNegative = callback;
            return this;
        }

        public f b() {
            if (positiveText != null) {
                dialog.setButton(BUTTON_POSITIVE, positiveText, listener(onPositive, com.afollestad.materialdialogs.b.POSITIVE));
            }
            if (negativeText != null) {
                dialog.setButton(BUTTON_NEGATIVE, negativeText, listener(onNegative, com.afollestad.materialdialogs.b.NEGATIVE));
            }
            return dialog;
        }

        public f c() {
            f built = b();
            built.show();
            return built;
        }

        private DialogInterface.OnClickListener listener(final j callback, final com.afollestad.materialdialogs.b which) {
            return new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int i) {
                    if (callback != null) {
                        callback.a(dialog, which);
                    }
                }
            };
        }
    }
}
