package in.pay1.grahakapp;

import android.os.Bundle;
import android.widget.TextView;

/**
 * A collected coupon that is not redeemed yet: the failure screen with a "pending" heading.
 */
public class TransactionPendingActivity extends TransactionFailureActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.textView)).setText(R.string.transaction_pending);
    }
}
