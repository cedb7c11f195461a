/*
 * A settings row that shows one of four value controls picked by a type code looked up from the
 * VueSetting: 0 plain text, 1 a checkbox, 2 a 0 to 100 seek bar, 3 text with an arrow for picking
 * among choices. setSetting stores the setting and its code, and each onMeasure pass runs init to
 * find the child views and then updateUI to show the matching control. Because of that, a row can
 * be switched between types and the change appears on the next measure. Clicks and seek releases
 * update the stored value and are reported through Listener, and getValueAsString reads that value
 * back for the current type.
 */
package com.cydenia.vue.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cydenia.vue.R;
import com.cydenia.vue.VueConstants;
import com.cydenia.vuesdk.model.setting.VueSetting;

public class InterchangableSettingItem extends SettingItem {

    Listener mListener;

    TextView mValueTextView = null;
    ImageView mValueArrowImageView;
    /**
     * -1 means no setting has been assigned yet, and onMeasure skips updateUI until setSetting
     * gives a code of 0 or more.
     */
    int mSettingType = -1;
    String mValueTextValue = null;
    CheckBox mValueCheckBox = null;
    boolean mBooleanValue = false;
    SeekBar mValueSeekBar = null;
    int mIntValue;
    VueSetting mSetting;

    public InterchangableSettingItem(Context context) {
        super(context);
    }

    public InterchangableSettingItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InterchangableSettingItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Visibility is set before super.onMeasure so the controls hidden with GONE take no space in
     * this measurement.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Initialize if necessary
        init();

