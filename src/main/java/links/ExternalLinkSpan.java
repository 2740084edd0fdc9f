/*
 * Opens the span's URL with ACTION_VIEW. FLAG_ACTIVITY_NEW_TASK lets the start succeed from the
 * widget's context even when that context is not an activity. With no app for the URL,
 * startActivity throws ActivityNotFoundException.
 */
package links;

import android.content.Intent;
import android.net.Uri;
import android.text.style.URLSpan;
import android.view.View;

/**
 * A link that opens outside the app, in a new task of whatever app handles its URL.
 */
public class ExternalLinkSpan extends URLSpan {
    public ExternalLinkSpan(String url) {
        super(url);
    }

    @Override
    public void onClick(View widget) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getURL()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        widget.getContext().startActivity(intent);
    }
}
