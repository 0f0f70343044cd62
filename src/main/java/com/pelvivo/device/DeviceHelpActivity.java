/*
 * Shows a help screen with two exits. Back, from the header or the system key, broadcasts
 * SearchActivity.SEARCH_FINISH and then closes. The continue button closes with the same animation
 * but sends nothing.
 */
package com.pelvivo.device;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.pelvivo.fastwheel.BaseActivity;
import com.pelvivo.fastwheel.R;

public class DeviceHelpActivity extends BaseActivity implements
        View.OnClickListener {
    
    int type;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        setupViews();
        Log.e("", " type:" + type);
    }
    
    private void setupViews() {
        RelativeLayout btnback = (RelativeLayout) findViewById(R.id.device_help_back);
        btnback.setOnClickListener(this);
        Button btn_continue = (Button) findViewById(R.id.btn_device_continue);
        btn_continue.setOnClickListener(this);
    }
    
    /**
     * The header back button also routes here, so both back paths send the same broadcast.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = new Intent(SearchActivity.SEARCH_FINISH);
        sendBroadcast(intent);
        finish();
        overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.device_help_back:
            onBackPressed();
            break;
        // Skips onBackPressed, so no SEARCH_FINISH broadcast is sent on this path.
        case R.id.btn_device_continue:
            finish();
            overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
            break;
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
