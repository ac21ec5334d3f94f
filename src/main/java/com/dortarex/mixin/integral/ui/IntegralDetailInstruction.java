/*
 * Shows the points introduction layout and closes when its back button is pressed.
 */
package com.dortarex.mixin.integral.ui;

import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.ui.base.BaseActivity;

/**
 * *************************************************
 * 功       能:积分介绍<br>
 * *************************************************
 */
public class IntegralDetailInstruction extends BaseActivity implements View.OnClickListener {


    private Button btn_back = null;
    private long userId = 0l;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.integral_main_activity);
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        userId = ac.getLoginUserId();
        btn_back = (Button) findViewById(R.id.btn_back_btn);
        btn_back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the back button is registered with this listener, and pressing it finishes the
        // activity.
        switch (v.getId()) {
            case R.id.btn_back_btn:
                this.finish();
                break;
        }
    }
}
