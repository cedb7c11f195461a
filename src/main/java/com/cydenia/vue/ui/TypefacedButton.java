/*
 * A Button that takes its typeface from a font file named in its XML attributes. Every constructor
 * funnels into init; the code-only constructor passes null, so such buttons keep the default
 * typeface.
 */
package com.cydenia.vue.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Button;

import com.cydenia.vue.R;
import com.cydenia.vue.util.TypefaceUtil;

public class TypefacedButton extends Button
{
    public TypefacedButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public TypefacedButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(attrs);
    }

    public TypefacedButton(Context context)
    {
        super(context);
        init(null);
    }

    private void init(AttributeSet attrs)
    {
        if (attrs != null)
        {
            TypedArray attributeArray = getContext().obtainStyledAttributes(
                    attrs,
                    R.styleable.typefacedStyleable);

            // Index 0 is the first attribute of typefacedStyleable, read as the font file name; it
            // is null when the attribute is absent.
            String fontFileName = attributeArray.getString(0);

            if (!TextUtils.isEmpty(fontFileName))
            {
                Typeface typeface = TypefaceUtil.sharedInstance().getTypefaceForFilename(getContext(), fontFileName);
                // A font that fails to load leaves the current typeface unchanged.
                if (typeface != null)
                {
                    setTypeface(typeface);
                }
            }

            // Returns the TypedArray to the framework's pool; it must not be read after this.
            attributeArray.recycle();
        } // end of: valid attribute set
    } // end of: init
}
