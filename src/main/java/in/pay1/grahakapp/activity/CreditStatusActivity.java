/*
 * Shows the details of one coupon history entry, passed as a serializable "details" extra: its
 * ids, expiry date, time, name and credit amount. onCreate binds the views, fills them, then wires
 * the help and back buttons. The credit is shown with a plus sign in the redeemed colour only for
 * an unredeemed credit entry, and with a minus sign in the expired colour otherwise.
 */
package in.pay1.grahakapp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import in.pay1.grahakapp.HelpActivity;
import in.pay1.grahakapp.R;
import in.pay1.grahakapp.model.CouponHistoryData;

public class CreditStatusActivity extends AppCompatActivity {

    private static final String TAG = "CreditStatusActivity";
    private TextView txtOrderID, txtTransactionID, txtDate, txtTime, txtCondition, txtCredit, txtHelp;
    private ImageView imgBack;
    private Context mContext;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit_status);
        // The views must be bound before setData writes to them and before registerListner
        // attaches click handlers.
        generateID();
        setData();
        registerListner();
    }

    private void registerListner() {
        txtHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens HelpActivity and closes this screen, so going back from help skips it.
                startActivity(new Intent(mContext,HelpActivity.class));finish();
            }
        });

        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void setData() {
        // mContext is used below for the colour lookups and later by the help click handler.
        mContext=this;
        // The "details" extra must be present, because every field is read from it without a null
        // check.
        CouponHistoryData couponHistoryData= (CouponHistoryData) getIntent().getSerializableExtra("details");
        // Prefixing with "" turns numbers into text; a null value would be shown as "null".
        txtOrderID.setText(""+couponHistoryData.getCchId());
        txtTransactionID.setText(""+couponHistoryData.getCouponId());
        txtDate.setText(""+couponHistoryData.getExpiryDate());

        if(couponHistoryData.getRedeemTime()!=null){
            // Takes HH:mm at indexes 11 to 15, so updatedAt needs at least 16 characters.
            txtTime.setText(""+couponHistoryData.getUpdatedAt().substring(11,16));
        }else{
            txtTime.setText(""+couponHistoryData.getUpdatedAt().substring(11,16));
        }


        txtCondition.setText(""+couponHistoryData.getCouponName());

  // For example, type "credit" with redeemed 0 and credits 50 shows "+50" in colorRedeemed. A
  // redeemed credit, or any other type, shows "-50" in colorExpired. getType must not return null.
  if(couponHistoryData.getType().equals("credit") && couponHistoryData.getRedeemed()==0){
            txtCredit.setTextColor(ContextCompat.getColor(mContext,R.color.colorRedeemed));
            txtCredit.setText("+"+couponHistoryData.getCredits());
        }else{
            txtCredit.setTextColor(ContextCompat.getColor(mContext,R.color.colorExpired));
            txtCredit.setText("-"+couponHistoryData.getCredits());
        }

    }

    private void generateID() {
        txtOrderID = findViewById(R.id.txtorderid_new);
        txtTransactionID = findViewById(R.id.txttransactionid_new);
        txtDate = findViewById(R.id.txtdate_new);
        txtTime = findViewById(R.id.txttime_new);
        txtCondition = findViewById(R.id.txtcondition_new);
        txtCredit = findViewById(R.id.txtcredits_new);
        txtHelp = findViewById(R.id.txthelp);
        imgBack = findViewById(R.id.imgBack);

    }
}
