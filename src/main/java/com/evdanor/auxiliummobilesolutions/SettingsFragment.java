package com.evdanor.auxiliummobilesolutions;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * The settings the app reads from "AMS", each with the default its readers use; a change is
 * stored at once.
 */
public class SettingsFragment extends Fragment {
    private SharedPreferences prefs;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        prefs = requireContext().getSharedPreferences("AMS", Context.MODE_PRIVATE);
        bindSwitch(view, R.id.set_talk_outside, "talkOutside", true);
        bindSwitch(view, R.id.set_chat_notification, "chatNotification", true);
        bindSwitch(view, R.id.set_alarm_enabled, "alarmEnabled", true);
        bindSwitch(view, R.id.set_gps_enabled, "gpsEnabled", false);
        bindSwitch(view, R.id.set_hide_logout, "hideLogout", false);
        bindSwitch(view, R.id.set_lock_settings, "lockSettings", false);

        EditText maxTrackLength = view.findViewById(R.id.set_max_track_length);
        maxTrackLength.setText(String.valueOf(prefs.getInt("maxTrackLength", 15)));
        onTextChanged(maxTrackLength, text -> {
            try {
                prefs.edit().putInt("maxTrackLength", Integer.parseInt(text)).apply();
            } catch (NumberFormatException e) {
                // Not a number (yet): the stored length stays.
            }
        });

        EditText password = view.findViewById(R.id.set_lock_password);
        password.setText(prefs.getString("settingsLockPassword", ""));
        onTextChanged(password, text -> prefs.edit().putString("settingsLockPassword", text).apply());
    }

    private void bindSwitch(View view, int id, String key, boolean byDefault) {
        CompoundButton button = view.findViewById(id);
        button.setChecked(prefs.getBoolean(key, byDefault));
        button.setOnCheckedChangeListener((b, checked) -> {
            prefs.edit().putBoolean(key, checked).apply();
            // Talking from outside the app needs drawing over other apps.
            if (checked && key.equals("talkOutside")) {
                ((MainActivity) requireActivity()).promptOverlayPermission();
            }
        });
    }

    private interface TextListener {
        void onText(String text);
    }

    private static void onTextChanged(EditText input, TextListener listener) {
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                listener.onText(s.toString());
            }
        });
    }
}
