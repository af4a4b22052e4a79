/*
 * A static screen about earning credits with two actions: back closes it, and help opens
 * HelpActivity and closes it.
 */
package in.pay1.grahakapp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import in.pay1.grahakapp.HelpActivity;
import in.pay1.grahakapp.R;

public class EarnCreditsActivity extends AppCompatActivity {
    private TextView txtHelp;
    private ImageView imgBack;
    private static final String TAG="EarnCreditsActivity";
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_earn_credits);
        // Views are bound before registerEvent, which attaches listeners to them directly.
        generateID();
        registerEvent();
    }

    private void registerEvent() {

        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        txtHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(EarnCreditsActivity.this, HelpActivity.class));
                // Closing this screen after opening help means going back from help returns to
                // whatever screen came before this one.
                finish();
            }
        });


    }

    private void generateID() {
        txtHelp = findViewById(R.id.txtHelp);
        imgBack = findViewById(R.id.imgBack);
    }
}
