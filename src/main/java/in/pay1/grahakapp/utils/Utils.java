/*
 * General helpers: runtime permission checks, digit extraction from strings, null and blank
 * checks, network state, copying the app database to external storage, and app version and device
 * IDs. It also has a checksum over character codes, date parsing and comparison, dialogs, a styled
 * legal-text span and a gradient background. The methods are static and independent, and the class
 * keeps no state beyond its log tag. Failures are mostly absorbed: parse or lookup errors are
 * printed and a default such as "", 0 or false is returned. createGradient relies on lighter for
 * its second color stop.
 */
package in.pay1.grahakapp.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import in.pay1.grahakapp.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {
    /**
     * Log tag for most of this class's log lines.
     */
    private static final String TAG = Utils.class.getSimpleName();

    /**
     * Only builds the path external-storage/Android/data/package/cache/temp_PDF/; the directory is
     * not created here, so callers must create it before writing.
     */
    public static File getExternalCacheDir(Context context) {
        String cacheDirPrefixPath = "/Android/data/" + context.getPackageName() + "/cache/";
        File handle = new File(Environment.getExternalStorageDirectory().getPath() + cacheDirPrefixPath + "temp_PDF/");
        return handle;
    }

    //check Runtime permission in OS Version >6.0
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean hasPermissions(Context context, String... permissions) {
        // Returns true below API 23, where permissions are granted at install, and also when
        // context or permissions is null. Otherwise it stops at the first permission not granted.
        if (android.os.Build.VERSION.SDK_INT >= 23 && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    //Show Alert Dialog
    public static void showMessageOKCancel(Context context, String msg, DialogInterface.OnClickListener okListener) {
        //this code handel message dialog if ok pressed
        new AlertDialog.Builder(context)
                .setMessage(msg)
                .setPositiveButton("Yes", okListener)
                .setNegativeButton("No", null)
                .create()
                .show();
    }

    /**
     * Checks the grant results from a permission request; an empty array counts as not granted.
     */
    public static boolean verifyPermissions(int[] grantResults) {
        // At least one result must be checked.
        if (grantResults.length < 1) {
            return false;
        }
        // Verify that each required permission has been granted, otherwise return false.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * True on API 23 (Marshmallow) and above.
     */
    public static boolean isMarshmallow(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Returns the run of digits at the end of s: "ABC123" gives "123" and "12A34" gives "34", and
     * with no trailing digit the builder is empty. Digits are appended while scanning backward, so
     * the reverse restores their order. Only ASCII 0 to 9 count.
     */
    public static StringBuilder getNumber(String s) {
        int counter = s.length();
        StringBuilder num = new StringBuilder();
        for (int i = counter - 1; i >= 0; i--) { // i--
            char ch = s.charAt(i); // separate the each character
            Log.d(TAG, "Value : " + ch);
            if (ch == '0' || ch == '1' || ch == '2' || ch == '3' || ch == '4'
                    || ch == '5' || ch == '6' || ch == '7' || ch == '8' || ch == '9') {
                num.append(ch);
            } else {
                break;
            }
        }
        return num.reverse();
    }

    /**
     * Collects every ASCII digit of s and skips the rest, but in backward order, since nothing
     * reverses the builder: "A1B2" gives "21".
     */
    public static StringBuilder getNumberNew(String s) {
        int counter = s.length();
        StringBuilder num = new StringBuilder();
        String pattern = "";
        for (int i = counter - 1; i >= 0; i--) { // i--
            char ch = s.charAt(i); // separate the each character
            Log.d(TAG, "Value : " + ch);
            if (ch == '0' || ch == '1' || ch == '2' || ch == '3' || ch == '4'
                    || ch == '5' || ch == '6' || ch == '7' || ch == '8' || ch == '9') {
                num.append(ch);
            } else {
                pattern += s.substring(0, i);
            }
        }

        return num;
    }

    /**
     * Returns s up to and including its last non-digit, that is, s without its trailing digits.
     * "ABC123" gives "ABC", "12A34" gives "12A", and an all-digit or empty s gives "". It is the
     * counterpart of getNumber, which returns the removed digits.
     */
    public static String getFormatPattern(String s) {
        int counter = s.length();
        StringBuilder num = new StringBuilder();
        for (int i = counter - 1; i >= 0; i--) { // i--
            char ch = s.charAt(i); // separate the each character
            Log.d(TAG, "Value : " + ch);
            if (ch == '0' || ch == '1' || ch == '2' || ch == '3' || ch == '4'
                    || ch == '5' || ch == '6' || ch == '7' || ch == '8' || ch == '9') {
                num.append(ch);
            } else {
                String pattern = s.substring(0, i + 1);
                return pattern;
            }
        }
        return "";
    }

    public static void showToastMsg(Context context, String msg) {
        // Shows nothing when the context is null or msg is null, blank or the text null, per the
        // two checks below.
        if (isObjNotNull(context) && isStringNotNull(msg)) {
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        }
    }

    //check Internet Connection how internet connect then return the true.
    public static boolean isNetworkAvailable(Context context) {
        // True only when there is an active network and it reports connected; no active network
        // gives false. It does not test whether a server can be reached.
        @SuppressLint("WrongConstant") ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static boolean isEmail(String mobile) {

        String emailRegex = ".+@.+\\.[a-z]+";
        Pattern emailPat = Pattern.compile(emailRegex);
        Matcher matcher2 = emailPat.matcher(mobile);
        if (matcher2.matches()) {
            return true;
        }
        return false;
    }

    /*Object is not null. */
    public static boolean isObjNotNull(Object obj) {
        // False for null and for anything equal to the empty string; any other object is true. If
        // equals throws, the catch treats the object as present.
        boolean flag = false;
        try {
            if (obj == null) {
                Log.d(TAG, "In isObjNull()---1st");
                flag = false;
            } else {
                if (obj.equals("")) {
                    Log.d(TAG, "In isObjNull()---2nd");
                    flag = false;
                } else {
                    flag = true;
                }
            }
        } catch (Exception e) {
            flag = true;
            Log.d(TAG, "Error In isObjNull()---" + e.getMessage());
        }
        Log.d(TAG, "In isObjNull()---3th");
        return flag;
    }

    /* String object is not null. */
    public static boolean isStringNotNull(String str) {
        // A string counts as present only if it is non-null and, after trimming, neither empty nor
        // the word null in any case. " NULL " and "  " both give false, while "0" gives true.
        boolean flag = false;
        try {
            if (str == null) {
                Log.d(TAG, "In isStringNull()---1st");
                flag = false;
            } else {
                if (str.trim().equals("")) {
                    Log.d(TAG, "In isStringNull()---2nd");
                    flag = false;
                } else {
                    flag = true;
                }
                // Overrides the flag set above, so text reading null counts as absent even though
                // it is not blank.
                if (str.trim().equalsIgnoreCase("null")) {
                    Log.d(TAG, "In isStringNull()---3rd");
                    flag = false;
                }
            }
        } catch (Exception e) {
            flag = true;
            Log.d(TAG, "Error In isStringNull()---" + e.getMessage());
        }
        Log.d(TAG, "In isStringNull()---4th");
        return flag;
    }

    //copy the app's database from the internal data directory to external storage
    public static void getDb(Context context) {
        // Copies data-dir/data/package/databases/network.db into the app's external files
        // directory under the same name, overwriting an earlier copy. Nothing happens when the
        // target can't be written or the database doesn't exist. Any exception, including a null
        // directory when external storage is unavailable, is only printed.
        try {
            //the app's own folder on external storage, which other apps can't read
            File dir = context.getExternalFilesDir(null);
            File data = Environment.getDataDirectory();
            //check condition that writable location access or not
            if (dir.canWrite()) {
                //location of the app's database inside the data directory
                String destination_path = "//data//" + context.getApplicationContext().getPackageName() + "//databases//" + "network.db";
                // The doubled slashes are harmless because File collapses repeated separators.
                File source = new File(data, destination_path);
                //copy target on external storage
                File destination = new File(dir, "network.db");
                //copy only if the database exists
                if (source.exists()) {
                    try (FileChannel src = new FileInputStream(source).getChannel();
                         FileChannel dst = new FileOutputStream(destination).getChannel()) {
                        // Copies the whole file in one transferFrom from position 0.
                        // try-with-resources closes both channels, and with them their streams,
                        // even if the copy throws.
                        dst.transferFrom(src, 0, src.size());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getUUID(Context context) {
        // Random UUID, then _EPOCH_, then the current time in milliseconds, so the value also
        // records when it was made.
        return UUID.randomUUID().toString() + "_EPOCH_" + System.currentTimeMillis();
    }

    /**
     * Return pseudo unique ID
     *
     * @return ID
     */
    public static String getAndroidId(Context mContext) {
        // Reads the device's ANDROID_ID secure setting; unlike getUUID, repeated calls return the
        // same value.
        return Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    public static String getAppVersion(Context context) {
        String Version = "";
        try {
            //---get the package info---
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            // Stays "" when the package lookup throws.
            Version = pi.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Version;
    }

    public static int getAppVersionNumber(Context context) {
        int versionCode = 0;
        try {
            //---get the package info---
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            // versionCode is the int build number, deprecated from API 28 in favour of
            // getLongVersionCode; it stays 0 on failure.
            versionCode = pi.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public static boolean isAboveKitkat() {
        // True on KitKat (API 19) and every newer release.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    // sums the character codes (capped at 255) except the last 2 or 3 characters, as 4-digit hex
    public static String calculateHexaValue(String data) {
        // Leaves out the last 2 characters, or 3 once data is longer than 7. For "ABCDE" only A, B
        // and C are summed: 65 + 66 + 67 = 198, giving "00c6". A string no longer than the limit
        // sums nothing and gives "0000".
        int limit = 2;
        if (data.length() > 7)
            limit = 3;

        int final_val = 0;
        String hexStr = "";
        for (int i = 0; i < data.length() - limit; i++) {
            // Each char is formatted as hex and parsed back; the round trip only feeds the cap, so
            // any code above 255 adds 255.
            hexStr = String.format("%04x", (int) data.charAt(i));
            Log.e(TAG, "Hex = " + hexStr);
            if (Integer.parseInt(hexStr, 16) > 255)
                hexStr = String.format("%04x", 255);
            final_val += Integer.parseInt(hexStr, 16);
        }

        // %04x pads to at least four digits but doesn't cut: a sum of 70000 gives "11170".
        String sumHex = String.format("%04x", final_val);
        Log.e(TAG, "sumHex  = " + sumHex);
        return sumHex;
    }

    public static boolean isAsciiPrintable(char ch) {
        // Printable ASCII runs from space (32) to tilde (126); DEL (127) and control codes fail.
        return ch >= 32 && ch < 127;
    }

    public static boolean isAsciiPrintable(String str) {
        // null is rejected, while an empty string passes because no character fails the loop.
        if (str == null) {
            return false;
        }
        int sz = str.length();
        for (int i = 0; i < sz; i++) {
            if (!isAsciiPrintable(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }


    public static String getTimeFromString(String longDateString) {
        // Hours are read with hh, the 1-12 clock, and no AM/PM marker is parsed. In an English
        // locale a time part of 09:05:00 comes out as "09:05 AM".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        Date d = null;
        SimpleDateFormat f = new SimpleDateFormat("hh:mm aa");
        try {
            d = sdf.parse(longDateString);
            Log.e("Time", f.format(d));
        } catch (ParseException e) {
            e.printStackTrace();
            // Input in another form is shown as it came.
            return longDateString;
        }

        return f.format(d);
    }

    // true if the given date is before now
    public static boolean checkDateIsGreater(String comparedate) {
        // dd-MM-yyyy parses to midnight at the start of that day in the default time zone, so
        // today's own date already counts as before now; an unparseable string gives false.
        boolean my_compare = false;
        SimpleDateFormat myFormat = new SimpleDateFormat("dd-MM-yyyy");
        try {
            Date date1 = myFormat.parse(comparedate);
            Date date2 = new Date(System.currentTimeMillis());
            if (date2.getTime() > date1.getTime()) {
                my_compare = true;
            }
            return my_compare;
        } catch (Exception e1) {
            e1.printStackTrace();
            return my_compare;
        }
    }


    public static int compareToDay(String comparedate) {
        // Today is formatted and parsed back with the same pattern, so both sides sit at midnight
        // and only the calendar day is compared. Returns 1 when comparedate (yyyy-MM-dd) is before
        // today. It returns 0 when the date is today or later, and also when it can't be parsed,
        // so a parse failure looks like a current date.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        int my_compare;
        try {
            Date date1 = sdf.parse(comparedate);
            Calendar cal1 = Calendar.getInstance();
            SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date date = cal1.getTime();
            String strDate = outputFormat.format(date);
            Date date2 = sdf.parse(strDate);
            if (date1.compareTo(date2) < 0) { /*return is 1 means date1 is less than today's date*/
                System.out.println("date1 is Greater than my date2");
                my_compare = 1;
            } else {
                my_compare = 0;
            }
            return my_compare;
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Needs a focused view for its window token; with nothing focused the keyboard is left as it
     * is.
     */
    public static void hideSoftKeyboard(Activity context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        if (context.getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(context.getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Same dialog as UIUtility.showAlertDialog. The framework AlertDialog is named in full because
     * this class's import binds AlertDialog to the androidx one used by showMessageOKCancel.
     */
    public static android.app.AlertDialog showAlertDialog(Context context, String title, String msg, String ok, String cancel, DialogInterface.OnClickListener okClickListener, DialogInterface.OnClickListener cancelClickListener){
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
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

        android.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();
        return alertDialog;
    }

    public static Spannable getColoredString(String input, Context context) {
        // Expects input to contain Terms of Service, and, and Privacy Policy. indexOf finds only
        // the first occurrence of each, and a missing phrase yields -1 as the span start. The two
        // phrases get the accent color and an underline, and the first "and" anywhere in the text
        // gets the default text color.
        Spannable spann = new SpannableString(input);
        spann.setSpan(
                new ForegroundColorSpan(
                        ContextCompat.getColor(
                                context,
                                R.color.colorAccent)
                ), input.indexOf("Terms of Service"), input.indexOf("Terms of Service") + "Terms of Service".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        spann.setSpan(
                new ForegroundColorSpan(
                        ContextCompat.getColor(
                                context,
                                R.color.defaultTextColor)
                ), input.indexOf("and"), input.indexOf("and") + "and".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Starts at Privacy but covers the length of Privacy Policy, so the text must read Privacy
        // Policy there.
        spann.setSpan(
                new ForegroundColorSpan(
                        ContextCompat.getColor(
                                context,
                                R.color.colorAccent)
                ), input.indexOf("Privacy"), input.indexOf("Privacy") + "Privacy Policy".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        spann.setSpan(new UnderlineSpan(), input.indexOf("Terms of Service"), input.indexOf("Terms of Service") + "Terms of Service".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spann.setSpan(new UnderlineSpan(), input.indexOf("Privacy"), input.indexOf("Privacy") + "Privacy Policy".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spann;
    }

    /**
     * Blends the color toward white by the given fraction, keeping its alpha.
     */
    public static int lighter(@ColorInt int color, float fraction) {
        // Each channel becomes c*(1-f) + 255*f, truncated. With f = 0.5, 255 stays 255 and 0
        // becomes 127; f = 1 gives white. Alpha is copied unchanged.
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        red = (int) ((red * (1 - fraction) / 255 + fraction) * 255);
        green = (int) ((green * (1 - fraction) / 255 + fraction) * 255);
        blue = (int) ((blue * (1 - fraction) / 255 + fraction) * 255);
        return Color.argb(Color.alpha(color), red, green, blue);
    }

    public static GradientDrawable createGradient(String color_val) {

        // color_val is a hex color without the # sign, such as "FF5722"; an invalid value makes
        // parseColor throw IllegalArgumentException.
        int colorStartWithoutLighter = Color.parseColor("#" + color_val);

        Log.d("int val", Integer.toString(colorStartWithoutLighter));
        int colorStart = lighter(colorStartWithoutLighter, .500f);

        // Runs from the given color at the top-left to a version lightened half-way to white at
        // the bottom-right.
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{colorStartWithoutLighter, colorStart});

        gradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        gradient.setGradientCenter(0.9166f, 0.7f);
        // The radius is in pixels, not dp.
        gradient.setCornerRadius(30.0f);

        return gradient;
    }
}