        // Update the UI once the type has been set,
        // this allows switching between settings types
        if(mSettingType >= 0) {
            updateUI();
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void init() {
        super.init();

        // Each lookup runs only while its field is still null, so the repeated calls from
        // onMeasure do not query again. The seek bar listener is attached only once for the same
        // reason.
        if (mValueTextView == null) {
            mValueTextView = findViewById(R.id.setting_value_text_view);
        }

        if (mValueCheckBox == null) {
            mValueCheckBox = findViewById(R.id.setting_value_checkbox);
        }

        if (mValueArrowImageView == null) {
            mValueArrowImageView = findViewById(R.id.arrow_image);
        }

        if (mValueSeekBar == null) {
            mValueSeekBar = findViewById(R.id.setting_value_seek_bar);
            mValueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(final SeekBar seekBar, final int progress,
                                              final boolean fromUser) {
                }

                @Override
                public void onStartTrackingTouch(final SeekBar seekBar) {
                }

                // The value is read only when the user lets go, so a drag reports one change
                // rather than one per progress step.
                @Override
                public void onStopTrackingTouch(final SeekBar seekBar) {
                    handleSeekValueChanged();
                }
            });
        }

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                handleClick();
            }
        });
    }

    /**
     * mIntValue is copied for any type, but only type 2 tells the listener.
     */
    private void handleSeekValueChanged() {
        mIntValue = mValueSeekBar.getProgress();

        // Run this action if we can
        if(mSettingType == 2 && mListener != null) {
            mListener.onValueChangedAction(this);
        }
    }
    /**
     * Type 2 has no case because the seek bar reports its own changes; -1 and unmatched codes do
     * nothing on click.
     */
    private void handleClick() {
        switch(mSettingType) {
            case 0:
                // Tell the listener we clicked this
                if(mListener != null) {
                    mListener.onClickAction(this);
                }
                break;
            case 1:
                // If this is a boolean checkbox change the status
                mValueCheckBox.setChecked(!mValueCheckBox.isChecked());
                // The new checked state is stored before the listener runs, so getValueAsString
                // called from the callback already returns the toggled value.
                mBooleanValue = mValueCheckBox.isChecked();

                if(mListener != null) {
                    mListener.onValueChangedAction(this);
                }
                break;
            case 3:
                // Opens the enum change
                if (mListener != null) {
                    // The choices come from the setting given to setSetting.
                    mListener.openEnumSetting(this, mSetting.choices);
                }
                break;
        }
    }

    /**
     * The view is not updated here; the new type shows on the next measure pass, when onMeasure
     * calls updateUI.
     */
    public void setSetting(VueSetting vueSetting) {
        // Look up and set the type
        mSettingType = VueConstants.sSettingTypes.get(vueSetting.type);

        // Set the setting
        mSetting = vueSetting;
    }

    /**
     * Update the view to display the correct UI based on the mSettingType
     */
    private void updateUI() {
        // Nothing changes until init has found all four child views.
        if(mValueTextView != null
                && mValueArrowImageView != null
                && mValueSeekBar != null
                && mValueCheckBox != null) {

            switch (mSettingType) {
                // Padding is cleared because a row switched from type 3 would otherwise keep the
                // right padding added for the arrow.
                case 0:
                    // Show the Text View
                    mValueTextView.setVisibility(VISIBLE);
                    // Reset any padding we may have
                    mValueTextView.setPadding(0,0,0,0);

                    // Hide other controls
                    mValueArrowImageView.setVisibility(GONE);
                    mValueCheckBox.setVisibility(GONE);
                    mValueSeekBar.setVisibility(GONE);

                    updateValueTextView();
                    break;
                case 1:
                    // Show the check box
                    mValueCheckBox.setVisibility(VISIBLE);

                    // Hide other controls
                    mValueArrowImageView.setVisibility(GONE);
                    mValueTextView.setVisibility(GONE);
                    mValueSeekBar.setVisibility(GONE);

                    updateCheckBoxView();
                    break;
                case 2:
                    // Show the seek bar
                    mValueSeekBar.setVisibility(VISIBLE);

                    // Hide other controls
                    mValueArrowImageView.setVisibility(GONE);
                    mValueTextView.setVisibility(GONE);
                    mValueCheckBox.setVisibility(GONE);

                    updateSeekBarView();
                    break;
                case 3:
                    // Show the Text View
                    mValueTextView.setVisibility(VISIBLE);
                    // Add room for the arrow
                    mValueTextView.setPadding(0,0,getResources().getDimensionPixelSize(R.dimen.setting_enum_text_right_margin),0);

                    // Show other controls
                    mValueArrowImageView.setVisibility(VISIBLE);

                    // Hide other controls
                    mValueCheckBox.setVisibility(GONE);
                    mValueSeekBar.setVisibility(GONE);

                    updateValueTextView();
                    break;
            }
        }
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * If the text view is not found yet, the value is kept and shown when updateUI runs on the
     * first measure. The same holds for the two setters below.
     */
    public void setValue(String value) {
        mValueTextValue = value;

        updateValueTextView();
    }

    public void setBooleanValue(boolean value) {
        mBooleanValue = value;

        updateCheckBoxView();
    }

    public void setIntValue(int value) {
        mIntValue = value;

        updateSeekBarView();
    }

    private void updateValueTextView() {
        if(mValueTextView != null) {
            mValueTextView.setText(mValueTextValue);
        }
    }

    private void updateCheckBoxView() {
        if(mValueCheckBox != null) {
            mValueCheckBox.setChecked(mBooleanValue);
        }
    }

    private void updateSeekBarView() {
        if(mValueSeekBar != null) {
            // Update the max and min to be 0 to 100
            mValueSeekBar.setMax(100);

            // The seek bar keeps progress within 0 to max, so setIntValue(150) shows 100 while
            // mIntValue and getValueAsString still give 150 until the user moves the slider.
            mValueSeekBar.setProgress(mIntValue);
        }
    }

    public String getValueAsString() {
        // "0" is returned for -1 or any unmatched code; types 0 and 3 return the stored text,
        // which stays null if setValue was never called.
        String value = "0";

        switch(mSettingType) {
            case 0:
                // Text View
                value = mValueTextValue;
                break;
            case 1:
                // Boolean
                value = Boolean.toString(mBooleanValue);
                break;
            case 2:
                // Integer/Sliding Value
                value = Integer.toString(mIntValue);
                break;
            case 3:
                // Enums
                value = mValueTextValue;
                break;
        }

        return value;
    }

    public VueSetting getSetting() {
        return mSetting;
    }

    /**
     * onClickAction is sent for type 0, onValueChangedAction for types 1 and 2, and
     * openEnumSetting for type 3.
     */
    public interface Listener {

        void onValueChangedAction(InterchangableSettingItem interchangableSettingItem);

        void onClickAction(InterchangableSettingItem interchangableSettingItem);

        void openEnumSetting(InterchangableSettingItem interchangableSettingItem, String[] choices);
    }
}
