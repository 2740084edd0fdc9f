/*
 * Robolectric tests for push sign-in requests. A data message with MessageID and NotificationID,
 * handed straight to NotificationService, must post a notification on the "Defender Personal"
 * channel whose content intent opens NotificationActivity with both ids. Allowing or denying there
 * must store an answer under the message id in the Realtime Database, show a toast and start the
 * token list. receive() is shared by both tests and returns the intent saved in the notification.
 */
package com.raldaro.token.firebase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.RemoteMessage;
import com.raldaro.token.R;
import com.raldaro.token.android.ui.TokenSelectionActivity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    /**
     * The first eight bytes of this id are the DES key the answers are checked with.
     */
    private static final String NOTIFICATION_ID = "0f8fad5b-d9cb-469f-a165-70867728950e";

    /** Posts a sign-in request and returns the intent of the notification it shows. */
    private Intent receive(String messageId) throws Exception {
        Map<String, String> data = new HashMap<>();
        data.put("MessageID", messageId);
        data.put("NotificationID", NOTIFICATION_ID);
        // setupService creates the service so that onMessageReceived can be called directly with
        // the built message.
        Robolectric.setupService(NotificationService.class).onMessageReceived(new RemoteMessage(data));

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the first notification is read, so each call expects a fresh notification manager.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Defender Personal", notification.getChannelId());
        // The pending intent's saved intent shows what a tap on the notification would start.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void messageShowsANotificationThatOpensTheApproval() throws Exception {
        Intent intent = receive("6a1e3c55-1f0e-4b8e-9d3a-000000000001");
        assertEquals(NotificationActivity.class.getName(), intent.getComponent().getClassName());
        // Both ids travel as the "ARRAY_VALUES" string list, message id first.
        assertEquals(Arrays.asList("6a1e3c55-1f0e-4b8e-9d3a-000000000001", NOTIFICATION_ID), intent.getStringArrayListExtra("ARRAY_VALUES"));
    }

    /** Message ids are 36-character UUIDs, which makes each answer 48 bytes, six DES blocks. */
    @Test
    public void approveAndDenyPostTheAnswerEncryptedWithTheNotificationId() throws Exception {
        String[][] answers = {{"6a1e3c55-1f0e-4b8e-9d3a-000000000002", "Allow", "*****", "Notification Allowed"}, {"6a1e3c55-1f0e-4b8e-9d3a-000000000003", "Deny", "******", "Notification Denied"}};
        for (String[] answer : answers) {
            NotificationActivity approval = Robolectric.buildActivity(NotificationActivity.class, receive(answer[0])).setup().get();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // button1 is the positive button (Allow) and button2 the negative one (Deny).
            dialog.findViewById(answer[1].equals("Allow") ? android.R.id.button1 : android.R.id.button2).performClick();

            // The answer posted for this request is looked up under its message id.
            String posted = (String) FirebaseDatabase.getInstance("https://YOUR_PROJECT_ID-default-rtdb.firebaseio.com/")
                    .getReference().getChildren().get(answer[0]);
            // NoPadding needs whole 8-byte blocks: 36 + 1 + 5 + 1 + 5 = 48 for Allow, and 36 + 1 +
            // 4 + 1 + 6 = 48 for Deny, so the star runs make both answers the same length.
            Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
            des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(NOTIFICATION_ID.getBytes(), 0, 8, "DES"));
            // Base64-decoding the posted value and running it through DES in encrypt mode must
            // give messageId-answer-stars.
            assertEquals(answer[0] + "-" + answer[1] + "-" + answer[2], new String(des.doFinal(Base64.decode(posted, Base64.DEFAULT))));

            TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.toastText);
            assertEquals(answer[3], toast.getText().toString());
            assertEquals(TokenSelectionActivity.class.getName(), shadowOf(approval).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
