/*
 * Collects a camera name and provisions the camera with the server. Arguments set by
 * createInstance are copied into fields when the view is built. Pressing Enter in the name field
 * checks the text and calls VueClient.provisionCamera with the serial number, auth key and name.
 * The callback is registered with the base fragment while the request runs, and it reports success
 * or failure to the host activity through Listener. onAttach picks up that Listener only if the
 * context implements it.
 */
package com.cydenia.vue.activity.cameras.addcamera.addcameraname;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cydenia.vue.R;
import com.cydenia.vue.activity.VueBaseFragment;
import com.cydenia.vue.util.DialogUtil;
import com.cydenia.vuesdk.VueClient;
import com.cydenia.vuesdk.callbacks.VueCallback;
import com.cydenia.vuesdk.model.response.VueErrorResponse;
import com.cydenia.vuesdk.model.response.VueResponse;

public class AddCameraNameFragment extends VueBaseFragment
{
    public static final String ARG_NAME = "name";
    public static final String ARG_SERIAL_NUMBER = "serial_number";
    public static final String ARG_AUTH_KEY = "auth_key";

    private String mName;
    private String mSerialNumber;
    private String mAuthKey;

    private EditText mCameraNameEditText;
    private Listener mListener;

    private boolean mFailed;

    public AddCameraNameFragment() {}

    /**
     * Values go into the arguments Bundle rather than fields, so they are still there when the
     * system recreates the fragment.
     */
    public static AddCameraNameFragment createInstance(String name, String serialNumber, String authKey)
    {
        AddCameraNameFragment fragment = new AddCameraNameFragment();
        Bundle args = new Bundle();
        args.putString(ARG_NAME, name);
        args.putString(ARG_SERIAL_NUMBER, serialNumber);
        args.putString(ARG_AUTH_KEY, authKey);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected String getDisplayTitle() {
        return "";
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_add_camera_name;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        if (v == null) return null;

        Bundle args = getArguments();
        if (args != null)
        {
            // The "" defaults also cover a null value stored by createInstance. When arguments
            // exist, these fields therefore end up non-null.
            mName = args.getString(ARG_NAME, "");
            mSerialNumber = args.getString(ARG_SERIAL_NUMBER, "");
            mAuthKey = args.getString(ARG_AUTH_KEY, "");
        }

        mCameraNameEditText = v.findViewById(R.id.camera_name_edit_text);
        mCameraNameEditText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean ret = true;
                // Consume the "enter" key; act on its key-up event
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_UP) onDonePressed();
                } else
                {
                    // Any other key is left unconsumed so ordinary typing still reaches the field.
                    ret = false;
                }
                return ret;
            }
        });

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // mListener stays null when the host does not implement Listener and is cleared on detach.
        // Each listener call below checks for null, so a result that arrives after detach is
        // dropped.
        if (context instanceof Listener) {
            mListener = (Listener)context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    private void onDonePressed()
    {
        String name = mCameraNameEditText.getText().toString();
        // TextUtils.isEmpty treats null and "" alike. A name made only of spaces passes and is
        // sent as typed.
        if (!TextUtils.isEmpty(name))
        {
            tryProvisionCamera(name);
        } else
        {
            DialogUtil.showSimpleAlert(getActivity(), getString(R.string.provision_camera_dialog_title), getString(R.string.provision_camera_enter_name_dialog_message));
        }
    }

    private void tryProvisionCamera(final String name)
    {
        VueCallback<VueResponse> provisionCameraCallback = new VueCallback<VueResponse>() {
            @Override
            protected void onSuccessAction(VueResponse response)
            {
                // Both handlers unregister the callback first, so the base fragment stops holding
                // it once the request has answered.
                removeVueCallback(this);
                // Once a failure has been seen, later results from any request in this fragment
                // instance are ignored. For example, if Enter is pressed twice and the first
                // request fails, its dialog shows and a later success from the second request does
                // nothing.
                if (!mFailed)
                {
                    // The serial number is passed as the id argument, and the activity forwards it
                    // as the camera to open automatically.
                    if (mListener != null) mListener.onCameraProvisionSuccessful(name, mSerialNumber);
                }
            }

            @Override
            protected void onFailedAction(VueErrorResponse error)
            {
                removeVueCallback(this);
                if (!mFailed)
                {
                    // Dismissing or cancelling the alert both tell the listener that provisioning
                    // failed, and the activity answers by finishing.
                    DialogUtil.showSimpleAlert(getActivity(), getString(R.string.provision_camera_dialog_title), error.errorMessage, new DialogInterface.OnDismissListener()
                    {
                        public void onDismiss(DialogInterface dialog)
                        {
                            if (mListener != null) mListener.onCameraProvisionFailed();
                        }
                    }, new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog)
                        {
                            if (mListener != null) mListener.onCameraProvisionFailed();
                        }
                    });
                }

                // This is set after the check, so this first failure still shows its dialog.
                mFailed = true;
            }
        };

        // The callback is registered with the base fragment before the request is sent, and each
        // handler above removes it again.
        addVueCallback(provisionCameraCallback);
        VueClient.sharedInstance().provisionCamera(mSerialNumber, mAuthKey, name, provisionCameraCallback);
    }

    /**
     * Implemented by the host activity. Success carries the typed name and the serial number.
     */
    public interface Listener
    {
        void onCameraProvisionSuccessful(String name, String id);
        void onCameraProvisionFailed();
    }
}
