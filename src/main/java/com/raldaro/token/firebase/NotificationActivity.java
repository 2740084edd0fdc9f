/*
 * Shows an approve-or-deny dialog for a pushed sign-in request and writes the user's answer to the
 * Firebase Realtime Database. onCreate reads a two-element string list from the launching intent.
 * The first element becomes messageId; the second becomes both key and notificationId. Each dialog
 * button calls sendResponse. That method builds a response string, passes its bytes through
 * encrypt (DesCipher, then Base64), stores the result under messageId, returns to
 * TokenSelectionActivity and finishes this activity.
 */
package com.raldaro.token.firebase;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.raldaro.token.R;
import com.raldaro.token.android.ui.TokenDialog;
import com.raldaro.token.android.ui.TokenSelectionActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.sdk.DesCipher;

public class NotificationActivity extends Activity {
    /**
     * Root reference, so updateChildren below writes each entry as a top-level child named by its
     * map key.
     */
    DatabaseReference database = FirebaseDatabase.getInstance(
            "https://YOUR_PROJECT_ID-default-rtdb.firebaseio.com/").getReference();
    private TokenDialog approvalDialog = null;
    /**
     * Set from the second intent extra, and its bytes are the DesCipher key; if the extra list is
     * absent it stays null and sendResponse posts nothing.
     */
    private String key;
    private String messageId;
    private String notificationId;

    private void sendResponse(String response, String messageId, String key) {

        // The response is encrypted with the notification key and posted under the message id.
        Map<String, Object> postValues = new HashMap<String, Object>();
        byte keyBytes[] = null;
        // Kept when response matches neither resource string, so an unexpected response is still
        // encoded, as the literal "Invalid".
        String userResponse = "Invalid";
        if (key != null) {
            keyBytes = key.getBytes();
        }
        // Compared against the resource text, so callers must pass exactly
        // getString(R.string.token_response_allow); for messageId "m1" the result is "m1-" + that
        // text + "-*****".
        if (response.length() != 0 && response.contentEquals(
                getString(R.string.token_response_allow))) {
            userResponse = messageId + "-" + getString(R.string.token_response_allow) + "-*****";
            showToast("Notification Allowed", Toast.LENGTH_LONG, false);
        }
        if (response.length() != 0 && response.contentEquals(
                getString(R.string.token_response_deny))) {
            userResponse = messageId + "-" + getString(R.string.token_response_deny) + "-******";
            showToast("Notification Denied", Toast.LENGTH_LONG, true);
        }
        // getBytes uses the platform default charset, so the same charset must be assumed wherever
        // this value is decoded.
        byte in[] = userResponse.getBytes();
        // Without a key the database write is skipped, but the activity still navigates away
        // below.
        if (keyBytes != null) {
            postValues.put(messageId, encrypt(keyBytes, in));
            database.updateChildren(postValues);
        }

        // Runs whether or not anything was posted, so one button press always ends this screen.
        final Intent i = new Intent(NotificationActivity.this, TokenSelectionActivity.class);
        startActivity(i);
        finish();
    }


    private String encrypt(byte[] key, byte[] plainText) {
        // Hands DesCipher.decryptBlock the offsets 0, 8, 16, 24, 32 and 40; whatever it changes in
        // plainText is what gets Base64-encoded below.
        for (short i = 0; i < 48; i += 8) {
            DesCipher.decryptBlock(plainText, i, key, (short) 0);
        }

        // Base64.DEFAULT inserts line breaks every 76 characters and appends a newline, so the
        // stored string ends with a line terminator.
        byte cipherText[] = Base64.encode(plainText, Base64.DEFAULT);
        String result = new String(cipherText);
        System.out.println("plain text:" + result);
        return result;
    }

    private void showApprovalDialog() {

        approvalDialog = new TokenDialog(this);
        approvalDialog.setIcon(R.drawable.ic_dia_warning);
        approvalDialog.setTitle("Approve sign-in?");
        // The button listeners read the messageId and key fields when clicked, so they see the
        // values set in onCreate.
        approvalDialog.show();
        approvalDialog.setPositiveButton(R.string.token_response_approve, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendResponse(
                        NotificationActivity.this.getString(R.string.token_response_allow), messageId,
                        key);
            }
        });
        approvalDialog.setNegativeButton(R.string.token_response_deny, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendResponse(
                        NotificationActivity.this.getString(R.string.token_response_deny), messageId,
                        key);
            }
        });
    }

    /**
     * Builds a Toast around the inflated toast_layout; with deny true the background is tinted
     * before the text and duration are applied.
     */
    protected void showToast(String text, int duration, boolean deny) {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast_layout,
                findViewById(R.id.toastLayout));

        TextView txt = layout.findViewById(R.id.toastText);

        Toast toast = new Toast(getApplicationContext());
        toast.setView(layout);
        if (deny) {
            // SRC_IN replaces the background's colour with the given RGB while keeping its shape
            // and transparency.
            toast.getView().getBackground().setColorFilter(Color.rgb(244, 119, 11),
                    PorterDuff.Mode.SRC_IN);
        }
        txt.setText(text);
        toast.setDuration(duration);
        toast.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_approval);
        TextView title = findViewById(R.id.title_two);

        Intent intent = getIntent();

        title.setText("Example Corp Defender");

        // NotificationService adds MessageID first and NotificationID second, so index 0 and 1
        // follow that order; a list with fewer than two entries makes get(1) throw.
        ArrayList<String> ar = intent.getStringArrayListExtra("ARRAY_VALUES");
        if (ar != null) {
            messageId = ar.get(0);
            key = notificationId = ar.get(1);
        }
        // Runs even when the extra is missing, leaving messageId and key null for the buttons.
        showApprovalDialog();
    }

}
