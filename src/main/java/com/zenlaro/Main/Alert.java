/*
 * Shows the activity_alert layout and does nothing else: it reads no extras and sets no listeners.
 */
package com.zenlaro.Main;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.zenlaro.R;

public class Alert extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert);
    }
}
