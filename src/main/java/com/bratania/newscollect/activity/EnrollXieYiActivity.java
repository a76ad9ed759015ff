/*
 * Shows the enroll_xieyi layout, whose only wired control is a button that finishes this activity.
 */
package com.bratania.newscollect.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.bratania.mobilereporter.R;
import com.bratania.newscollect.common.ScreenManager;

public class EnrollXieYiActivity extends Activity {
    private Button  btn_backEnroll;
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ScreenManager.getInstance().popActivity(this);
    }
    protected void onCreate(Bundle savedInstanceState) {
        // Pushed here and popped in onDestroy, so the ScreenManager calls stay paired over the
        // activity's life.
        ScreenManager.getInstance().pushActivity(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.enroll_xieyi);
       super.onCreate(savedInstanceState);
       btn_backEnroll = (Button) findViewById(R.id.btn_backEnroll);
       btn_backEnroll.setOnClickListener(new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            finish();
        }
    });
    }
}
