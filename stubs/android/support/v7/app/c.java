package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the support library's AlertDialog under the short name the screens use, with its
 * builder c.a: b(String) is the message, a(int) the title, a(View) the view, a and b of a click
 * listener the positive and negative buttons, a(OnCancelListener) the cancel listener and c()
 * creates the real AlertDialog.
 */
public class c extends AlertDialog {
    protected c(Context context) {
        super(context);
    }

    public static class a {
        private final Context context;
        private CharSequence message;
        private int title;
        private View view;
        private DialogInterface.OnClickListener positive;
        private DialogInterface.OnClickListener negative;
        private DialogInterface.OnCancelListener cancelListener;

        public a(Context context) {
            this.context = context;
        }

        public a b(String message) {
            this.message = message;
            return this;
        }

        public a a(int title) {
            this.title = title;
            return this;
        }

        public a a(View view) {
            this.view = view;
            return this;
        }

        public a a(DialogInterface.OnClickListener listener) {
            positive = listener;
            return this;
        }

        public a b(DialogInterface.OnClickListener listener) {
            negative = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        public c c() {
            c dialog = new c(context);
            if (title != 0) {
                dialog.setTitle(title);
            }
            if (message != null) {
                dialog.setMessage(message);
            }
            if (view != null) {
                dialog.setView(view);
            }
            if (positive != null) {
                dialog.setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), positive);
            }
            if (negative != null) {
                dialog.setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), negative);
            }
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
    }
}
