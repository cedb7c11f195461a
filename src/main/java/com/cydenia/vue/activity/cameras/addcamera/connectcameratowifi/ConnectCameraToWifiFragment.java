/*
 * Shows the phone's current Wi-Fi network and a typed password as a QR code. On each resume it
 * reads the current SSID, or asks the user to connect through a dialog that cannot be cancelled.
 * Pressing Enter in the password field builds an SSID and key string, slides up a QRCodeWidget
 * showing it, and schedules an assistance dialog for 20 seconds later. Back presses hide the
 * widget, and the widget's buttons and the dialog's choices go to the host through Listener. The
 * show and hide paths share mQRCodeWidgetAnimating so neither starts while an animation runs.
 */
package com.cydenia.vue.activity.cameras.addcamera.connectcameratowifi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydenia.vue.R;
import com.cydenia.vue.activity.VueBaseFragment;
import com.cydenia.vue.model.RunnableCancelable;
import com.cydenia.vue.ui.QRCodeWidget;
import com.cydenia.vue.util.DialogUtil;
import com.cydenia.vue.util.SettingsUtil;
import com.cydenia.vue.util.ThreadUtil;

public class ConnectCameraToWifiFragment extends VueBaseFragment
{
    private static final String TAG = ConnectCameraToWifiFragment.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Delay before the assistance dialog appears once the QR code is shown: 20 * 1000 = 20,000 ms,
     * or 20 seconds.
     */
    private static final long SHOW_ASSISTANCE_DIALOG_TIME_MILLIS = 20 * 1000;

    private TextView mSSIDTextView;
    private EditText mPasswordEditText;
    private RelativeLayout mPasswordLayout;
    private WifiManager mWifiManager;
    private QRCodeWidget mQRCodeWidget;
    private CheckBox mShowPasswordCheckBox;
    private TextView mShowPasswordTextView;
    private Listener mListener;
    /**
     * Holds the SSID exactly as WifiInfo reports it, usually wrapped in double quotes.
     * createAndDisplayQRCode strips those quotes.
     */
    private String mSSID;
    /**
     * Delayed task that shows the assistance dialog. It is cancelled when the widget is hidden,
     * when a new QR code is shown or when the fragment detaches.
     */
    private RunnableCancelable mQRCodeAssistanceDialogRunnable;
    /**
     * True from the start of a slide-up or slide-down until its onAnimationEnd. While it is set,
     * both show and hide requests are ignored.
     */
    private boolean mQRCodeWidgetAnimating;

    public ConnectCameraToWifiFragment() {}

    public static ConnectCameraToWifiFragment createInstance()
    {
        return new ConnectCameraToWifiFragment();
    }

    @Override
    protected String getDisplayTitle()
    {
        return "";
    }

