/*
 * Adds view binding, click routing and thread switching to the Setting screen, plus a builder that
 * launches it. In onCreate the instance registers itself as a view-change listener, then calls
 * setContentView. That triggers onViewChanged, which looks up each widget, attaches click
 * listeners that all forward to the inherited onClick, and finally calls initView. getUserInfo
 * runs the inherited version on a background executor, while HandleUserInfo posts the inherited
 * version to the main looper, so loading runs off the UI thread and handling runs on it.
 * IntentBuilder_ starts the screen from a context or from either kind of fragment.
 */
package com.dortarex.mixin.app.ui.setting;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortarex.mixin.app.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class Setting_
    extends Setting
    implements HasViews, OnViewChangedListener
{

    /**
     * Holds the listeners registered during init_ and notifies them each time a content view is
     * set.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Bound to the main looper, so posted work runs on the UI thread whichever thread posts it.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this instance's notifier so the registration in init_ lands on
        // onViewChangedNotifier_. The previous notifier is put back right after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Runs after the notifier is restored; through the overridden setContentView it triggers
        // onViewChanged, so the widget fields stay null until this call.
        setContentView(R.layout.setting);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    /**
     * Every setContentView overload notifies listeners only after the superclass has installed the
     * view, so findViewById in onViewChanged searches the new hierarchy.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, android.view.ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * The fragment variants below take the activity from the fragment and keep the fragment so
     * startForResult can route the result back to it.
     */
    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new IntentBuilder_(supportFragment);
    }

    public static IntentBuilder_ intent(android.app.Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // An id missing from the layout leaves its field null; each listener below is attached
        // only when its view was found.
        aboutUsFl = ((FrameLayout) hasViews.findViewById(R.id.fl_setting_about_us));
        moreAppFl = ((FrameLayout) hasViews.findViewById(R.id.fl_setting_more_app));
        titleTv = ((TextView) hasViews.findViewById(R.id.tv_title_promtp));
        chenHuTv = ((TextView) hasViews.findViewById(R.id.tv_setting_user_chenhu));
        lockScreenFl = ((FrameLayout) hasViews.findViewById(R.id.fl_setting_lock_screen));
        avatarIv = ((ImageView) hasViews.findViewById(R.id.iv_setting_user_head));
        myInfoLl = ((LinearLayout) hasViews.findViewById(R.id.ll_setting_my_info));
        checkUpdateFl = ((FrameLayout) hasViews.findViewById(R.id.fl_setting_check_update));
        clearAllMessageFl = ((FrameLayout) hasViews.findViewById(R.id.fl_setting_clear_all_message));
        disguisePasswordFl = ((FrameLayout) hasViews.findViewById(R.id.fl_setting_add_disguise_password));
        updatePasswordFl = ((FrameLayout) hasViews.findViewById(R.id.fl_setting_update_password));
        accountTv = ((TextView) hasViews.findViewById(R.id.tv_setting_user_account));
        backBt = ((Button) hasViews.findViewById(R.id.btn_back_btn));
        loginOutFl = ((FrameLayout) hasViews.findViewById(R.id.fl_setting_login_out));
        lockValueTv = ((TextView) hasViews.findViewById(R.id.tv_setting_lock_value));
        passwordLineTv = ((TextView) hasViews.findViewById(R.id.tv_password_line));
        // All ten listeners forward to the same inherited onClick, which must tell the views apart
        // by the View it receives.
        if (backBt!= null) {
            backBt.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    Setting_.this.onClick(view);
                }

            }
            );
        }
        if (lockScreenFl!= null) {
            lockScreenFl.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    Setting_.this.onClick(view);
                }

            }
            );
        }
        if (aboutUsFl!= null) {
            aboutUsFl.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    Setting_.this.onClick(view);
                }

            }
            );
        }
        if (checkUpdateFl!= null) {
            checkUpdateFl.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    Setting_.this.onClick(view);
                }

            }
            );
        }
        if (clearAllMessageFl!= null) {
            clearAllMessageFl.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    Setting_.this.onClick(view);
                }

            }
            );
        }
        if (disguisePasswordFl!= null) {
            disguisePasswordFl.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    Setting_.this.onClick(view);
                }

            }
            );
        }
        if (updatePasswordFl!= null) {
            updatePasswordFl.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    Setting_.this.onClick(view);
                }

            }
            );
        }
        if (moreAppFl!= null) {
            moreAppFl.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    Setting_.this.onClick(view);
                }

            }
            );
        }
        if (loginOutFl!= null) {
            loginOutFl.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    Setting_.this.onClick(view);
                }

            }
            );
        }
        if (myInfoLl!= null) {
            myInfoLl.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    Setting_.this.onClick(view);
                }

            }
            );
        }
        // Called last, after every field is bound and has its click listener.
        initView();
    }

    @Override
    public void HandleUserInfo(final Message msg) {
        // Posting instead of calling directly moves the inherited handler onto the main thread;
        // msg is captured final so the same Message reaches it.
        handler_.post(new Runnable() {


            public void run() {
                Setting_.super.HandleUserInfo(msg);
            }

        }
        );
    }

    @Override
    public void getUserInfo() {
        // Schedules the inherited getUserInfo on a background thread with an empty id, zero delay
        // and an empty serial, so this call returns before the work finishes.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            public void execute() {
                try {
                    Setting_.super.getUserInfo();
                } catch (Throwable e) {
                    // Any Throwable from the background call is passed to the default uncaught
                    // exception handler along with the worker thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<IntentBuilder_>
    {

        private android.app.Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, Setting_.class);
        }

        /**
         * getActivity() is read here, so the fragment must already be attached to an activity when
         * the builder is created.
         */
        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), Setting_.class);
            fragmentSupport_ = fragment;
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), Setting_.class);
            fragment_ = fragment;
        }

        @Override
        public void startForResult(int requestCode) {
            // Tries the support fragment first, then the platform fragment, so the result returns
            // to that fragment; with neither set, the superclass starts the activity from the
            // context.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode);
                } else {
                    super.startForResult(requestCode);
                }
            }
        }

    }

}
