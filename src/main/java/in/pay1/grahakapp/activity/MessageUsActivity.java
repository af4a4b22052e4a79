/*
 * Lets the user type a message and, on Send, passes it to a mail app through an ACTION_SENDTO
 * intent with a mailto URI built from the support_email string. The subject is the app name
 * followed by " support". onCreate wires the back arrow to finish and Send to sendMessage, and
 * nothing is sent until the field holds text.
 */
package in.pay1.grahakapp.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import in.pay1.grahakapp.R;

/**
 * A message box whose Send hands the message to the device's mail app, addressed to support.
 */
public class MessageUsActivity extends AppCompatActivity {
    private EditText edtMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_us);
        edtMessage = findViewById(R.id.edtMessage);
        findViewById(R.id.imgBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnSend).setOnClickListener(v -> sendMessage());
    }

    private void sendMessage() {
        // Trimmed first, so a message of only spaces or newlines counts as empty and gets the
        // toast.
        String message = edtMessage.getText().toString().trim();
        if (message.isEmpty()) {
            Toast.makeText(this, "Please write your message", Toast.LENGTH_SHORT).show();
            return;
        }
        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle that scheme, and
        // the address comes from the URI rather than an extra.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.support_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " support");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(intent);
    }
}