    @Override
    protected int getLayoutResourceId()
    {
        return R.layout.fragment_connect_camera_to_wifi;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        if (v == null) return null;

        mPasswordLayout = v.findViewById(R.id.password_layout);

        mPasswordEditText = v.findViewById(R.id.password_edit_text);
        mPasswordEditText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean ret = true;
                // Key-up event on the "enter" button
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    // Perform action on key press
                    if (connectToThisNetwork())
                    {
                        // When the QR code path is taken, the key-up event is reported as
                        // unconsumed. When the password is empty, the alert is shown and the event
                        // is consumed.
                        ret = false;
                    }
                } else
                {
                    // Enter key-down and every other key pass through, so typing works normally.
                    ret = false;
                }
                return ret;
            }
        });

        mSSIDTextView = v.findViewById(R.id.ssid_text_view);

        mShowPasswordCheckBox = v.findViewById(R.id.show_password_check_box);
        // The checkbox starts from the stored preference. setChecked runs before the listener is
        // attached, so restoring the state does not write the setting back.
        mShowPasswordCheckBox.setChecked(SettingsUtil.sharedInstance().isShowPassword());
        mShowPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
            {
                onShowPasswordCheckChanged(isChecked);
            }
        });
        mShowPasswordTextView = v.findViewById(R.id.show_password_text_view);
        // Tapping the label toggles the checkbox, which fires the change listener above and so
        // saves and applies the new state.
        mShowPasswordTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShowPasswordTextClicked();
            }
        });

        // Applies the restored checkbox state to the password field, because the change listener
        // never fired for it.
        showHidePassword();

        return v;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Re-read on every resume, so the SSID reflects a network chosen while this screen was
        // hidden, including through the Wi-Fi picker.
        getWifiState();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Listener) {
            mListener = (Listener)context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancels the pending assistance dialog so it cannot appear after the fragment has left
        // its activity.
        if (mQRCodeAssistanceDialogRunnable != null) mQRCodeAssistanceDialogRunnable.cancel();
        mListener = null;
    }

    private void onShowPasswordTextClicked()
    {
        mShowPasswordCheckBox.setChecked(!mShowPasswordCheckBox.isChecked());
    }

    private void onShowPasswordCheckChanged(boolean checked)
    {
        SettingsUtil.sharedInstance().updateShowPassword(checked);
        showHidePassword();
    }

    private void showHidePassword()
    {
        if (mShowPasswordCheckBox.isChecked())
        {
            // A null transformation shows the password as plain text, and a
            // PasswordTransformationMethod masks it.
            mPasswordEditText.setTransformationMethod(null);
        } else
        {
            mPasswordEditText.setTransformationMethod(new PasswordTransformationMethod());
        }
    }

    private void getWifiState()
    {
        mWifiManager = ((WifiManager)getActivity().getSystemService(Context.WIFI_SERVICE));
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        // "<unknown ssid>" is the placeholder Android reports when the SSID cannot be read, so it
        // is treated like no connection. The resulting dialog cannot be cancelled and can only be
        // left through its two buttons.
        if (wifiInfo == null || TextUtils.isEmpty(wifiInfo.getSSID()) || wifiInfo.getSSID().equals("<unknown ssid>"))
        {
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.wifi_disabled_dialog_title))
                    .setMessage(getString(R.string.wifi_disabled_dialog_message))
                    .setPositiveButton(getString(R.string.wifi_disabled_dialog_connect), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            // Connect closes the dialog and asks the activity to open the Wi-Fi
                            // picker. Cancel relies on the dialog's own dismissal and tells the
                            // host to finish.
                            if (dialog != null) dialog.cancel();
                            if (mListener != null) mListener.onOpenWifiSettings();
                        }
                    })
                    .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            if (mListener != null) mListener.onCancelled();
                        }
                    })
                    .setCancelable(false).show();
        } else
        {
            // The quoted form is stored and shown as is. The quotes are removed only when the QR
            // string is built.
            mSSID = wifiInfo.getSSID();
            Log.i(TAG, "current SSID=" + mSSID);
            mSSIDTextView.setText(mSSID);
        }
    }

    private boolean connectToThisNetwork()
    {
        boolean ret;
        // Returns true only when the password is non-empty and the QR code was requested.
        // createAndDisplayQRCode may still do nothing if an animation is running.
        if (mPasswordEditText.getText() != null && !TextUtils.isEmpty(mPasswordEditText.getText().toString()))
        {
            createAndDisplayQRCode();
            ret = true;
        } else
        {
            DialogUtil.showSimpleAlertWithOk(getActivity(), getString(R.string.wifi_setup_enter_password_dialog_title), getString(R.string.wifi_setup_enter_password_dialog_message), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Posting runs the focus request after the alert's click handling on the main
                    // thread has finished.
                    mPasswordEditText.post(new Runnable()
                    {
                        public void run()
                        {
                            mPasswordEditText.requestFocus();
                        }
                    });
                }
            });
            ret = false;
        }
        return ret;
    }

    private void showAssistanceDialog()
    {
        DialogUtil.showSimpleAlert(getActivity(), getString(R.string.qr_code_assistance_dialog_title), getString(R.string.qr_code_assistance_dialog_message), getString(android.R.string.cancel));
    }

    private void createAndDisplayQRCode()
    {
        if (!mQRCodeWidgetAnimating)
        {
            String ssid;
            // The first and last characters are dropped to remove the quotes. For example, the
            // quoted "HomeNet" (9 characters including quotes) becomes HomeNet. A null SSID, or
            // one of two or fewer characters, yields "".
            if (mSSID != null && mSSID.length() > 2)
            {
                ssid = mSSID.substring(1, mSSID.length() - 1);
            } else
            {
                ssid = "";
            }

            // With SSID HomeNet and password secret12, this builds "SSID=HomeNet&KEY=secret12".
            String qrcode = "SSID=" + ssid + "&KEY=" + mPasswordEditText.getText().toString();
            // A new widget is needed on first use and whenever the fragment's view has been
            // recreated. In that case the old widget's parent is no longer the current root view.
            boolean newQRCodeWidget = (mQRCodeWidget == null || mQRCodeWidget.getParent() != getView());

            // The widget is created and its listeners set once for each view of the fragment;
            // later calls only update the encoded string.
            if (newQRCodeWidget)
            {
                mQRCodeWidget = new QRCodeWidget(getContext());
                mQRCodeWidget.setOnCancelClickedListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        onCancelClicked();
                    }
                });
                mQRCodeWidget.setOnContinueClickedListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        onContinueClicked();
                    }
                });
                mQRCodeWidget.setStringValue(qrcode);
            } else
            {
                mQRCodeWidget.setStringValue(qrcode);
            }

            View v = getView();
            // The widget is only added and animated when the root view is a RelativeLayout.
            // Otherwise the string is set but nothing is shown.
            if (v != null && v instanceof RelativeLayout)
            {
                RelativeLayout rootLayout = (RelativeLayout)v;
                if (newQRCodeWidget)
                {
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    rootLayout.addView(mQRCodeWidget, params);
                }

                // Cancelling before replacing means each show restarts the 20-second countdown
                // rather than stacking several dialogs.
                if (mQRCodeAssistanceDialogRunnable != null) mQRCodeAssistanceDialogRunnable.cancel();
                mQRCodeAssistanceDialogRunnable = new RunnableCancelable()
                {
                    @Override
                    protected void runIfNotCancelled()
                    {
                        showAssistanceDialog();
                    }
                };
                ThreadUtil.executeOnMainThreadDelayed(mQRCodeAssistanceDialogRunnable, SHOW_ASSISTANCE_DIALOG_TIME_MILLIS);

                Animation slideUpAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up_anim);
                // Visibility, focus and clickability are enabled before the slide-in, so touches
                // land on the overlay rather than the form beneath it.
                mQRCodeWidget.setVisibility(View.VISIBLE);
                mQRCodeWidget.setFocusable(true);
                mQRCodeWidget.setClickable(true);

                // Set before the animation starts so a second Enter during the slide-up is
                // ignored. It is cleared only in onAnimationEnd.
                mQRCodeWidgetAnimating = true;
                slideUpAnimation.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation ) {}
                    public void onAnimationRepeat(Animation animation ) {}
                    public void onAnimationEnd(Animation animation ) {
                        mQRCodeWidgetAnimating = false;
                    }
                });

                mQRCodeWidget.startAnimation(slideUpAnimation);
            }
        }
    }

    private void hideQRCodeWidget()
    {
        // Ignored while any animation runs. A back press during the slide-up is then consumed but
        // leaves the widget visible.
        if (!mQRCodeWidgetAnimating)
        {
            if (mQRCodeAssistanceDialogRunnable != null)
            {
                // Cleared as well as cancelled, so onDetach and the next show find nothing
                // pending.
                mQRCodeAssistanceDialogRunnable.cancel();
                mQRCodeAssistanceDialogRunnable = null;
            }

            Animation slideDownAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_down_anim);

            mQRCodeWidgetAnimating = true;
            slideDownAnimation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation ) {}
                public void onAnimationRepeat(Animation animation ) {}
                public void onAnimationEnd(Animation animation )
                {
                    mQRCodeWidgetAnimating = false;
                    // The widget is hidden only when the slide-down ends. Until then it stays
                    // visible, and back presses keep being consumed.
                    mQRCodeWidget.setVisibility(View.GONE);
                    mQRCodeWidget.setFocusable(false);
                    mQRCodeWidget.setClickable(false);
                }
            });

            mQRCodeWidget.startAnimation(slideDownAnimation);
        }
    }

    private void onCancelClicked()
    {
        if (mListener != null) mListener.onCancelled();
    }

    private void onContinueClicked()
    {
        if (mListener != null) mListener.onContinueClicked();
    }

    /**
     * Returns true when the QR widget was visible, which tells the activity not to navigate back.
     * The hide itself is skipped if an animation is running.
     */
    public boolean onBackPressed()
    {
        boolean consumed = false;
        if (mQRCodeWidget != null && mQRCodeWidget.getVisibility() == View.VISIBLE)
        {
            hideQRCodeWidget();
            consumed = true;
        }

        return consumed;
    }

    private void connectToDifferentNetwork()
    {
        if (mListener != null) mListener.onOpenWifiSettings();
    }

    /**
     * Called by the activity after a successful return from the Wi-Fi picker. It re-reads the
     * network and shows the connect dialog again if there is still no usable SSID.
     */
    public void onReturnedFromWifiConnection()
    {
        getWifiState();
    }

    /**
     * Implemented by the host activity. Cancel ends setup, continue moves to the next step, and
     * open-settings launches the Wi-Fi picker.
     */
    public interface Listener
    {
        void onCancelled();
        void onContinueClicked();

        void onOpenWifiSettings();
    }
}
