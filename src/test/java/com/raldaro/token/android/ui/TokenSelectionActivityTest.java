/*
 * Robolectric tests for the token list screen, covering the first start with an empty store,
 * migration of old single-token data, showing and advancing passcodes, copying, renaming, deleting
 * with its push topic, details, the overflow popup and a token bound to another device. Tokens are
 * created through the shared activate helper, and the screen's state is then checked both in its
 * rows and in the "token_prefs" preferences. openList builds the screen and idles the main looper
 * so queued loading has run. contextMenu drives the long-press menu, and its item numbers (0
 * details, 1 delete, 2 change name) are what the tests pass. Dialogs and toasts are found through
 * Robolectric's latest-dialog and latest-toast shadows.
 */
package com.raldaro.token.android.ui;

import static com.raldaro.token.TestTokens.RFC_CODES;
import static com.raldaro.token.TestTokens.activate;
import static com.raldaro.token.TestTokens.code;
import static com.raldaro.token.TestTokens.oathData;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.messaging.FirebaseMessaging;
import com.raldaro.token.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.sdk.OathToken;

@RunWith(RobolectricTestRunner.class)
public class TokenSelectionActivityTest {
    /**
     * The Robolectric application context, shared by prefs() and the TokenManager calls, so all of
     * them read the same preference file.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private SharedPreferences prefs() {
        return context.getSharedPreferences("token_prefs", Context.MODE_PRIVATE);
    }

    private TokenSelectionActivity openList() {
        // setup runs create, start and resume before the looper is idled.
        TokenSelectionActivity list = Robolectric.buildActivity(TokenSelectionActivity.class).setup().get();
        // Without this idle, rows that the screen fills in by posted work would not exist yet.
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    private View row(TokenSelectionActivity list, int index) {
        // The index counts laid-out children only, which matches list positions here because the
        // lists stay short.
        return ((ListView) list.findViewById(android.R.id.list)).getChildAt(index);
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Long-presses the row and picks the context menu item: 0 details, 1 delete, 2 change name. */
    private void contextMenu(TokenSelectionActivity list, int item, int index) {
        // performLongClick returns false when nothing handles the long press, so the assertion
        // fails fast if the menu is not wired.
        assertTrue(row(list, index).performLongClick());
        // The menu shows up as the latest alert dialog, and clickOnItem picks the item by its
        // position in that menu.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String toastText() {
        // Toasts here carry a custom view, so the text is read from its toastText view rather than
        // from the toast itself.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastText)).getText().toString();
    }

