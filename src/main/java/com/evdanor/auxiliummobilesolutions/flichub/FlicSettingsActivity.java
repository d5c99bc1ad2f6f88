/*
 * Shows a settings screen inside a toolbar-topped layout. onCreate sets the layout and installs
 * the toolbar as the action bar with a white back arrow that triggers the back action. It adds the
 * settings fragment to the container only on first creation.
 */
package com.evdanor.auxiliummobilesolutions.flichub;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;

import com.evdanor.auxiliummobilesolutions.R;

import androidx.appcompat.content.res.AppCompatResources;
import app.calnolin.FlicSettingsFragment;

public class FlicSettingsActivity extends AppCompatActivity {

    private void onBackClick(View v) {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flic_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        Drawable upArrow = AppCompatResources.getDrawable(this, R.drawable.abc_ic_ab_back_material);
        // The lookup can yield null; the toolbar then keeps its default icon, but the click
        // listener below is still attached.
        if (upArrow != null) {
            // mutate() gives this drawable its own state, so the white tint does not spread to
            // other users of the same resource.
            upArrow = DrawableCompat.wrap(upArrow.mutate());
            DrawableCompat.setTint(upArrow, Color.WHITE);
            toolbar.setNavigationIcon(upArrow);
        }
        toolbar.setNavigationOnClickListener(v -> onBackClick(v));

        // After recreation the fragment manager restores the fragment itself, so replacing it
        // again would build a second instance.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new FlicSettingsFragment()).commit();
        }
    }
}
