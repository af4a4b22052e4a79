/*
 * Lets the user choose English or Hindi with two check boxes and saves the choice to the
 * CustomerData preferences when the screen is left. onCreate reads the saved language to set the
 * title text and tick the matching box. If no token is stored, it starts SignUpActivity instead.
 * The two change methods only update the in-memory language field, and moveBack writes that field
 * back before finishing.
 */
package in.pay1.grahakapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import in.pay1.grahakapp.activity.SignUpActivity;

public class SettingsActivity extends AppCompatActivity {

    private CheckBox checkBox1, checkBox2;
    private String token , parent_id , mobileNo , language , firstName , lastName;
    private boolean flag = true;
    private TextView textView1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        checkBox1 = findViewById(R.id.checkbox1);
        checkBox2 = findViewById(R.id.checkbox2);
        textView1 = findViewById(R.id.textView1);
        SharedPreferences sharedPreferences = getSharedPreferences("CustomerData", Context.MODE_PRIVATE);
        token = sharedPreferences.getString("token", "NoToken");
        parent_id = sharedPreferences.getString("parent_id" , "");
        // An empty default counts as Hindi below, because only an exact "english" selects the
        // English title and box.
        language = sharedPreferences.getString("language" , "");

        if (language.matches("english")) {
            textView1.setText(R.string.settings);
        }else{
            textView1.setText(R.string.settingsHindi);
        }

        // Without a token the sign-up screen is started, but this activity stays in the back stack
        // and neither box is ticked.
        if (token.matches("NoToken")) {
            Intent intent = new Intent(SettingsActivity.this, SignUpActivity.class);
            startActivity(intent);
        } else {
            // checkBox2 stands for English and checkBox1 for Hindi, matching
            // changeLanguageToEnglish and changeLanguageToHindi.
            if (language.matches("english")) {
                checkBox2.setChecked(true);
            } else {
                checkBox1.setChecked(true);
            }
          }
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences sharedPreferences = getSharedPreferences("CustomerData", Context.MODE_PRIVATE);
        parent_id = sharedPreferences.getString("parent_id" , "");
        token = sharedPreferences.getString("token", "");
        firstName = sharedPreferences.getString("firstName" , "");
        lastName = sharedPreferences.getString("lastName" , "");
        mobileNo = sharedPreferences.getString("mobile", "");
    }

    public void moveBack(View view)
    {
        SharedPreferences preferences = getSharedPreferences("CustomerData", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("language" , language);
        // commit writes synchronously, so the chosen language is stored before finish returns to
        // the previous screen.
        editor.commit();
        this.finish();
    }

    public void changeLanguageToEnglish(View view) {
        checkBox1.setChecked(false);
        checkBox2.setChecked(true);
        // Only the field changes here; nothing reaches SharedPreferences until moveBack runs.
        language = "english";
    }

    public void changeLanguageToHindi(View view) {
        checkBox2.setChecked(false);
        checkBox1.setChecked(true);
        language = "hindi";
    }
}
