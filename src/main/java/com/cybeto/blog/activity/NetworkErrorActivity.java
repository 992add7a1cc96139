/*
 * Shows the network error screen, whose only action is a retry button that starts SplashActivity
 * and closes this screen.
 */
package com.cybeto.blog.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.cybeto.blog.R;

public class NetworkErrorActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_error);

        // retry goes back to the splash screen, which downloads the app data again
        findViewById(R.id.btn_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(NetworkErrorActivity.this, SplashActivity.class));
                // Finishing takes this screen off the back stack, so Back from the splash screen
                // can't return to the stale error.
                finish();
            }
        });
    }
}
