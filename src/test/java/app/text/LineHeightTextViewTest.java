/*
 * Checks how setTextAppearance treats LineHeightTextView's line height. A style with no line
 * height keeps the value from setLineHeight, and a style with a line height replaces it. A style
 * that names a theme attribute resolves to the 200px from the view's own theme.
 */
package app.text;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.ContextThemeWrapper;

import org.robolectric.RuntimeEnvironment;

import com.google.android.material.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LineHeightTextViewTest {
    @Test
    public void textAppearanceAppliesItsLineHeight() {
        Context app = RuntimeEnvironment.getApplication();
        // Only the view's own theme gives themeLineHeight (200px).
        Context themed = new ContextThemeWrapper(app, R.style.TestThemeWithLineHeight);
        LineHeightTextView view = new LineHeightTextView(themed, null, android.R.attr.textViewStyle);
        view.setLineHeight(37);
        // The appearance is applied with the unthemed app context, so any theme-based value must
        // come from the view's own theme.
        view.setTextAppearance(app, R.style.TestStyleWithoutLineHeight);
        assertEquals(37, view.getLineHeight());
        view.setTextAppearance(app, R.style.TestStyleWithLineHeight);
        assertEquals(200, view.getLineHeight());
        // Reset to 37, so the 200 asserted next can only come from the theme-attribute style.
        view.setLineHeight(37);
        view.setTextAppearance(app, R.style.TestStyleWithThemeLineHeightAttribute);
        assertEquals(200, view.getLineHeight());
    }
}
