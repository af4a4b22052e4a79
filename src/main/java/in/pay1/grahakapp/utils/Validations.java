/*
 * Checks email and name fields in EditText views and reports problems on their TextInputLayout,
 * moving focus to a failing field. Each validate method first stores its context in the static
 * mycontext. requestFocus casts that context to Activity to keep the soft keyboard visible, so it
 * must run after such a call and the context must be an Activity. The optional-email overload
 * returns early for blank input and otherwise defers to the strict check.
 */
package in.pay1.grahakapp.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Validations {

    public static Pattern pattern;
    public static Matcher matcher;
    /**
     * Shared by all calls; whichever validate method ran last decides which window requestFocus
     * changes.
     */
    public static Context mycontext;

    /**
     * Validate email with regular expression
     *
     * @return true for valid email, false for invalid email
     */

    public static boolean validateEmail(Context mContext, final EditText targetEditText, final TextInputLayout targetInputLayout) {

        Validations.mycontext = mContext;

        if (targetEditText.getText().toString().trim().equals(null) || targetEditText.getText().toString().trim().equals("")) {

            targetInputLayout.setError("EmailId can not be blank");
            requestFocus(targetEditText);
            return false;

        } else {

            if ((targetEditText.getText().toString().length() > 0)) {
                String emailIdInput = targetEditText.getText().toString();
                String emailPattern = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
                Pattern emailpat = Pattern.compile(emailPattern);
                Matcher matcher2 = emailpat.matcher(emailIdInput);
                if (matcher2.matches()) {
                    targetInputLayout.setErrorEnabled(false);
                    return true;
                } else {
                    targetInputLayout.setError("Please enter valid Email ID");
                    requestFocus(targetEditText);
                    return false;
                }
            } else {
                targetInputLayout.setErrorEnabled(false);
                return true;
            }

        }
    }

    public static boolean validateEmail(Context mContext, final EditText targetEditText, final TextInputLayout targetInputLayout, boolean mandatory) {

        Validations.mycontext = mContext;

        if ((targetEditText.getText().toString().trim().equals(null) || targetEditText.getText().toString().trim().equals("")) && !mandatory) {
            return true;

        } else {
            // Mandatory fields, and optional ones that hold an address, run the full check above,
            // which sets the error and focus.
            return validateEmail(mContext, targetEditText, targetInputLayout);
        }
    }


    public static void requestFocus(View view) {
        // The keyboard is forced visible only when the view actually takes focus.
        if (view.requestFocus()) {

            ((Activity) mycontext).getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    public static boolean validateName(final EditText targetEditText, final TextInputLayout targetInputLayout,Context context) {

        Validations.mycontext = context;

        // Any non-blank text passes; no character or length rule is applied.
        if (targetEditText.getText().toString().trim().equals(null) || targetEditText.getText().toString().trim().equals("")) {

            targetInputLayout.setError("Enter valid Name");
            requestFocus(targetEditText);
            return false;

        } else {
            targetInputLayout.setError(null);
            targetInputLayout.setErrorEnabled(false);
            return true;
        }
    }


}
