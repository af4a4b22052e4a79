/*
 * Static helpers for screens: unit conversion, HTML text, TextInputLayout error display, dialogs,
 * compound drawables, keyboard hiding, and an input filter that admits only text matching a regex.
 * Nothing is kept between calls; each method works only on the views and context passed in. The
 * error helpers look for a TextInputLayout two view levels above the given field. They read an
 * optional String tag on it as a default message, which an explicit message then overrides. The
 * error-dialog shortcuts go through showAlertDialog with null button labels, so only the default
 * done button appears.
 */
package in.pay1.grahakapp.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.android.material.textfield.TextInputLayout;

import in.pay1.grahakapp.R;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Common UI functions wrapper
 */
public class UIUtility {

    // Utility methods
    public static float convertDpToPixel(float dp,Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Scales by densityDpi/160, the device density against the 160 dpi baseline; on a 480 dpi
        // screen 10 dp gives 10 * 3 = 30 px.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    public static float convertPixelsToDp(float px,Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Inverse of convertDpToPixel: on a 480 dpi screen 30 px gives 30 / 3 = 10 dp.
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    public static Spanned fromHtml(String strHTML){
        Spanned spanned;
        // From API 24 the one-argument fromHtml is deprecated, so the flag form is used there,
        // with legacy mode to keep the older parsing.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            spanned = Html.fromHtml(strHTML,Html.FROM_HTML_MODE_LEGACY);
        }else {
            spanned = Html.fromHtml(strHTML);
        }

        return spanned;
    }

    /**
     * Returns true when the trimmed text is empty, so whitespace-only input counts as empty. Only
     * when iscall is true does it also update the TextInputLayout. An empty field shows the
     * layout's String tag, or error when error is non-empty, and a filled field has its error
     * turned off.
     */
    public static boolean isEmpty(TextView view,boolean iscall,String error){
        View parent = null;
        boolean result = TextUtils.isEmpty(view.getText().toString().trim());
        if(iscall){
            try{
                // A field without a TextInputLayout two levels up is left alone. A missing parent
                // throws NullPointerException and a non-String tag throws ClassCastException; both
                // are only printed, so the emptiness result is still returned.
                parent  = (View) view.getParent().getParent();
                if(parent instanceof TextInputLayout){
                    if(result){
                        String hint = (String)parent.getTag();
                        if(hint != null && !hint.isEmpty())
                            ((TextInputLayout)parent).setError(hint);
                        // Set after the tag so a supplied message replaces the tag's default.
                        if(error != null && !error.isEmpty())
                            ((TextInputLayout)parent).setError(error);
                    }else
                        ((TextInputLayout)parent).setErrorEnabled(false);
                }
            }catch (ClassCastException c){
                c.printStackTrace();
            }catch (NullPointerException c){
                c.printStackTrace();
            }
        }
        return result;
    }

    /**
     * With a non-empty error, the tag is set first and then overwritten, so the visible text is
     * always error. A null or empty error turns the error display off. The same parent lookup and
     * exception handling as isEmpty apply.
     */
    public static void setError(TextView view,String error){
        View parent = null;
        try{
            parent  = (View) view.getParent().getParent();
            if(parent instanceof TextInputLayout){
                if(error != null && !error.isEmpty()){
                    String hint = (String)parent.getTag();
                    if(hint != null && !hint.isEmpty())
                        ((TextInputLayout)parent).setError(hint);
                    if(error != null && !error.isEmpty())
                        ((TextInputLayout)parent).setError(error);
                }else
                    ((TextInputLayout)parent).setErrorEnabled(false);
            }
        }catch (ClassCastException c){
            c.printStackTrace();
        }catch (NullPointerException c){
            c.printStackTrace();
        }
    }

    /**
     * Builds, shows and returns a dialog that back press or an outside touch can't dismiss, so one
     * of its buttons must close it. A null title or message is left out, and the message goes
     * through the msg_textview layout rather than setMessage. A null ok label falls back to the
     * done string. The negative button exists only when cancel is non-null. A null listener still
     * lets its button dismiss the dialog.
     */
    public static AlertDialog showAlertDialog(Context context, String title, String msg, String ok, String cancel, DialogInterface.OnClickListener okClickListener, DialogInterface.OnClickListener cancelClickListener){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        if (title != null) {
            builder.setTitle(title);
        }

        if (msg != null) {
            View view = LayoutInflater.from(context).inflate(R.layout.msg_textview, null);
            TextView message = view.findViewById(R.id.textViewMsg);
            message.setText(msg);
            builder.setView(view);
        }

        if(ok == null)
            ok = context.getString(R.string.done);

        builder.setPositiveButton(ok,okClickListener);

        if(cancel != null) {
            builder.setNegativeButton(cancel, cancelClickListener);
        }

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        return alertDialog;
    }

