package com.evdanor.auxiliummobilesolutions;

import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.ui.CameraFragments;

public class CameraActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        // Only on first creation; after recreation the fragment manager restores the existing
        // fragment.
        if (null == savedInstanceState) {
            SharedPreferences preferences = getSharedPreferences("AMS", MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();

            Intent intent = getIntent();
            Bundle bundle = new Bundle();
            // Defaults are the back lens, resize 0, timer 1 and auto on.
            bundle.putInt("camera", intent.getIntExtra("camera", CameraCharacteristics.LENS_FACING_BACK));
            bundle.putInt("resize", intent.getIntExtra("resize", 0));
            bundle.putInt("timer", intent.getIntExtra("timer", 1));
            bundle.putBoolean("auto", intent.getBooleanExtra("auto", true));

            // "repeat" goes to shared preferences instead of the fragment arguments.
            editor.putBoolean("repeat", intent.getBooleanExtra("repeat", false));
            editor.apply();

            Fragment camera2Fragment = CameraFragments.newInstance();
            camera2Fragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, camera2Fragment)
                    .commit();
        }
    }

}
