/*
 * Builds the app's two confirmation dialogs from one shared layout and provides the decimal
 * rounding used for displayed results. Each dialog factory inflates the same layout and sets the
 * title and button labels. It wires the positive label to an action and the negative label to
 * dismissal. It then sets the window width to 60% of the screen width, which it reads through the
 * display metrics helpers. The dialogs are returned unshown, so the caller decides when to show
 * them and can keep them for reuse.
 */
package project.iobird.spermocytogramme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.math.BigDecimal;
import java.math.RoundingMode;

import project.iobird.spermocytogramme.models.OnSingleClickListener;

class DialogHelper {

    /**
     * Rounds half away from zero, e.g. roundTo(0.125, 2) gives 0.13 and roundTo(-0.125, 2) gives
     * -0.13, and a negative digit count is rejected. The BigDecimal holds the exact binary value
     * of the double, so the tie rule applies to that value. A NaN or infinite x makes the
     * constructor throw NumberFormatException, which callers must catch.
     */
    public static double roundTo(double x, int numDigitsAfterDecimal) {
        if (numDigitsAfterDecimal < 0) {
            throw new IllegalArgumentException();
        }

        BigDecimal bigDecimal = new BigDecimal(x);
        bigDecimal = bigDecimal.setScale(numDigitsAfterDecimal, RoundingMode.HALF_UP);
        return bigDecimal.doubleValue();
    }


    /**
     * If reading the default display's pixel metrics throws, the exception is logged and the
     * object is reset to defaults, so callers always receive an object.
     */
    private static DisplayMetrics getDisplayMetrics(Context context) {

        DisplayMetrics displaymetrics = new DisplayMetrics();
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null)
                wm.getDefaultDisplay().getMetrics(displaymetrics);
        } catch (Exception e) {
            Crashlytics.logException(e);
            displaymetrics.setToDefaults();
        }
        return displaymetrics;
    }

    /**
     * The pair is (width, height) in pixels, with width first; the dialogs read only first.
     */
    private static Pair<Float, Float> getScreenSize(Context context) {
        DisplayMetrics displaymetrics = getDisplayMetrics(context);
        float h = displaymetrics.heightPixels;
        float w = displaymetrics.widthPixels;
        return new Pair<>(w, h);
    }

    /**
     * The dialog asks for confirmation before opening an email app addressed to the app's contact
     * address from resources.
     */
    public static AlertDialog createEmailDialog(Activity activity) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final View dialogLayout = View.inflate(activity, R.layout.alert_dialog_layout, null);
        ((TextView) dialogLayout.findViewById(R.id.title)).setText(activity.getString(R.string.redirected_to_email_app));

        final TextView negativeView = dialogLayout.findViewById(R.id.negative_message);
        negativeView.setText(R.string.cancel);
        final TextView positiveView = dialogLayout.findViewById(R.id.positive_message);
        positiveView.setText(R.string.confirm);
        builder.setView(dialogLayout);
        final AlertDialog dialog = builder.create();

        positiveView.setOnClickListener(new OnSingleClickListener() {

            @Override
            protected void onSingleClick() {
                try {
                    // ACTION_SENDTO with a bare mailto URI is answered only by apps that handle
                    // mailto, and the recipient travels in EXTRA_EMAIL as a one-element array.
                    Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
                    sendIntent.setData(Uri.parse("mailto:"));
                    sendIntent.putExtra(Intent.EXTRA_EMAIL,
                            new String[]{activity.getString(R.string.iobird_mail)});
                    activity.startActivity(sendIntent);
                } catch (ActivityNotFoundException e) {
                    // When no app can take the intent, the user sees a toast and the exception is
                    // still logged. Other failures are only logged, and the dialog is dismissed
                    // either way.
                    Toast.makeText(activity, R.string.email_app_not_found, Toast.LENGTH_LONG).show();
                    Crashlytics.logException(e);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }

                dialog.dismiss();
            }
        });

        negativeView.setOnClickListener((v) -> dialog.dismiss());

        try {
            // The width is 60% of the screen width, e.g. 1080 px gives 648 px, and the height
            // follows the content. Any exception here, such as a missing window, keeps the default
            // size.
            dialog.getWindow().setLayout((int) (getScreenSize(activity).first * 0.6),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        } catch (Exception ignored) {
        }

        return dialog;
    }

    /**
     * This uses the same layout as the email dialog, but confirming finishes the passed activity.
     */
    public static AlertDialog createExitDialog(Activity activity) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        final View dialogLayout = View.inflate(activity, R.layout.alert_dialog_layout, null);

        ((TextView) dialogLayout.findViewById(R.id.title))
                .setText(activity.getString(R.string.confirm_app_exit_title));
        ((TextView) dialogLayout.findViewById(R.id.message))
                .setText(activity.getString(R.string.confirm_app_exit_msg));

        final TextView negativeView = dialogLayout.findViewById(R.id.negative_message);
        negativeView.setText(R.string.cancel);
        final TextView positiveView = dialogLayout.findViewById(R.id.positive_message);
        positiveView.setText(R.string.confirm);
        builder.setView(dialogLayout);

        final AlertDialog dialog = builder.create();
        positiveView.setOnClickListener(new OnSingleClickListener() {

            @Override
            protected void onSingleClick() {

                try {
                    // finish runs before dismiss; if finish throws, the exception is logged and
                    // the dialog is still dismissed.
                    activity.finish();
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }

                dialog.dismiss();
            }
        });

        negativeView.setOnClickListener((v) -> dialog.dismiss());

        try {
            dialog.getWindow().setLayout((int) (getScreenSize(activity).first * 0.6),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        } catch (Exception ignored) {
        }

        return dialog;
    }
}
