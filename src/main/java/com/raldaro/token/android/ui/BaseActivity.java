/*
 * Shared base for the app's screens: it keeps one live instance per concrete class in a static map
 * so that finishAllActivities can close them all. It also sets up the full-screen layout and
 * toolbar, and shows a single reusable custom toast placed above the bottom bar. Subclasses call
 * setupLayout with their layout, and setupLayout then runs the afterSetContent hook. The
 * preference helpers each build a fresh PreferenceStore on the default prefs file to read or write
 * the foreground flag, the saved token index and the encrypted-blob count. Every
 * startActivityForResult call also stores its request code in the intent as the "RequestCode"
 * extra.
 */
package com.raldaro.token.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import java.util.HashMap;
import java.util.Map;

import links.ExternalLinkSpan;

public abstract class BaseActivity extends base.ThemedActivity {
	
	private Toast toast;
	protected boolean navigatingToAbout = false;
	/**
	 * Keyed by concrete class name, so a second instance of the same class replaces the first in
	 * the map. onCreate adds the entry and onDestroy removes it.
	 */
	private static Map activeActivities = new HashMap();
    
	/**
	 * Finishes every tracked activity except the activation screen. If one finish throws, the
	 * failure is logged and the loop goes on. Entries are not removed here; each one leaves the
	 * map when that activity's onDestroy runs.
	 */
	protected static void finishAllActivities() {
		for (Object activityObject : activeActivities.values()) {
			BaseActivity activity = (BaseActivity)activityObject;
			
			if(activity.getClass().getName() == ActivationActivity.class.getName()){
				// Skip the activation screen
				continue;
			}
			
			try {
				activity.finish();
			} catch(Exception e) {
				Log.e("CloseAllActivites", e.getMessage());
			}
		}
	}
	
	/**
	 * Makes links in the given text view tappable and replaces its URL spans with
	 * ExternalLinkSpan. The view id must exist in the activity's current layout.
	 */
	protected static void linkifyTextView(Activity activity, int viewResourceId) {
		TextView tv = activity.findViewById(viewResourceId);
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		replaceUrlSpans(tv);
	}

	/**
	 * Places the toast so that its bottom sits 8 pixels above the bottom bar, with the offset
	 * measured from the top of the visible window frame. Example: frame bottom 1920, toast height
	 * 100 and bar height 150 give y = 1920 - 100 - 150 - 8 = 1662. The layout must contain
	 * bottomBar.
	 */
	private void positionToast() {
		if(toast == null) return;
		
		View bottomBar = this.findViewById(R.id.bottomBar);
		View toastLayout = toast.getView().findViewById(R.id.toastLayout);

		// UNSPECIFIED lets both views report their natural height even before they have been laid
		// out.
		final int widthSpec = View.MeasureSpec.UNSPECIFIED;
		final int heightSpec = View.MeasureSpec.UNSPECIFIED;
		toastLayout.measure(widthSpec, heightSpec);
		bottomBar.measure(widthSpec, heightSpec);
		
		Rect rect = new Rect();
		Window window = getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rect);
		int y = rect.bottom - toastLayout.getMeasuredHeight() - bottomBar.getMeasuredHeight() - 8;
		
