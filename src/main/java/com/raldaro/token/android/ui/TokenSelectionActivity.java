/*
 * Lists the token names kept in indexed preference entries, expands one row at a time to show its
 * code, and offers rename, delete, details and an overflow menu. The saved index, read and written
 * through getSavedIndex and setSavedIndex, links the parts. refreshTokenList loads the names into
 * the adapter, and a layout listener selects the saved row once the rows exist. selectToken
 * collapses the previous row, expands the new one and creates a TokenManager that writes codes
 * into that row's passcode view. The rename dialog, the delete dialog and the overflow popup are
 * kept in fields, so onSaveInstanceState records which are open and restorePopupWindows reopens
 * them when focus returns.
 */
package com.raldaro.token.android.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.firebase.messaging.FirebaseMessaging;
import com.raldaro.token.android.R;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.sdk.TokenCodec;
import support.SdkListener;
import support.TokenListAdapter;

public class TokenSelectionActivity extends BaseActivity {
  /**
   * Static, so every instance shares it. refreshTokenList clears it, and the layout listener sets
   * it after a successful selection and then removes itself.
   */
  private static boolean selectionDone;
  /**
   * Null until a row is selected and again after the selected token is deleted; selectToken only
   * takes its regenerate path while this is non-null.
   */
  private TokenManager tokenManager;
  private TokenListAdapter tokenAdapter;
  /**
   * Each dialog field is non-null only while its dialog is open; onSaveInstanceState reads the
   * dialog's index from it.
   */
  private TokenDialog renameDialog = null;
  private TokenDialog deleteDialog = null;
  private ToggleButton overflowToggle;
  private PopupWindow overflowPopup;
  /**
   * Index of a dialog to reopen, restored from saved state, where -1 means none;
   * restorePopupWindows sets it back to -1 after one attempt.
   */
  private int renamingIndex = -1;
  private int deletingIndex = -1;
  private boolean overflowMenuOpened = false;
  /**
   * A half turn about the view's centre, played on the refresh button when the already selected
   * row gets a new code.
   */
  private RotateAnimation rotateAnimation = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
  /**
   * Forces code generation on the first selection, even when the row already shows text.
   */
  private boolean firstSelection = true;

  private void openStartScreen() {
    final Intent intent = new Intent(this, StartScreenActivity.class);
    // Request code 3; onActivityResult reloads the list when this returns with data.
    startActivityForResult(intent, 3);
  }

