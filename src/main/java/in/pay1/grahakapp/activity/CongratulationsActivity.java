/*
 * Shows a congratulations message and, when OK is tapped, opens HomeActivity and closes itself.
 * The message text comes from a string resource containing HTML markup.
 */
package in.pay1.grahakapp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import in.pay1.grahakapp.R;

public class CongratulationsActivity extends AppCompatActivity {
    private Button btnOk;
    private TextView redColorTextView;
    private static final String TAG="CongratulationActivity";

    private Context mContext;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_congratulations);

        btnOk=findViewById(R.id.btnOkCongratulation);
        redColorTextView=findViewById(R.id.txtDetailsText);

        String text = this.getResources().getString(R.string.str_you_have_received);
        // Html.fromHtml turns the markup in the resource into styled text instead of showing the
        // tags.
        redColorTextView.setText(Html.fromHtml(text));

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(CongratulationsActivity.this,HomeActivity.class));
                // Finishing here means going back from HomeActivity does not reopen this message.
                finish();
            }
        });
    }
}
