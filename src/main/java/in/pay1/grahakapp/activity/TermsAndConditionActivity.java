package in.pay1.grahakapp.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import in.pay1.grahakapp.R;

/**
 * Shows the terms of the service; the back arrow closes it.
 */
public class TermsAndConditionActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_and_condition);
        findViewById(R.id.imgBack).setOnClickListener(v -> finish());
    }
}
