/*
 * An EditText that applies a font file named in its XML attributes, loaded through TypefaceUtil's
 * shared instance during construction.
 */
package com.cydenia.vue.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;

import com.cydenia.vue.R;
import com.cydenia.vue.util.TypefaceUtil;

public class TypefacedEditText extends EditText
{
	public TypefacedEditText(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(attrs);
	}

	public TypefacedEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(attrs);
	}

	public TypefacedEditText(Context context)
	{
		super(context);
		// Without attributes there is no font name, so the text keeps the default typeface.
		init(null);
	}

	private void init(AttributeSet attrs)
	{
		if (attrs != null)
		{
			TypedArray attributeArray = getContext().obtainStyledAttributes(
					attrs,
					R.styleable.typefacedStyleable);

			String fontFileName = attributeArray.getString(0);

			// An empty or missing name skips loading; a name the loader cannot resolve yields null
			// and is ignored.
			if (!TextUtils.isEmpty(fontFileName))
			{
				Typeface typeface = TypefaceUtil.sharedInstance().getTypefaceForFilename(getContext(), fontFileName);
				if (typeface != null)
				{
					setTypeface(typeface);
				}
			} // end of: font file name exists

			// Recycled on both paths, after the name has been read.
			attributeArray.recycle();
		} // end of: valid attribute set
	}

} // end of: TypefacedEditText
