/*
 * Entry screen with one button that replaces itself with the device search screen.
 */
package com.zenlaro.Main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.zenlaro.R;

/**
 * The launcher: its button opens the device search.
 */
public class WelcomeActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        findViewById(R.id.welcome_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(WelcomeActivity.this, SearchActivity.class));
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                // Finishing here removes the welcome screen from the back stack, so Back from the
                // search screen does not return to it.
                finish();
            }
        });
    }
}
