/*
 * Builds a dimmed, wrap-content dialog on one fixed layout. Its optional parts (icon, title,
 * message, text input, negative button and its spacer) start hidden, and each appears only when
 * its setter is called. Callers construct the dialog, call the setters they need in any order,
 * then show it. Each button click runs the caller's listener, if one was given, and then dismisses
 * the dialog. An integer index is only stored, so the owner can later tell which item the dialog
 * was opened for.
 */
package com.raldaro.token.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldaro.token.android.R;

public class TokenDialog extends Dialog {
  /**
   * Set by setIndex and returned by getIndex; nothing else in the dialog reads it.
   */
  private int index;

  public TokenDialog(Context context) {
    this(context, Gravity.CENTER);
  }

  /**
   * Gravity sets where the window sits on screen; the one-argument constructor passes CENTER.
   */
  public TokenDialog(Context context, int gravity) {
    super(context, R.style.AlertDialog_Theme_Sherlock);
    final Rect frame = new Rect();
    getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
    WindowManager.LayoutParams params = getWindow().getAttributes();
    params.width = WindowManager.LayoutParams.WRAP_CONTENT;
    params.height = WindowManager.LayoutParams.WRAP_CONTENT;
    params.dimAmount = 0.4f;
    params.gravity = gravity;
    getWindow().setAttributes(params);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    setContentView(R.layout.alert_dialog_sherlock);
    // The visible frame is read again once the content view is set. The title area then gets a
    // minimum width 32 pixels short of it, so a 1080-pixel frame gives 1048.
    getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
    int minWidth = frame.width() - 32;
    findViewById(R.id.netscaler_alert_title).setMinimumWidth(minWidth);
    // Every optional part starts hidden; button1, the positive button, is not in this list and
    // stays visible.
    hideViews(android.R.id.icon, android.R.id.title, android.R.id.empty, android.R.id.text1,
        android.R.id.edit, android.R.id.button2);
  }

  private void hideViews(int... ids) {
    for (int i = 0; i < ids.length; i++) {
      View v = findViewById(ids[i]);
      v.setVisibility(View.GONE);
    }
  }

  /**
   * Returns the editor's live Editable, which keeps changing as the user types, so callers that
   * keep the value should call toString.
   */
  public CharSequence getInputText() {
    final EditText editText = findViewById(android.R.id.edit);
    return editText.getText();
  }

  int getIndex() {
    return index;
  }

  public void setMessageRes(int r) {
    setMessage(getContext().getString(r));
  }

  public void setMessage(CharSequence c) {
    final TextView contentText = findViewById(android.R.id.text1);
    // Leading and trailing whitespace is trimmed before display.
    contentText.setText(c.toString().trim());
    contentText.setVisibility(View.VISIBLE);
  }

  public void setInputText(CharSequence text, CharSequence hint) {
    final EditText input = findViewById(android.R.id.edit);
    input.setText(text);
    input.setHint(hint);
    input.setVisibility(View.VISIBLE);
    // Each call adds another watcher to the same editor.
    input.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        final Button okButton = findViewById(android.R.id.button1);
        // Disables the positive button whenever the input is empty. It runs only after an edit, so
        // the text set above does not change the button state until the user types.
        okButton.setEnabled(input.getText().length() > 0);
      }
    });
  }

  public void setIcon(int iconRes) {
    final ImageView iconView = findViewById(android.R.id.icon);
    // A resource id of 0 hides the icon instead of loading an image.
    if (iconRes == 0) {
      iconView.setVisibility(View.GONE);
    } else {
      iconView.setVisibility(View.VISIBLE);
      iconView.setImageResource(iconRes);
    }
  }

  public void setNegativeButton(int textResId, final View.OnClickListener clickListener) {
    final Button button = findViewById(android.R.id.button2);
    // The spacer view is shown together with the negative button.
    findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
    button.setText(textResId);
    button.setVisibility(View.VISIBLE);
    button.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (clickListener != null) {
          // The listener receives the button itself, not the view argument of this click.
          clickListener.onClick(button);
        }
        dismiss();
      }
    });
  }

  public void setPositiveButtonNoAction(int textId) {
    setPositiveButton(textId, null);
  }

  public void setPositiveButton(int textResId, final View.OnClickListener clickListener) {
    final Button button = findViewById(android.R.id.button1);
    button.setText(textResId);
    button.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (clickListener != null) {
          clickListener.onClick(button);
        }
        // Dismissal always follows the listener, so listeners need not close the dialog
        // themselves.
        dismiss();
      }
    });
  }

  public void setIndex(final int index) {
    this.index = index;
  }

  @Override
  public void setTitle(CharSequence title) {
    final TextView titleView = findViewById(android.R.id.title);
    titleView.setVisibility(View.VISIBLE);
    // Only this overload adds 20 pixels of bottom padding; setTitle(int) leaves the padding
    // unchanged.
    titleView.setPadding(0, 0, 0, 20);
    titleView.setText(title);
  }

  @Override
  public void setTitle(int title) {
    final TextView titleView = findViewById(android.R.id.title);
    titleView.setVisibility(View.VISIBLE);
    titleView.setText(title);
  }

  @Override
  public void show() {
    super.show();
  }
}
