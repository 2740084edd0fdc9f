/*
 * Robolectric tests that walk the app's screens end to end. The list screen, when it has no
 * tokens, sends the user to the start screen, which leads to activation; two codes entered through
 * the TestTokens helpers must leave two stored tokens, shown as rows with the new one selected.
 * Bad codes must leave their status message, keep the activation screen open and store nothing.
 * The about screen's single link must open as a view intent outside the app. storedTokens and
 * rowText read results from shared preferences and from laid-out list rows.
 */
package com.raldaro.token.android.ui;

import static com.raldaro.token.TestTokens.RFC_CODES;
import static com.raldaro.token.TestTokens.activate;
import static com.raldaro.token.TestTokens.code;
import static com.raldaro.token.TestTokens.oathData;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.ListView;
import android.widget.TextView;

import com.raldaro.token.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import links.ExternalLinkSpan;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Reads the token count the app keeps in "token_prefs"; a missing key gives 0, so an empty
     * store and one never written look the same here.
     */
    private int storedTokens() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("token_prefs", Context.MODE_PRIVATE).getInt("encryptedBlob-count", 0);
    }

    private String rowText(TokenSelectionActivity list, int index, int id) {
        // getChildAt sees only rows already laid out, so the list must have been idled and the
        // index must be a visible row.
        return ((TextView) ((ListView) list.findViewById(android.R.id.list)).getChildAt(index).findViewById(id)).getText().toString();
    }

    @Test
    public void firstRunActivationsAddTokensThatTheListShows() {
        TokenSelectionActivity launcher = Robolectric.buildActivity(TokenSelectionActivity.class).setup().get();
        // With an empty store the list screen starts the start screen, and that intent is used to
        // build it.
        Intent startIntent = shadowOf(launcher).getNextStartedActivity();
        StartScreenActivity start = Robolectric.buildActivity(StartScreenActivity.class, startIntent).setup().get();
        start.findViewById(R.id.activateButton).performClick();
        assertEquals(ActivationActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());

        // Each activate call returns its own activation screen, and only this first one is kept
        // for the checks that follow.
        ActivationActivity activation = activate(code(oathData(0x2000, 1, null)));
        // A successful activation finishes both the start screen and the activation screen.
        assertTrue(start.isFinishing());
        assertTrue(activation.isFinishing());
        activate(code(oathData(0x2000, 2, null)));
        // The list intent is read from the first activation screen's started activities.
        Intent listIntent = shadowOf(activation).getNextStartedActivity();
        assertEquals(TokenSelectionActivity.class.getName(), listIntent.getComponent().getClassName());

        TokenSelectionActivity list = Robolectric.buildActivity(TokenSelectionActivity.class, listIntent).setup().get();
        // Idling the main looper runs work the list posted during setup, so the rows and the
        // stored count are final before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, storedTokens());
        assertEquals("Token 1", rowText(list, 0, R.id.columnText));
        assertEquals("Token 2", rowText(list, 1, R.id.columnText));
        // the new token is selected and shows its first passcode
        assertEquals(RFC_CODES[0], rowText(list, 1, R.id.passCodeText));
    }

    @Test
    public void badActivationCodesShowTheirMessageAndAddNothing() {
        byte[] unsupported = oathData(0x2000, 1, null);
        // Byte 9 is the value that the second expected message reports, after its "9:" prefix, as
        // "Unsupported platform: 5".
        unsupported[9] = 5;
        // the 0x1000 flag reads a deadline from the bytes after the type word: a date in 1976
        String[] codes = {"not a code!", code(unsupported), code(oathData(0x3000, 1, null))};
        // Each message belongs to the code at the same index: text that is not a code, the patched
        // platform byte, and the 0x3000 type word.
        String[] messages = {"This is not an activation code.", "9:Unsupported platform: 5", "13:"};
        for (int i = 0; i < codes.length; i++) {
            ActivationActivity activation = activate(codes[i]);
            assertEquals(messages[i], ((TextView) activation.findViewById(R.id.activationStatus)).getText().toString());
            // A failed activation leaves its screen open so the message stays readable.
            assertFalse(activation.isFinishing());
        }
        assertEquals(0, storedTokens());
    }

    @Test
    public void aboutLinkOpensOutsideTheApp() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        TextView text = about.findViewById(R.id.aboutText);
        // Collects every URL span across the whole text; exactly one is expected.
        URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);

        assertEquals(1, links.length);
        // ExternalLinkSpan must be a URLSpan subclass to be found by the getSpans call above.
        assertTrue(links[0] instanceof ExternalLinkSpan);
        links[0].onClick(text);
        // The intent is read from the application's shadow rather than from the about screen's.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(links[0].getURL(), opened.getDataString());
    }
}
