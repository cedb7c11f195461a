/*
 * Shows the splash screen and makes sure the user leaves it for sign-in or account creation. When
 * the view is created it schedules two main-thread runnables: after 800 ms the logo slides up and
 * the progress bar fades in, and after 2000 ms a timeout redirect fires. The host calls
 * onConnectionResponse when the server answers or fails, which cancels that timeout so the host
 * can redirect on its own. Redirects go through the Listener, which is the attached context when
 * it implements the interface, and is null otherwise or after detach.
 */
package com.cydenia.vue.activity.welcome;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.cydenia.vue.R;
import com.cydenia.vue.activity.VueBaseFragment;
import com.cydenia.vue.model.RunnableCancelable;
import com.cydenia.vue.util.SettingsUtil;
import com.cydenia.vue.util.ThreadUtil;

public class WelcomeFragment extends VueBaseFragment {
    /**
     * Both delays are counted from onCreateView, so with these values the animation starts 1200 ms
     * before the timeout redirect.
     */
    private static final int WELCOME_DISPLAY_TIME_OUT_MILLIS = 2000;
    private static final int LOADING_ANIMATION_DELAY = 800;

    private RunnableCancelable mDelayedAnimationRunnable;

    private ImageView mVueLogoImageView;
    private ProgressBar mLoadingProgressBar;

    private Listener mListener;

    public interface Listener {
        void openCreateUserScreen();
        void openLoginScreen();
    }

    /**
     * Users who have signed in before, as reported by hasUserAuthenticated, go to sign-in and all
     * others go to account creation; with no listener nothing happens.
     */
    RunnableCancelable mConnectTimeoutRunnable = new RunnableCancelable() {
        @Override
        public void runIfNotCancelled() {
            if (SettingsUtil.sharedInstance().hasUserAuthenticated()) {
                if (mListener != null) {
                    mListener.openLoginScreen();
                }
            } else {
                if (mListener != null) {
                    mListener.openCreateUserScreen();
                }
            }
        }
    };

    public static WelcomeFragment createInstance() {
        return new WelcomeFragment();
    }

    @Override
    protected String getDisplayTitle() {
        return getString(R.string.welcome_title);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_welcome;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // With no inflated view, neither runnable is scheduled, so this screen never redirects on
        // its own.
        if (view != null) {
            mVueLogoImageView = view.findViewById(R.id.vue_logo);
            mLoadingProgressBar = view.findViewById(R.id.loading_progress_bar);

            // Kick off a timer to transition to the sign or login screen if the server connection times out.
            ThreadUtil.executeOnMainThreadDelayed(mConnectTimeoutRunnable, WELCOME_DISPLAY_TIME_OUT_MILLIS);

            // Setup the animation before the timeout will bring user away from this screen.
            setupDelayedLoadingAnimation();
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // If the host does not implement Listener, mListener stays null and the timeout redirect
        // does nothing.
        if (context instanceof WelcomeFragment.Listener){
            mListener = (WelcomeFragment.Listener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Only the animation runnable is cancelled here; a pending timeout still runs but finds
        // mListener null.
        if (mDelayedAnimationRunnable != null) {
            mDelayedAnimationRunnable.cancel();
        }
        mListener = null;
    }

    private void setupDelayedLoadingAnimation() {
        mDelayedAnimationRunnable = new RunnableCancelable() {
            @Override
            protected void runIfNotCancelled() {
                // Play the animation on the vue logo.
                Animation vueSlideUpAnimation = AnimationUtils.loadAnimation(WelcomeFragment.this.getContext(), R.anim.vue_slide_up_animation);
                mVueLogoImageView.startAnimation(vueSlideUpAnimation);

                // Fade in the progress bar
                Animation showProgressBarAnimation = AnimationUtils.loadAnimation(WelcomeFragment.this.getContext(), R.anim.welcome_spinner_fade_in_animation);
                mLoadingProgressBar.setVisibility(View.VISIBLE);
                mLoadingProgressBar.startAnimation(showProgressBarAnimation);
            }
        };

        // Delay the playing of the vue logo and progress bar animation.
        ThreadUtil.executeOnMainThreadDelayed(mDelayedAnimationRunnable, LOADING_ANIMATION_DELAY);
    }

    /**
     * Cancels the runnable and also removes it from the main-thread queue, so a timeout that has
     * not run yet never redirects after the host already has.
     */
    public void onConnectionResponse() {
        // The connection response was received so cancel the timeout to
        // transition users to the sign or login screen.
        mConnectTimeoutRunnable.cancel();
        ThreadUtil.removeDelayedRunnableFromMainThread(mConnectTimeoutRunnable);
    }

}
