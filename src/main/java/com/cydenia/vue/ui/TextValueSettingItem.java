/*
 * A settings row that shows a string value in a child text view, built on SettingItem. The value
 * is kept in a field so it can be set before the view is found. Each measure pass finds the view
 * once and copies the stored value into it. setValue pushes the value at once when the view is
 * already known.
 */
package com.cydenia.vue.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.cydenia.vue.R;

public class TextValueSettingItem extends SettingItem
{

	/******************************************************************************************
	 * MEMBERS
	 ******************************************************************************************/
	TextView mValueTextView = null;
	/**
	 * Last value passed to setValue; null until then, and reapplied on every measure pass.
	 */
	String mValueTextValue = null;

	/******************************************************************************************
	 * CONSTRUCTORS
	 ******************************************************************************************/
	public TextValueSettingItem(Context context)
	{
		super(context);
	} // end of: do nothing

	public TextValueSettingItem(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	} // end of: do nothing

	public TextValueSettingItem(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Done before super.onMeasure so the text is in place when the row is sized; a value set
		// before the child existed shows up here.
		init();
		updateValueTextView();
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void init()
	{
		super.init();

		if(mValueTextView == null)
		{
			// Looked up only while null, so later passes reuse it; if the id is absent it stays
			// null and text updates are skipped.
			mValueTextView = findViewById(R.id.setting_value_text_view);
		}
	}

	/******************************************************************************************
	 * PUBLIC METHODS
	 ******************************************************************************************/
	public void setValue(String value)
	{
		mValueTextValue = value;
		updateValueTextView();

	}

	public String getValue()
	{
		return mValueTextValue;
	}

	/******************************************************************************************
	 * PRIVATE METHODS
	 ******************************************************************************************/
	private void updateValueTextView()
	{
		if(mValueTextView != null)
		{
			mValueTextView.setText(mValueTextValue);
		}

	}
} // end of class: TextValueSettingItem
