/*
 * Builds the crash screen in code, with no layout resource. A vertical LinearLayout holds an icon,
 * a bold title and a message, and, when one is given, a scrolling monospace stack trace. All
 * content and colours come from the Bundle stored under EXTRA_SETTINGS in the launching intent,
 * read with the KEY_ constants. A missing bundle or key falls back to a white background, a black
 * title, dark grey text and the platform alert icon.
 */
package belvera.android.library;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The crash screen: icon, title, message and stack trace from the {@link #EXTRA_SETTINGS} bundle.
 */
public class BelveRaActivity extends Activity {

    public static final String EXTRA_SETTINGS = "belvera.settings";
    public static final String KEY_ICON = "icon";
    public static final String KEY_BACKGROUND_COLOR = "backgroundColor";
    public static final String KEY_TITLE = "title";
    public static final String KEY_TITLE_COLOR = "titleColor";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_MESSAGE_COLOR = "messageColor";
    public static final String KEY_STACK_TRACE = "stackTrace";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An empty Bundle lets a launch without settings still show the screen, with every
        // default.
        Bundle settings = getIntent().getBundleExtra(EXTRA_SETTINGS);
        if (settings == null) {
            settings = new Bundle();
        }
        // This is 16 dp converted to pixels; for example, density 2.0 gives 32 px. It is used for
        // the outer padding and the gaps between views.
        final int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.setBackgroundColor(settings.getInt(KEY_BACKGROUND_COLOR, Color.WHITE));

        final ImageView icon = new ImageView(this);
        icon.setImageDrawable(loadIcon(settings.getInt(KEY_ICON, android.R.drawable.ic_dialog_alert)));
        layout.addView(icon);

        // Read once because the message and the stack trace share this colour.
        final int messageColor = settings.getInt(KEY_MESSAGE_COLOR, Color.DKGRAY);
        final TextView title = new TextView(this);
        title.setText(settings.getString(KEY_TITLE));
        title.setTextColor(settings.getInt(KEY_TITLE_COLOR, Color.BLACK));
        title.setTextSize(22);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, padding, 0, padding);
        layout.addView(title);

        final TextView message = new TextView(this);
        message.setText(settings.getString(KEY_MESSAGE));
        message.setTextColor(messageColor);
        message.setGravity(Gravity.CENTER);
        layout.addView(message);

        final String stackTrace = settings.getString(KEY_STACK_TRACE);
        // The trace view is added only when a trace was passed.
        if (stackTrace != null) {
            final TextView trace = new TextView(this);
            trace.setText(stackTrace);
            trace.setTextColor(messageColor);
            trace.setTextSize(12);
            trace.setTypeface(Typeface.MONOSPACE);
            trace.setPadding(0, padding, 0, 0);
            final ScrollView scroll = new ScrollView(this);
            scroll.addView(trace);
            // Height 0 with weight 1 gives the scroll view all the vertical space left after the
            // icon, title and message. A long trace then scrolls inside that space rather than
            // pushing the layout past the screen.
            layout.addView(scroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        }
        setContentView(layout);
    }

    /**
     * Returns the requested drawable. It returns the platform alert icon instead when that id is
     * not found or yields null, so a bad icon id in the settings does not throw out of onCreate.
     */
    private Drawable loadIcon(final int resource) {
        try {
            final Drawable drawable = getDrawable(resource);
            if (drawable != null) {
                return drawable;
            }
        } catch (final Resources.NotFoundException ignored) {
        }
        return getDrawable(android.R.drawable.ic_dialog_alert);
    }
}