    public static Bitmap loadBitmapFromView(View view){
        view.refreshDrawableState();
        view.setDrawingCacheEnabled(true);
        // UNSPECIFIED specs let the view take the size its content asks for, so a view not yet
        // laid out gets real bounds from the layout call below before its drawing cache is built.
        view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec
                .makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        view.buildDrawingCache(true);
        view.setDrawingCacheEnabled(false); // clear drawing cache
        view.buildDrawingCache(false);

        return view.getDrawingCache();
    }

    // Function to generate common error dialog
    public static void showErrorDialgo(Context context, String title, String errorMsg){
        // Passes null labels and listeners, so the dialog has only the default done button, which
        // just closes it.
        UIUtility.showAlertDialog(context, title, errorMsg, null, null, null, null);
    }

    public static void showErrorDialgo(Context context){
        // Shows the generic try-again message under the title Failed, in the same single-button
        // dialog.
        UIUtility.showAlertDialog(context,"Failed", context.getResources().getString(R.string.some_error_has_occurred_try_again), null, null, null, null);
    }

    /**
     * Loads icon as a vector drawable and puts it on the left; the other three compound drawable
     * slots are cleared, not kept.
     */
    public static void setLeftDrawable(Context context,int icon,TextView target){
        Drawable drawableleft = VectorDrawableCompat.create(context.getResources(), icon, null);
        target.setCompoundDrawablesWithIntrinsicBounds(drawableleft,null,null,null);
    }

    /**
     * Argument order differs from setLeftDrawable: target comes before icon. The other compound
     * drawable slots are cleared.
     */
    public static void setRightDrawable(Context context,TextView target,int icon){
        Drawable drawableright = VectorDrawableCompat.create(context.getResources(), icon, null);
        target.setCompoundDrawablesWithIntrinsicBounds(null,null,drawableright,null);
    }

    public static void setRightDrawablePng(Context context,TextView target,int icon){
        // Loads icon through Resources.getDrawable, for bitmap resources, instead of
        // VectorDrawableCompat.
        Drawable drawableright = context.getResources().getDrawable(icon);
        target.setCompoundDrawablesWithIntrinsicBounds(null,null,drawableright,null);
    }

    /**
     * color is a color resource id, resolved here. SRC_IN keeps each drawable's shape but paints
     * it in that color; empty drawable slots are skipped.
     */
    public static void setTextViewDrawableColor(TextView textView, int color) {
        for (Drawable drawable : textView.getCompoundDrawables()) {
            if (drawable != null) {
                drawable.setColorFilter(new PorterDuffColorFilter(textView.getContext().getResources().getColor(color), PorterDuff.Mode.SRC_IN));
            }
        }
    }

    /**
     * Accepts an edit only when the inserted text as a whole matches the pattern; the rest of the
     * field's text is not checked. Pasting "12a" against [0-9]* is rejected entirely, while typing
     * digits one by one passes.
     */
    public static class RegexInputFilter implements InputFilter {

        private final static String CLASS_NAME = RegexInputFilter.class.getSimpleName();
        private Pattern mPattern;

        /**
         * Constructor that gets fed a regular expression to prevent text input
         * that does not match.
         * @param regexExpression A regular expression string that the text input
         *                   must match
         */
        public RegexInputFilter(String regexExpression) {
            this(Pattern.compile(regexExpression));
        }

        /**
         * Constructor that gets fed a pre-compiled pattern matcher to prevent text input
         * that does not match.
         * @param pattern A pre-compiled pattern matcher constrained by a reg ex
         */
        public RegexInputFilter(Pattern pattern) {
            // A null pattern is refused here so filter never has to check for it.
            if (pattern == null) {
                throw new IllegalArgumentException(CLASS_NAME + " requires a regex.");
            }
            mPattern = pattern;
        }

        @Override
        public CharSequence filter(CharSequence source,
                                   int start,
                                   int end,
                                   Spanned dest,
                                   int dstart,
                                   int dend) {
            // Matches source, the text being inserted, not the resulting content, so the pattern
            // must describe a single insertion. On a deletion source is empty, and returning ""
            // still applies the deletion, since the removed range is replaced with nothing.
            Matcher matcher = mPattern.matcher(source);
            if (!matcher.matches()) {
                // reject input that does not match the pattern
                return "";
            }
            return null; // return null to accept original input
        }
    }

    /**
     * Shows target when list is empty and hides it with GONE otherwise, so target acts as the
     * empty-state view; GONE also frees its layout space.
     */
    public static void toggleList(View target, List list){
        if (list.isEmpty())
            target.setVisibility(View.VISIBLE);
        else
            target.setVisibility(View.GONE);
    }

    public static void hideKeyboardFrom(Context context, View view) {
        // Any view in the window works since only its window token is used. Flag 0 hides the
        // keyboard even if it was shown explicitly.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
