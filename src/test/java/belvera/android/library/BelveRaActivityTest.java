/*
 * Checks under Robolectric that BelveRaActivity, started with a settings Bundle in its intent,
 * shows the given title in the given colour, the message, the stack trace inside a ScrollView, and
 * an icon. The test builds the intent and runs the activity through setup. It then gathers every
 * view under the decor view with a depth-first walk and inspects the text and image views it
 * found.
 */
package belvera.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BelveRaActivityTest {

    @Test
    public void showsTitleMessageAndScrollableStackTrace() {
        final Bundle settings = new Bundle();
        settings.putString(BelveRaActivity.KEY_TITLE, "It broke");
        settings.putInt(BelveRaActivity.KEY_TITLE_COLOR, Color.BLUE);
        settings.putString(BelveRaActivity.KEY_MESSAGE, "Restarting");
        settings.putString(BelveRaActivity.KEY_STACK_TRACE, "java.lang.IllegalStateException: x");
        // A zero icon id is passed so that the last assertion can check the image view still gets
        // a drawable.
        settings.putInt(BelveRaActivity.KEY_ICON, 0);
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), BelveRaActivity.class)
            .putExtra(BelveRaActivity.EXTRA_SETTINGS, settings);

        // setup() takes the activity through create, start and resume, so its views exist before
        // the walk below.
        final BelveRaActivity activity = Robolectric.buildActivity(BelveRaActivity.class, intent).setup().get();

        final List<View> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), views);
        final List<String> texts = new ArrayList<>();
        TextView title = null;
        ImageView icon = null;
        boolean traceScrolls = false;
        for (final View view : views) {
            if (view instanceof TextView) {
                texts.add(((TextView) view).getText().toString());
                // If several text views show this text, the last one visited wins, and the colour
                // assertion reads that one.
                if ("It broke".contentEquals(((TextView) view).getText())) {
                    title = (TextView) view;
                }
                // Only the immediate parent is checked. The trace view must therefore be a direct
                // child of the ScrollView, and a layout wrapped in between would fail the test.
                traceScrolls |= view.getParent() instanceof ScrollView
                    && "java.lang.IllegalStateException: x".contentEquals(((TextView) view).getText());
            } else if (view instanceof ImageView) {
                // Keeps the last ImageView in walk order. With none, icon stays null and the final
                // assertion ends in a NullPointerException.
                icon = (ImageView) view;
            }
        }
        assertTrue(texts.toString(), texts.contains("Restarting"));
        assertNotNull(texts.toString(), title);
        assertEquals(Color.BLUE, title.getCurrentTextColor());
        assertTrue(texts.toString(), traceScrolls);
        assertNotNull("a missing icon falls back to the default", icon.getDrawable());
    }

    /**
     * Adds each view before its children, so the list is in pre-order: a parent comes before
     * everything inside it.
     */
    private static void collect(final View view, final List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