  private void showDeleteDialog(final int index) {
    final PreferenceStore prefs = new PreferenceStore(this, R.string.preferences);
    deleteDialog = new TokenDialog(this);
    deleteDialog.setIndex(index);
    deleteDialog.setIcon(R.drawable.ic_dialog_alert);
    deleteDialog.setTitle(R.string.remove_token);
    // The message format is filled with the token's current name, or with an empty string when no
    // name is stored.
    final String message = String.format(prefs.resourceKey(R.string.delete_token_message), prefs.getIndexedString(R.string.serialString, index, ""));
    deleteDialog.setMessage(message);
    deleteDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        deleteDialog = null;
      }
    });
    deleteDialog.show();
    // The buttons are wired after show. Each click handler clears the field, and the dismissal
    // that follows runs the dismiss listener as well.
    deleteDialog.setPositiveButton(R.string.delete_button, new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        deleteDialog = null;
        deleteToken(index);
      }
    });
    deleteDialog.setNegativeButton(R.string.cancel_button, new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        deleteDialog = null;
      }
    });
  }

  private void deleteToken(final int index) {
    final PreferenceStore prefs = new PreferenceStore(this, R.string.preferences);
    final SharedPreferences preferences = prefs.getPrefs();
    final SharedPreferences.Editor editor = preferences.edit();

    //unsubscribe from topic at FCM before delete
    final String topic = prefs.getIndexedStringFrom(preferences, R.string.pin, index, null);
    System.out.println("delete topic: " + topic);
    unsubscribeTopic(topic);

    // All keys indexed for this token are removed through one editor and written together by the
    // single commit below.
    prefs.removeIndexed(preferences, editor, R.string.blob, index);
    prefs.removeIndexed(preferences, editor, R.string.preferenceEnabled, index);
    prefs.removeIndexed(preferences, editor, R.string.seed, index);
    prefs.removeIndexed(preferences, editor, R.string.serialString, index);
    prefs.removeIndexed(preferences, editor, R.string.deviceName, index);
    prefs.removeIndexed(preferences, editor, R.string.serial, index);
    prefs.removeIndexed(preferences, editor, R.string.pin, index);
    editor.commit();

    // Deleting the selected token: if it was the last entry (e.g. 3 tokens, index 2 deleted, count
    // now 2), the selection is cleared to -1. Otherwise the same position stays selected. The
    // token manager is dropped so selectToken builds a new one instead of taking its refresh path.
    if (getSavedIndex() == index) {
      if (getBlobEntryCount() == index) {
        setSavedIndex(-1);
        tokenManager = null;
      } else {
        setSavedIndex(index);
        tokenManager = null;
      }
    }
    if (getBlobEntryCount() == 0) {
      // Once no entries remain, RESULT_FIRST_USER becomes this activity's result.
      setResult(RESULT_FIRST_USER);
    }
    // Reloading the list resets selectionDone, so the layout listener selects the saved index
    // again, or row 0 if that index is out of range.
    refreshTokenList();
  }

  private boolean isOverflowShowing() {
    return overflowPopup != null && overflowPopup.isShowing();
  }

  /**
   * Walks a menu XML resource and builds, in document order, one map per item element for
   * SimpleAdapter. Compiled attribute references come back as '@' followed by a decimal resource
   * id, so substring(1) strips the marker before parsing the title and icon ids.
   */
  private List loadOverflowItems(int items) throws IOException, XmlPullParserException {
    List itemsArray = new ArrayList();

    XmlResourceParser parser = getResources().getXml(items);
    int eventType = parser.getEventType();
    while (eventType != XmlPullParser.END_DOCUMENT) {
      if (eventType == XmlPullParser.START_TAG && parser.getName().equals("item")) {
        HashMap<String, Object> item = new HashMap<String, Object>();
        String title = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "title");
        int id = Integer.parseInt(title.substring(1));
        item.put("title", getString(id));
        // The id is kept as its '@'-prefixed string; the popup click handler strips the marker and
        // parses it into a menu id.
        item.put("id", parser.getAttributeValue("http://schemas.android.com/apk/res/android", "id"));
        String icon = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "icon");
        item.put("icon", Integer.parseInt(icon.substring(1)));
        itemsArray.add(item);
      }
      eventType = parser.next();
    }
    parser.close();

    return itemsArray;
  }

  private void refreshTokenList() {
    selectionDone = false;
    final PreferenceStore prefs = new PreferenceStore(this, R.string.preferences);
    final ListView listView = findViewById(android.R.id.list);
    final LinearLayout emptyListLayout = findViewById(android.R.id.empty);
    listView.setAdapter(tokenAdapter);
    listView.setTextFilterEnabled(true);
    listView.setOnCreateContextMenuListener(this);
    
    final String[] entries = prefs.getEntriesById(R.string.serialString);
    tokenAdapter.setEntries(entries);
    // The list is shown first, then updateEmptyState switches to the empty layout when there are
    // no entries.
    listView.setVisibility(View.VISIBLE);
    emptyListLayout.setVisibility(View.GONE);
    updateEmptyState(entries.length == 0);

    // Selection waits for layout because selectToken needs row views to exist. The listener runs
    // on every layout pass until a selection succeeds.
    listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        try {
          if (listView.getCount() > 0 && !selectionDone) {
            int index = getSavedIndex();

            // A saved index out of range, such as -1, or 4 with three rows, falls back to row 0
            // and is saved as 0.
            if (index < 0 || index > listView.getCount() - 1) {
              setSavedIndex(0);
              index = 0;
            }

            if (selectToken(index)) {
              selectionDone = true;
            }
          }
          adjustPopupPosition();
          if (selectionDone) {
            listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
          }
        } catch (Exception e) {
          Log.e("onGlobalLayout", e.getMessage());
        }
      }
    });
  }

  /**
   * Returns true only for the connect and about items; any other id returns false, so the caller
   * treats it as unhandled.
   */
  private boolean handleMenuAction(int id) {
    switch (id) {
      case R.id.connect:
        openStartScreen();
        break;
      case R.id.about:
        openAboutScreen();
        break;
      default:
        return false;
    }
    return true;
  }

  private void adjustPopupPosition() {
    if (renameDialog == null) {
      return;
    }

    Rect frame = new Rect();
    getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
  }

  private void showRenameDialog(final int index) {
    final PreferenceStore store = new PreferenceStore(this, R.string.preferences);

    String prev = store.getIndexedString(R.string.serialString, index, "");
    renameDialog = new TokenDialog(this);
    renameDialog.setIndex(index);
    renameDialog.setTitle(R.string.change_name_title);
    // The editor starts with the current name; its hint comes from a string resource.
    renameDialog.setInputText(prev, getString(R.string.new_token_entry_hint));
    renameDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        renameDialog = null;
      }
    });
    renameDialog.setPositiveButton(R.string.rename_button, new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        final String token = renameDialog.getInputText().toString();
        // Empty input closes the dialog without saving anything.
        if (token != null && token.length() > 0) {
          final SharedPreferences preferences = store.getPrefs();

          // When isNameAvailable refuses the name, a toast is shown and nothing is written; the
          // dialog still dismisses after this handler.
          if (!store.isNameAvailable(token, R.string.serialString)) {
            showToastResource(R.string.duplicate_name_message, Toast.LENGTH_SHORT);
          } else {
            final SharedPreferences.Editor editor = preferences.edit();
            // Writes the new name at this token's index, commits, and reloads the list so the row
            // shows it.
            store.appendStringById(preferences, editor, R.string.serialString, token, index);
            editor.commit();
            refreshTokenList();
          }
        }
        renameDialog = null;
      }
    });
    renameDialog.setNegativeButton(R.string.cancel_button, new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        renameDialog = null;
      }
    });
    // Unlike the delete dialog, this one is shown only after its buttons are set.
    renameDialog.show();
  }

  private void restorePopupWindows() {
    try {
      Log.d("restorePopupWindows: renamingIndex", String.valueOf(renamingIndex));
      Log.d("restorePopupWindows: isOverflowMenuOpened", String.valueOf(overflowMenuOpened));
      Log.d("restorePopupWindows: deletingIndex", String.valueOf(deletingIndex));

      // Each pending flag or index is reset in finally, so a reopen that throws is not tried again
      // on the next focus gain.
      if (overflowMenuOpened) {
        try {
          showOverflowMenu();
        } finally {
          overflowMenuOpened = false;
        }
      }
      if (renamingIndex != -1) {
        try {
          showRenameDialog(renamingIndex);
        } catch (Exception e) {
          Log.e("Overflow menu", e.getMessage());
        } finally {
          renamingIndex = -1;
        }
      }
      if (deletingIndex != -1) {
          try {
            showDeleteDialog(deletingIndex);
          } finally {
            deletingIndex = -1;
          }
        }
    } catch (Exception e) {
      Log.e("restorePopupWindows", e.getMessage());
    }
  }

  private void updateEmptyState(boolean empty) {
    final ListView filled = findViewById(android.R.id.list);
    final LinearLayout empty_view = findViewById(android.R.id.empty);
    // Exactly one of the list and the empty layout is visible after this call.
    filled.setVisibility(empty ? View.GONE : View.VISIBLE);
    empty_view.setVisibility(empty ? View.VISIBLE : View.GONE);
    setNavigationVisible(false);
  }

  private void showOverflowMenu() {
    try {
      // The toggle is checked before the popup opens; the popup's dismiss listener unchecks it.
      overflowToggle.setChecked(true);
      onShowPopupMenu(overflowToggle);

    } catch (Exception e) {
      Log.e("Overflow menu", e.getMessage());
    }
  }

  private void unsubscribeTopic(String topic) {
    FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
  }

  @Override
  protected void afterSetContent() {
    super.afterSetContent();
    // Shows the options toggle that onCreate looks up as overflowToggle.
    findViewById(R.id.options_menu).setVisibility(View.VISIBLE);
  }

  public void activateTokenClicked(View v) {
    TextView column = v.findViewById(R.id.columnText);
    // The tag on the row's name view is cast to Integer and used as the token index.
    selectToken((Integer) column.getTag());
  }

  public void addNewToken(View v) {
    openStartScreen();
  }

  /**
   * Handles three cases. Tapping the already expanded row with a live token manager spins the refresh
   * button and generates the next code. Otherwise the previous row collapses, this row expands and
   * gets a new TokenManager. Returns false only when the row view does not exist. getChildAt
   * counts visible children, so index matches the token position only while the first row is on
   * screen.
   */
  public boolean selectToken(int index) {
    int prev_index = getSavedIndex();
    boolean indexChanged = index != prev_index;
    final ListView list = findViewById(android.R.id.list);
    View row = list.getChildAt(index);

    if (row == null) {
      return false;
    }

    TextView passCodeTV = row.findViewById(R.id.passCodeText);
    // GONE means the row is collapsed, so tapping it counts as a fresh selection even at the same
    // index.
    boolean passCodeJustHidden = passCodeTV.getVisibility() == View.GONE;

    if (!indexChanged && !passCodeJustHidden && tokenManager != null) {
      // The index is unchanged on this path, so this is the tapped row.
      View prevButton = list.getChildAt(prev_index);
      final ImageButton prevPassCodeButton = prevButton.findViewById(R.id.getNextPassCodeButton);
      final int duration = 200;
      prevPassCodeButton.setImageResource(R.drawable.refresh_unpressed);
      rotateAnimation.setDuration(duration);
      rotateAnimation.setRepeatCount(0);
      rotateAnimation.setAnimationListener(new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
          prevPassCodeButton.setImageResource(R.drawable.refresh_selector);
        }
      });

      // Spins the refresh button for 200 ms while the next code is generated; when the spin ends
      // the listener puts back the selector image.
      prevPassCodeButton.startAnimation(rotateAnimation);
      tokenManager.generateCode();
      return true;
    }

    // The previous row collapses only when an index was saved and its view is on screen; its name
    // turns white again.
    if (prev_index != -1 && (indexChanged || passCodeJustHidden)) {
      View prevButton = list.getChildAt(prev_index);
      if (prevButton != null) {
        TextView prevNameTV = prevButton.findViewById(R.id.columnText);
        TextView prevpassCodeTV = prevButton.findViewById(R.id.passCodeText);
        ImageButton prevPassCodeButton = prevButton.findViewById(R.id.copyPassCodeButton);
        ImageButton prevNextTokenButton = prevButton.findViewById(R.id.getNextPassCodeButton);
        View prevEmptyCol = prevButton.findViewById(R.id.emptyColumn);

        animateHeight(prevPassCodeButton, false);
        animateHeight(prevNextTokenButton, false);
        animateHeight(prevpassCodeTV, false);
        prevEmptyCol.setVisibility(View.VISIBLE);
        prevNameTV.setTextColor(getResources().getColor(R.color.white));        
      }
    }
    setSavedIndex(index);
    TextView newNameTV = row.findViewById(R.id.columnText);
    ImageButton passCodeButton = row.findViewById(R.id.copyPassCodeButton);
    ImageButton nextTokenButton = row.findViewById(R.id.getNextPassCodeButton);
    View emptyCol = row.findViewById(R.id.emptyColumn);

    newNameTV.setTextColor(getResources().getColor(R.color.darker_gray));
    // Each fresh selection replaces the manager with a new one bound to this row's passcode view.
    tokenManager = new TokenManager(passCodeTV, this, getSavedIndex());

    // A code is generated when the view is blank, on the first selection, or when the row changes;
    // re-expanding the same row keeps the code it shows.
    if (passCodeTV.getText() == null || passCodeTV.getText().length() == 0 || firstSelection || indexChanged) {
      firstSelection = false;
      tokenManager.generateCode();
    }

    emptyCol.setVisibility(View.GONE);
    animateHeight(passCodeButton, true);
    animateHeight(nextTokenButton, true);
    animateHeight(passCodeTV, true);

    return true;
  }

  /**
   * Grows the view from 0 to its natural height, or shrinks it from that height to 0, over 200 ms.
   * At the end a collapsed view becomes GONE and an expanded one gets FILL_PARENT height.
   */
  public void animateHeight(final View view, final boolean expand) {
	  try
	    {
	        // measure the view's natural height through its protected onMeasure
	        Method m;

	        // onMeasure is protected, so it is called by reflection. getDeclaredMethod only finds
	        // methods declared on the exact class, so for ImageButton the lookup goes to its
	        // superclass. If reflection fails, the stack trace is printed and the last measured
	        // height is used.
	        if (view instanceof ImageButton)
	            m = view.getClass().getSuperclass().getDeclaredMethod("onMeasure", int.class, int.class);
	        else
	            m = view.getClass().getDeclaredMethod("onMeasure", int.class, int.class);

	        m.setAccessible(true);
	        m.invoke(
	            view,
	            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
	            View.MeasureSpec.makeMeasureSpec(
	                ((View) view.getParent()).getMeasuredWidth(), View.MeasureSpec.UNSPECIFIED)
	        );
	    }
	    catch (Exception e)
	    {
	        e.printStackTrace();
	    }
    // With a measured height of 60, an expand at interpolated time 0.5 sets height 30, and a
    // collapse at 0.25 sets height 45.
    final int measuredHeight = view.getMeasuredHeight();
    if (expand) {
      view.getLayoutParams().height = 0;
    } else {
      view.getLayoutParams().height = measuredHeight;
    }

    // The view is made visible first, so a collapsed view can grow; a shrinking view stays visible
    // until the last frame.
    view.setVisibility(View.VISIBLE);

    Animation a = new Animation() {
      @Override
      protected void applyTransformation(float interpolatedTime, Transformation t) {
        int newHeight = (int) (expand ? measuredHeight * interpolatedTime
            : measuredHeight * (1 - interpolatedTime));
        view.getLayoutParams().height = newHeight;
        view.requestLayout();
        if (interpolatedTime == 1) {
          if (!expand) {
            view.setVisibility(View.GONE);
          } else {
            view.getLayoutParams().height = ViewGroup.LayoutParams.FILL_PARENT;
            view.setLayoutParams(view.getLayoutParams());
            view.requestLayout();
          }
        }
      }

      @Override
      public boolean willChangeBounds() {
        // Reports that the animation changes layout bounds.
        return true;
      }
    };
    a.setDuration(200);
    view.startAnimation(a);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    if (requestCode == 2) {
      // Sets the flag that onResume checks.
      navigatingToAbout = true;
    } 
    // Requests 3 and 1 reload the list only when the result carries an Intent; a null result
    // leaves the list unchanged.
    if (requestCode == 3
        || requestCode == 1) {
      if (data != null) {
        refreshTokenList();
      }
    }
  }

  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    // The adapter position of the long-pressed row is used as the token index.
    final int index = info.position;

    switch (item.getItemId()) {
      case R.id.contextMenuDetails:
        openTokenDetails(index);
        return true;
      case R.id.contextMenuDelete:
        showDeleteDialog(index);
        return true;
      case R.id.contextMenuChangeName:
        showRenameDialog(index);
        return true;
      default:
        return super.onContextItemSelected(item);
    }
  }

  public void onCopyPassCodeClicked(View v) {
    try {
      // The button sits two levels below the row view, so the grandparent is the row, and the text
      // copied is whatever its passcode view shows.
      final View tokenItemView = (View) v.getParent().getParent();
      final TextView passCodeTV = tokenItemView.findViewById(R.id.passCodeText);
      Log.d("Passcode copied", "passcode copied to clipboard");
      final ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
      final ClipData clip = ClipData.newPlainText("token response", passCodeTV.getText());
      clipboard.setPrimaryClip(clip);
      showToastResource(R.string.copied_passcode, Toast.LENGTH_SHORT);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The layout is chosen before super.onCreate runs.
    setupLayout(R.layout.token_list);
    super.onCreate(savedInstanceState);
    setTitle(R.string.options_menu_text);

    overflowToggle = findViewById(R.id.options_menu);

    TokenCodec.setLogger(new SdkListener());
    tokenAdapter = new TokenListAdapter(this);
    int entries = getBlobEntryCount();
    // A seeded store with no blob entries still counts as one token, so the start screen is not
    // forced.
    if (entries == 0 && TokenManager.isSeeded(new PreferenceStore(this, R.string.preferences), this)) {
      entries = 1;
    }
    if (entries == 0) {
      // With no tokens and the preference flag set, the start screen replaces this activity;
      // otherwise the empty layout is shown.
      if (isPreferenceEnabled() && entries == 0) {
        final Intent intent = new Intent(this, StartScreenActivity.class);
        startActivity(intent);
        finish();
      } else {
        updateEmptyState(true);
      }
    } else {
      if (isPreferenceEnabled()) {
        // The flag is cleared once any token exists.
        setPreferenceEnabled(false);
      }
      refreshTokenList();
      // Before the first layout the list has no child views, so this call returns false and the
      // layout listener makes the selection.
      selectToken(getSavedIndex());
    }
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    // A row with a negative adapter id gets no context menu.
    if (info.id < 0) {
      return;
    }

    super.onCreateContextMenu(menu, v, menuInfo);

    final int viewId = v.getId();
    if (viewId == android.R.id.list) {
      MenuInflater inflater = getMenuInflater();

      // Menu items are inflated only while at least one blob entry exists.
      if (getBlobEntryCount() > 0) {
        inflater.inflate(R.menu.context_menu, menu);
      }
    }
  }

  @Override
  protected void onDestroy() {
    // Closes any open popup or dialog before the activity is torn down.
    if (isOverflowShowing()) {
      overflowPopup.dismiss();
      overflowPopup = null;
    }

    if (renameDialog != null) {
      renameDialog.dismiss();
      renameDialog = null;
    }

    if (deleteDialog != null) {
      deleteDialog.dismiss();
      deleteDialog = null;
    }

    super.onDestroy();
  }

  public void onGetNextPassCodeClicked(View v) {
    // When the saved row is expanded and a manager exists, selectToken takes its regenerate path.
    selectToken(getSavedIndex());
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // The hardware menu key toggles the popup, and the event is still passed to the superclass.
    if (keyCode == KeyEvent.KEYCODE_MENU) {
      try {
        if (isOverflowShowing()) {
          overflowPopup.dismiss();
          overflowPopup = null;
        } else {
          showOverflowMenu();
        }
      } catch (Exception e) {
        Log.e("Unable to show a popup menu.", e.getMessage());
      }
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    return handleMenuAction(item.getItemId());
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    if (savedInstanceState != null) {
      renamingIndex = savedInstanceState.getInt("renamingIndex");
      overflowMenuOpened = savedInstanceState.getBoolean("isOverflowMenuOpened");
      deletingIndex = savedInstanceState.getInt("deletingIndex");
    } else {
      renamingIndex = -1;
      deletingIndex = -1;
      overflowMenuOpened = false;
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Only the first resume after returning from request 2 skips reselection. A token already
    // selected keeps the code it shows.
    if (navigatingToAbout) {
      navigatingToAbout = false;
    } else if (tokenManager == null) {
      selectToken(getSavedIndex());
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // A dialog's stored index records which token it was opened for; -1 means that dialog is
    // closed.
    int renamingIndex = renameDialog != null ? renameDialog.getIndex() : -1;
    // Any non-null popup counts as open; its dismiss listener clears the field.
    boolean isOverflowMenuOpened = overflowPopup != null;
    int deletingIndex = deleteDialog != null ? deleteDialog.getIndex() : -1;
    outState.putInt("renamingIndex", renamingIndex);
    outState.putInt("deletingIndex", deletingIndex);
    outState.putBoolean("isOverflowMenuOpened", isOverflowMenuOpened);
    Log.d("onSaveInstanceState: renamingIndex", String.valueOf(renamingIndex));
    Log.d("onSaveInstanceState: deletingIndex", String.valueOf(deletingIndex));
    Log.d("onSaveInstanceState: isOverflowMenuOpened", String.valueOf(isOverflowMenuOpened));
    super.onSaveInstanceState(outState);
  }

  public void onShowPopupMenu(View anchor) throws IOException, XmlPullParserException {
    LayoutInflater inflater = null;
    int padding = 10;
    int resId = R.menu.overflow_menu;

    // The popup is built once and kept until it is dismissed; later calls while it exists only
    // show it again below the toggle.
    if (overflowPopup == null) {
      inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      List items = loadOverflowItems(resId);
      // The starting width of 20 is replaced after measuring, so a list 200 wide gives a popup 210
      // wide.
      overflowPopup = new PopupWindow(
          inflater.inflate(R.layout.overflow_menu_popup, null, false),
          padding * 2, ViewGroup.LayoutParams.WRAP_CONTENT, true /* focusable */);

      final View popupView = overflowPopup.getContentView();
      ListView listView = popupView.findViewById(R.id.popup_list);
      final int[] attrs = new int[] {android.R.attr.listDivider, android.R.attr.dividerHeight };
      final TypedArray styledAttributes = getApplicationContext().obtainStyledAttributes(attrs);
      final Drawable divider = styledAttributes.getDrawable(0);
      // The divider height defaults to 1 when the theme gives none, and the separate divider view
      // is sized to match.
      final int dividerHeight = styledAttributes.getInt(1, 1);
      listView.setDivider(divider);
      listView.setDividerHeight(dividerHeight);
      styledAttributes.recycle();
      View div = popupView.findViewById(R.id.popup_divider);
      ViewGroup.LayoutParams params = div.getLayoutParams();
      params.height = dividerHeight;
      div.setLayoutParams(params);

      SimpleAdapter adapter = new SimpleAdapter(
          this,
          items,
          R.layout.overflow_menu_simple_text,
          new String[] { "title", "icon", "id" },
          new int[] { android.R.id.text1, android.R.id.icon1, android.R.id.text2 }
      );
      listView.setAdapter(adapter);

      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
          TextView idText = view.findViewById(android.R.id.text2);
          CharSequence text = idText.getText();
          // Strips the '@' marker from the stored id and runs the same action as the options menu.
          int i = Integer.parseInt(text.toString().substring(1));
          handleMenuAction(i);
          overflowPopup.dismiss();
          overflowPopup = null;
        }
      });

      overflowPopup.setOutsideTouchable(true);
      listView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
      // A background drawable is set together with outside-touchable, so a touch outside the popup
      // can dismiss it.
      overflowPopup.setBackgroundDrawable(new BitmapDrawable());
      overflowPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
          overflowToggle.setChecked(false);
          overflowPopup = null;
        }
      });

      listView.requestLayout();
      int popupWidth = listView.getMeasuredWidth() + padding;
      overflowPopup.setWidth(popupWidth);
    }
    overflowPopup.showAsDropDown(overflowToggle);
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) {
      // Runs every time focus returns, but the pending values are cleared after the first attempt.
      restorePopupWindows();
    }
  }
}
