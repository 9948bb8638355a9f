/*
 * Custom text view that, whenever a text appearance is applied, also applies a line height read
 * from that appearance style. It does this only if MaterialAttributes.resolveBoolean returns true for the
 * context.
 * getFirstDimensionPixelSize does the lookup by checking attribute indices in order, and it
 * follows theme references through the context's theme.
 */
package app.text;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.R;
import com.google.android.material.resources.MaterialAttributes;

public final class LineHeightTextView extends AppCompatTextView {
    /**
     * Returns the first non-negative pixel size among the given indices, or -1 when none resolve.
     * For example, with indices 1 and 2, an absent index 1 gives -1, so the loop moves on to index
     * 2.
     */
    public static int getFirstDimensionPixelSize(Context context, TypedArray typedArray, int... indices) {
        int dimensionPixelSize = -1;
        for (int i = 0; i < indices.length && dimensionPixelSize < 0; i++) {
            int index = indices[i];
            TypedValue typedValue = new TypedValue();
            // A TYPE_ATTRIBUTE value is a theme attribute reference, resolved against the theme.
            if (typedArray.getValue(index, typedValue) && typedValue.type == TypedValue.TYPE_ATTRIBUTE) {
                TypedArray themeValue = context.getTheme().obtainStyledAttributes(new int[]{typedValue.data});
                dimensionPixelSize = themeValue.getDimensionPixelSize(0, -1);
                // Each temporary theme array is recycled as soon as its single value has been
                // read.
                themeValue.recycle();
            } else {
                dimensionPixelSize = typedArray.getDimensionPixelSize(index, -1);
            }
        }
        return dimensionPixelSize;
    }

    public LineHeightTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public final void setTextAppearance(Context context, int resId) {
        super.setTextAppearance(context, resId);
        if (MaterialAttributes.resolveBoolean(context, 2130904132, true)) {
            TypedArray appearance = context.getTheme().obtainStyledAttributes(resId, R.styleable.MaterialTextAppearance);
            // Indices 1 and then 2 of MaterialTextAppearance are tried in that order. Theme references
            // resolve against this view's own context, not the one passed in.
            int lineHeight = getFirstDimensionPixelSize(getContext(), appearance, 1, 2);
            appearance.recycle();
            // A negative result means no value was found, so the current line height is left
            // unchanged.
            if (lineHeight >= 0) {
                setLineHeight(lineHeight);
            }
        }
    }
}