    @Test
    public void startWithoutTokensOpensStartScreenFirstAndEmptyViewLater() {
        TokenSelectionActivity first = Robolectric.buildActivity(TokenSelectionActivity.class).setup().get();
        // With no tokens and no firstRun flag set, the screen finishes at once and starts the
        // start screen.
        assertTrue(first.isFinishing());
        assertEquals(StartScreenActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());

        // commit writes synchronously, so the flag is already stored when openList builds the next
        // screen.
        prefs().edit().putBoolean("firstRun", false).commit();
        TokenSelectionActivity later = openList();
        // Once firstRun is false, an empty store shows the empty view instead of leaving the
        // screen.
        assertEquals(View.VISIBLE, later.findViewById(android.R.id.empty).getVisibility());
        later.findViewById(R.id.addTokenButton).performClick();
        assertEquals(StartScreenActivity.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startMigratesOldSingleTokenData() {
        OathToken token = new OathToken();
        token.setData(oathData(0x2000, 7, null));
        token.setSecret(TokenManager.specialChars);
        // Saving with index -1 sets up the old single-token data; after openList the keys
        // encryptedBlob and blobSerial must be gone and the token must show as "Token 1".
        TokenManager.saveBlob(token, (android.content.ContextWrapper) context, -1);

        TokenSelectionActivity list = openList();
        assertEquals("Token 1", text(row(list, 0), R.id.columnText));
        assertEquals(RFC_CODES[0], text(row(list, 0), R.id.passCodeText));
        assertFalse(prefs().contains("encryptedBlob"));
        assertFalse(prefs().contains("blobSerial"));
    }

    @Test
    public void selectedTokenShowsPasscodeAndRefreshOrSecondTapGivesTheNext() {
        // The only token sits at row 0, where it is selected and already showing its first code.
        activate(code(oathData(0x2000, 1, null)));
        TokenSelectionActivity list = openList();
        View row = row(list, 0);
        assertEquals(RFC_CODES[0], text(row, R.id.passCodeText));
        assertEquals(View.VISIBLE, row.findViewById(R.id.passCodeText).getVisibility());

        // The refresh button advances to the next code, and a tap on the selected row's name
        // advances once more, so three taps in all give RFC_CODES[0], [1] and [2].
        row.findViewById(R.id.getNextPassCodeButton).performClick();
        assertEquals(RFC_CODES[1], text(row, R.id.passCodeText));
        row.findViewById(R.id.columnText).performClick();
        assertEquals(RFC_CODES[2], text(row, R.id.passCodeText));
        // The code on screen is also kept under shownCode plus the token index.
        assertEquals(RFC_CODES[2], prefs().getString("shownCode0", null));

        // the state saved after each code carries on in the next session
        TokenManager reloaded = new TokenManager(null, list, 0);
        StringBuffer next = new StringBuffer();
        // generateResponse appends the next passcode to the buffer.
        reloaded.getToken().generateResponse(TokenManager.specialChars, next, null);
        assertEquals("338314", next.toString());
    }

    @Test
    public void copyPutsPasscodeOnClipboardWithToast() {
        activate(code(oathData(0x2000, 1, null)));
        TokenSelectionActivity list = openList();
        row(list, 0).findViewById(R.id.copyPassCodeButton).performClick();

        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The primary clip's first item holds the passcode text.
        assertEquals(RFC_CODES[0], clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Passcode copied", toastText());
    }

    @Test
    public void renameIgnoresEmptyNamesAndRefusesDuplicates() {
        activate(code(oathData(0x2000, 1, null)));
        activate(code(oathData(0x2000, 2, null)));
        TokenSelectionActivity list = openList();

        // In order: an empty name leaves "Token 2" unchanged; "token 1" differs from the existing
        // "Token 1" only in case and is refused with a toast; "Work" is accepted. Each pass
        // reopens the rename dialog on row 1.
        String[] attempts = {"", "token 1", "Work"};
        for (String name : attempts) {
            contextMenu(list, 2, 1);
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((TextView) dialog.findViewById(android.R.id.edit)).setText(name);
            // button1 is the dialog's positive button.
            dialog.findViewById(android.R.id.button1).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            if (name.isEmpty()) {
                assertEquals("Token 2", text(row(list, 1), R.id.columnText));
            } else if (name.equals("token 1")) {
                assertEquals("A token with this name already exists.", toastText());
            }
        }
        assertEquals("Work", text(row(list, 1), R.id.columnText));
        assertEquals("Token 1", text(row(list, 0), R.id.columnText));
    }

    @Test
    public void deleteAfterConfirmRemovesTheTokenAndItsTopicAndLeavesEmptyViewAfterTheLast() {
        // The third oathData argument ends up as a push topic the app subscribes to, which the
        // next assertion checks.
        activate(code(oathData(0x2000, 1, "11111111-2222-3333-4444-555555555551")));
        activate(code(oathData(0x2000, 2, "11111111-2222-3333-4444-555555555552")));
        TokenSelectionActivity list = openList();
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("11111111-2222-3333-4444-555555555551"));

        // Item 1 is delete, asked here for row 0; the question names the token.
        contextMenu(list, 1, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Delete Token 1?", ((TextView) dialog.findViewById(android.R.id.text1)).getText().toString());
        // button2 declines, so both tokens stay stored.
        dialog.findViewById(android.R.id.button2).performClick();
        assertEquals(2, prefs().getInt("encryptedBlob-count", 0));

        contextMenu(list, 1, 0);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // Idling lets the deletion and the topic unsubscribe run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(FirebaseMessaging.getInstance().getSubscribedTopics().contains("11111111-2222-3333-4444-555555555551"));
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("11111111-2222-3333-4444-555555555552"));
        // After deleting index 0, the remaining token moves from index 1 to index 0 and the key
        // for index 1 is removed, so the per-index keys stay contiguous.
        assertEquals(1, prefs().getInt("encryptedBlob-count", 0));
        assertEquals("Token 2", prefs().getString("tokenName0", null));
        assertNull(prefs().getString("tokenName1", null));
        assertEquals("Token 2", text(row(list, 0), R.id.columnText));
        // The saved selection follows the remaining token to index 0.
        assertEquals(0, list.getSavedIndex());

        contextMenu(list, 1, 0);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertEquals(View.VISIBLE, list.findViewById(android.R.id.empty).getVisibility());
        assertEquals(View.GONE, list.findViewById(android.R.id.list).getVisibility());
        // The default -1 proves the count was written as 0, not just left missing.
        assertEquals(0, prefs().getInt("encryptedBlob-count", -1));
    }

    @Test
    public void detailsShowTheSelectedTokensValues() {
        // Serial 42 must show padded to ten digits, as "0000000042".
        activate(code(oathData(0x2000, 42, null)));
        TokenSelectionActivity list = openList();
        // Item 0 is details; the details screen is then built from the intent the list started.
        contextMenu(list, 0, 0);

        TokenDetailsActivity details = Robolectric.buildActivity(TokenDetailsActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        assertEquals("Name: Token 1", text(details.getWindow().getDecorView(), R.id.detailsName));
        assertEquals("Serial: 0000000042", text(details.getWindow().getDecorView(), R.id.detailsSerial));
        assertEquals("Type: OATH Compliant SHA1", text(details.getWindow().getDecorView(), R.id.detailsType));
        assertEquals("Digits: 6", text(details.getWindow().getDecorView(), R.id.detailsDigits));
    }

    @Test
    public void overflowPopupListsConnectAndAboutThatOpenTheirScreens() {
        activate(code(oathData(0x2000, 1, null)));
        TokenSelectionActivity list = openList();
        String[] screens = {StartScreenActivity.class.getName(), AboutActivity.class.getName()};
        // Item 0 opens the popup with the options button and item 1 with the hardware menu key, so
        // both ways are covered; either way the popup has two entries and picking one closes it
        // and starts that entry's screen.
        for (int item = 0; item < 2; item++) {
            if (item == 0) {
                list.findViewById(R.id.options_menu).performClick();
            } else {
                list.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
            }
            // The popup is taken from the application shadow's latest popup window.
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            ListView items = popup.getContentView().findViewById(R.id.popup_list);
            assertEquals(2, items.getAdapter().getCount());
            // performItemClick needs the row view, which the adapter builds here with no view to
            // recycle.
            items.performItemClick(items.getAdapter().getView(item, null, items), item, item);
            assertFalse(popup.isShowing());
            assertEquals(screens[item], shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void tokenFromAnotherDeviceShowsLockedDialogAndNoCode() {
        activate(code(oathData(0x2000, 1, null)));
        // A different deviceId for index 0 marks the token as belonging to another device, so
        // opening the list shows the "Token locked" dialog and leaves the passcode empty.
        prefs().edit().putString("deviceId0", "another-device").commit();
        TokenSelectionActivity list = openList();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Token locked", ((TextView) dialog.findViewById(android.R.id.title)).getText().toString());
        assertEquals("", text(row(list, 0), R.id.passCodeText));
    }
}
