/*
 * Serves only as a launch step: it opens LoginActivity, starts ChatDisconnectionService from the
 * application context, and finishes once that start call returns without an exception. It never
 * sets a layout of its own.
 */
package com.evdanor.auxiliummobilesolutions;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent=new Intent(this,LoginActivity.class);
        startActivity(intent);
        try {
            startService(
                    new Intent(
                            this.getApplicationContext(),
                            ChatDisconnectionService.class
                    )
            );
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
