package com.cydenia.vue.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydenia.vue.R;

/**
 * Base of the setting rows. Its children come from XML, so the name TextView is looked up in
 * init(), which subclasses call from onMeasure; a name set before that is applied then.
 */
public class SettingItem extends RelativeLayout
{
	TextView mNameTextView = null;
	String mNameTextValue = null;

	public SettingItem(Context context)
	{
		super(context);
	}

	public SettingItem(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public SettingItem(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	protected void init()
	{
		// The view is looked up only once; later calls from onMeasure do nothing.
		if(mNameTextView == null)
		{
			mNameTextView = findViewById(R.id.setting_name_text_view);
			updateNameTextView();
		}
	}

	public void setName(String name)
	{
		// The name is kept even before init() has run, so it is applied once the TextView is
		// found.
		mNameTextValue = name;
		updateNameTextView();
	}

	private void updateNameTextView()
	{
		if(mNameTextView != null)
		{
			mNameTextView.setText(mNameTextValue);
		}
	}
}