		toast.setGravity(Gravity.TOP, 0, y);
	}
	
	protected static void putRequestCode(Intent intent, int requestCode) {
		intent.putExtra("RequestCode", requestCode);
	}

	/**
	 * The view's text must already be a Spannable, or the cast throws. Each URLSpan is removed and
	 * re-added as an ExternalLinkSpan over the same range with the same URL. The text is then set
	 * again so the view picks up the new spans.
	 */
	protected static void replaceUrlSpans(TextView textView) {
		Spannable spannable = (Spannable) textView.getText();
		URLSpan[] spans = spannable.getSpans(0, spannable.length(), URLSpan.class);

		for (URLSpan span : spans) {
			int start = spannable.getSpanStart(span);
			int end = spannable.getSpanEnd(span);

			spannable.removeSpan(span);
			span = new ExternalLinkSpan(span.getURL());
			spannable.setSpan(span, start, end, 0);
		}

		textView.setText(spannable);
	}
	
	protected void afterSetContent(){
		
	}
	/**
	 * Defaults to true when the flag has never been saved.
	 */
	protected boolean isPreferenceEnabled() {
		PreferenceStore store = new PreferenceStore(this, R.string.defaultPrefsFile);
		
		return store.getBooleanById(R.string.isForegroundPreference, true);
	}
	
	/**
	 * Returns -1 when no index has been saved.
	 */
	protected int getSavedIndex() {
		PreferenceStore store = new PreferenceStore(this, R.string.defaultPrefsFile);
		return store.getIntById(R.string.tokenNumberPrefs, -1);
	}
	
	/**
	 * Stored length of the encrypted-blob list, or 0 when nothing has been written.
	 */
	protected int getBlobEntryCount() {
		PreferenceStore store = new PreferenceStore(this, R.string.defaultPrefsFile);
		return store.getCount(R.string.encryptedBlobStorage);
	}
	
	/**
	 * Hides the status bar. On API 30 and later this uses the insets controller, and a swipe shows
	 * the bars briefly; older versions use FLAG_FULLSCREEN. It then installs R.id.toolbar as the
	 * action bar with the up arrow, and only after that calls afterSetContent, so subclasses can
	 * find views in the new layout.
	 */
	protected void setupLayout(int viewResourceId){
		setContentView(viewResourceId);
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R){
			View decorView = getWindow().getDecorView();
			if(decorView != null){
				WindowInsetsController controller = decorView.getWindowInsetsController();
				if(controller != null){
					controller.hide(WindowInsets.Type.statusBars());
					controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
				}
			}
		}else{
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
				
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if( getSupportActionBar() != null){
			getSupportActionBar().setDisplayHomeAsUpEnabled( true ); 	
		}
		
		afterSetContent();		
	}
	
	protected void setPreferenceEnabled(boolean enabled) {
		PreferenceStore store = new PreferenceStore(this, R.string.defaultPrefsFile);
		
		store.saveBooleanById(R.string.isForegroundPreference, enabled);
	}
	
	protected void setSavedIndex(int index) {
		PreferenceStore store = new PreferenceStore(this, R.string.defaultPrefsFile);
		store.saveIntById(R.string.tokenNumberPrefs, index);
	}
	
	protected void openAboutScreen()
	{
		// This class sets the flag but never clears it.
		navigatingToAbout = true;
		Intent intent = new Intent(this, AboutActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Does nothing when the layout has no backButton. Otherwise it shows the arrow and hides the
	 * indent spacer, or the reverse. When visible, tapping the button finishes this activity.
	 */
	protected void setNavigationVisible(boolean visible) {
		LinearLayout backButton= findViewById(R.id.backButton);
		if(null == backButton) {
			return;
		}
		
		ImageView arrowButton = findViewById(R.id.backArrow);
		View indent = findViewById(R.id.toolbarIndent);
		
		if(!visible) {
			arrowButton.setVisibility(View.GONE);
			indent.setVisibility(View.VISIBLE);
			backButton.setClickable(false);
		} else {
			arrowButton.setVisibility(View.VISIBLE);
			indent.setVisibility(View.GONE);
			backButton.setClickable(true);
			backButton.setOnClickListener(new LinearLayout.OnClickListener() { 
				public void onClick(View v) {
					finish();
				}
			});
		}
	}
	
	protected void showToastResource(int resourceId, int duration) {
		String message = getResources().getString(resourceId);
		showToast(message, duration);
	}
	
	/**
	 * Reuses one toast per activity. The first call inflates toast_layout and keeps it, and later
	 * calls only replace its text. The position is recomputed on every call, before the duration
	 * is set and the toast is shown.
	 */
	protected void showToast(String message, int duration) {
		TextView textView;
		
		if(toast == null) {
			LayoutInflater inflater = getLayoutInflater();
			View layout = inflater.inflate(R.layout.toast_layout, findViewById(R.id.toastLayout));
	
			textView = layout.findViewById(R.id.toastText);
	
			toast = new Toast(getApplicationContext());
			toast.setView(layout);
		} else {
			textView = toast.getView().findViewById(R.id.toastText);
		}
		
		textView.setText(message);
		
		positionToast();
		
		toast.setDuration(duration);
		toast.show();
	}

	protected void openTokenDetails(int tokenIndex) {
		Intent intent = new Intent(this, TokenDetailsActivity.class);
		intent.putExtra("tokenIndex", tokenIndex);
		// Uses request code 2 and passes the token position in the "tokenIndex" extra.
		startActivityForResult(intent, 2);
	}				

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The back control is shown only when this screen was started for a result, because
		// getCallingActivity is null otherwise.
		setNavigationVisible(this.getCallingActivity() != null);
		
		if(toast != null) toast.cancel();
		
		activeActivities.put(getClass().getName(), this);
	}
	
	@Override
	protected void onDestroy(){
	
		// Removes the entry only if it still points at this instance, so destroying an older
		// instance does not drop a newer one registered under the same class name.
		if(activeActivities.get(getClass().getName()) == this){
			activeActivities.remove(getClass().getName());
		}
		if(toast != null) toast.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		TextView titleTextView = findViewById(R.id.toolbarTitle);
		if(null != titleTextView) {
			titleTextView.setText(title.toString());
		}
	}
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		putRequestCode(intent, requestCode);
		
		super.startActivityForResult(intent, requestCode);
	}
}
