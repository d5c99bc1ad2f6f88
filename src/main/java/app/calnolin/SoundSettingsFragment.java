/*
 * Lets the user view, preview and choose three sounds (single, double and hold), read and written
 * through FlicPrefs. Each pick button opens a type chooser, then a dialog listing system ringtones
 * or notification sounds with a search box and a play button on each row. Confirming the dialog
 * stores the URI, calls FlicNotifier.reloadChannels and refreshes the labels. All previews share
 * one MediaPlayer, the URI it plays and a paused flag; togglePlayback starts, pauses and resumes
 * it, and stopPlayback tears it down when a pick ends, the dialog closes, a sound completes or the
 * fragment stops. Request codes 501, 502 and 503 tie each path to its sound.
 */
package app.calnolin;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.evdanor.auxiliummobilesolutions.R;

import java.util.ArrayList;

import app.selrera.FlicNotifier;
import app.selrera.FlicPrefs;

public class SoundSettingsFragment extends Fragment {
    private TextView singleLabel;
    private TextView doubleLabel;
    private TextView holdLabel;

    private ImageButton playSingleButton;
    private ImageButton playDoubleButton;
    private ImageButton playHoldButton;
    /**
     * Remembers the dialog row button that currently shows the pause icon, so updateButtonIcons
     * can reset it later. The code never stores one of the three screen play buttons here.
     */
    private ImageButton activePlayButton;

    /**
     * Shared playback state: playingUri is set only after start() succeeds and is cleared with
     * player in stopPlayback. paused is true only between a pause and the next resume or stop.
     */
    private MediaPlayer player;
    private Uri playingUri;
    private boolean paused = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_flic_sound_settings, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        setHasOptionsMenu(true);
        singleLabel = v.findViewById(R.id.txtSoundSingle);
        doubleLabel = v.findViewById(R.id.txtSoundDouble);
        holdLabel = v.findViewById(R.id.txtSoundHold);

        playSingleButton = v.findViewById(R.id.btnPlaySingle);
        playDoubleButton = v.findViewById(R.id.btnPlayDouble);
        playHoldButton = v.findViewById(R.id.btnPlayHold);

        // The play buttons are null-checked, so the layout may omit them. The pick buttons below
        // are not checked and must exist in the layout.
        if (playSingleButton != null) playSingleButton.setOnClickListener(click -> onPlaySingleClicked(click));
        if (playDoubleButton != null) playDoubleButton.setOnClickListener(click -> onPlayDoubleClicked(click));
        if (playHoldButton != null) playHoldButton.setOnClickListener(click -> onPlayHoldClicked(click));

        v.findViewById(R.id.btnPickSingle).setOnClickListener(click -> onPickSingleClicked(click));
        v.findViewById(R.id.btnPickDouble).setOnClickListener(click -> onPickDoubleClicked(click));
        v.findViewById(R.id.btnPickHold).setOnClickListener(click -> onPickHoldClicked(click));
        // Runs after the label fields are assigned, because refreshLabels writes to them.
        refreshLabels();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A missing intent or a missing picked URI leaves the stored sounds unchanged and playback
        // running. Any other result reaches the reload and refresh steps, even one with an unknown
        // request code.
        if (intent == null) return;
        Uri uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        if (uri == null) return;
        if (requestCode == 501) {
            FlicPrefs.setSingleSoundUri(requireContext(), uri);
        } else if (requestCode == 502) {
            FlicPrefs.setDoubleSoundUri(requireContext(), uri);
        } else if (requestCode == 503) {
            FlicPrefs.setHoldSoundUri(requireContext(), uri);
        }
        FlicNotifier.reloadChannels(requireContext());
        refreshLabels();
        stopPlayback();
    }

    private void showRingtonePicker(int requestCode, int ringtoneType) {
        // collect stored current selection
        Uri[] selectedHolder = new Uri[]{ null };
        // Preloads the stored URI so that URI's row shows the check mark and OK keeps it. Any
        // failure leaves it null, which means nothing is preselected.
        try {
            if (requestCode == 501) selectedHolder[0] = FlicPrefs.getSingleSoundUri(requireContext());
            else if (requestCode == 502) selectedHolder[0] = FlicPrefs.getDoubleSoundUri(requireContext());
            else if (requestCode == 503) selectedHolder[0] = FlicPrefs.getHoldSoundUri(requireContext());
        } catch (Throwable ignored) {}

        RingtoneManager manager = new RingtoneManager(requireContext());
        manager.setType(ringtoneType);
        Cursor cursor = manager.getCursor();

        final ArrayList<Uri> uris = new ArrayList<>();
        final ArrayList<String> titles = new ArrayList<>();
        // A null cursor gives zero entries, so the dialog opens with an empty list.
        int count = cursor != null ? cursor.getCount() : 0;
        for (int i = 0; i < count; i++) {
            // The index i addresses the same cursor row in both getRingtoneUri and getRingtone, so
            // uris and titles stay aligned by position.
            Uri uri = manager.getRingtoneUri(i);
            Ringtone ringtone = manager.getRingtone(i);
            // Fallback titles are 1-based: index 0 becomes "Item 1".
            String title = ringtone != null ? ringtone.getTitle(requireContext()) : ("Item " + (i + 1));
            uris.add(uri);
            titles.add(title);
        }

        // build a container layout with EditText on top and ListView below
        LinearLayout container = new LinearLayout(requireContext());
        container.setOrientation(LinearLayout.VERTICAL);
        // Converts 8dp to pixels; for example, density 2.0 gives 16px. The adapter reuses this
        // value for row padding.
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        container.setPadding(padding, padding, padding, padding);

        // The one-element arrays act as mutable holders that the lambdas, the adapter and the OK
        // handler all share. An index of -1 means no row has been tapped.
        final int[] selectedIndex = new int[]{ -1 };

        final EditText searchBox = new EditText(requireContext());
        searchBox.setHint("Search");
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        container.addView(searchBox, searchParams);

        final ListView listView = new ListView(requireContext());
        // The list is a fixed 360dp tall, so long lists scroll inside the dialog.
        LinearLayout.LayoutParams lvParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (360 * getResources().getDisplayMetrics().density));
        container.addView(listView, lvParams);

        final ArrayList<RingtoneItem> items = new ArrayList<>();
        for (int i = 0; i < uris.size(); i++) items.add(new RingtoneItem(uris.get(i), titles.get(i)));

        RingtoneAdapter adapter = new RingtoneAdapter(items, selectedIndex, selectedHolder, padding);
        listView.setAdapter(adapter);

        searchBox.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                // Refilters on every edit; the adapter then rebuilds its visible rows.
                adapter.filter(s.toString());
            }
        });

        // Build dialog
        AlertDialog.Builder dialog = new AlertDialog.Builder(requireContext())
            .setTitle(ringtoneType == RingtoneManager.TYPE_RINGTONE ? "Select ringtone" : "Select notification sound")
            .setView(container)
            .setNegativeButton("Cancel", (d, which) -> onPickerCancelled(d, which))
            .setPositiveButton("OK", (d, which) -> onPickerConfirmed(selectedHolder, selectedIndex, uris, requestCode, d, which))
            .setOnDismissListener(d -> stopPlayback());

        dialog.create().show();
    }

    /**
     * Chooses the URI in this order: the held URI (stored or tapped), then the tapped index, then
     * index 0. For example, with no stored sound, no tap and three entries, the first entry is
     * saved. With an empty list nothing is saved, but playback still stops.
     */
    private void onPickerConfirmed(Uri[] selected, int[] selectedIndex, ArrayList<Uri> uris, int requestCode, DialogInterface d, int which) {
        Uri chosen = selected[0];
        if (chosen == null) {
            int idx = selectedIndex[0] >= 0 ? selectedIndex[0] : 0;
            chosen = (idx >= 0 && idx < uris.size()) ? uris.get(idx) : null;
        }
        if (chosen != null) {
            if (requestCode == 501) FlicPrefs.setSingleSoundUri(requireContext(), chosen);
            else if (requestCode == 502) FlicPrefs.setDoubleSoundUri(requireContext(), chosen);
            else if (requestCode == 503) FlicPrefs.setHoldSoundUri(requireContext(), chosen);
            FlicNotifier.reloadChannels(requireContext());
            refreshLabels();
        }
        stopPlayback();
    }

    private void onPickerCancelled(DialogInterface d, int which) {
        stopPlayback();
    }

    private static class RingtoneItem {
        Uri uri;
        String title;
        RingtoneItem(Uri u, String t) { uri = u; title = t; }
    }

    /**
     * Holds the full list in all and the visible subset in filtered. Every position passed to the
     * BaseAdapter methods indexes filtered.
     */
    private class RingtoneAdapter extends BaseAdapter {
        final ArrayList<RingtoneItem> all;
        final ArrayList<RingtoneItem> filtered = new ArrayList<>();
        final int[] selectedIndex;
        final Uri[] selectedUri;
        final int padding;

        RingtoneAdapter(ArrayList<RingtoneItem> all, int[] selectedIndex, Uri[] selectedUri, int padding) {
            this.all = all;
            this.selectedIndex = selectedIndex;
            this.selectedUri = selectedUri;
            this.padding = padding;
            filtered.addAll(all);
        }

        /**
         * Matches a case-insensitive substring using the default locale, so the query "bell" keeps
         * "Big Bell". A null or whitespace-only query restores every item.
         */
        void filter(String q) {
            filtered.clear();
            if (q == null || q.trim().isEmpty()) {
                filtered.addAll(all);
            } else {
                String lower = q.toLowerCase();
                for (RingtoneItem it : all) {
                    if (it.title.toLowerCase().contains(lower)) filtered.add(it);
                }
            }
            notifyDataSetChanged();
        }

        @Override public int getCount() { return filtered.size(); }
        @Override public Object getItem(int position) { return filtered.get(position); }
        /**
         * The id is the position, so ids shift whenever the filter changes.
         */
        @Override public long getItemId(int position) { return position; }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout row;
            // Builds each row once and reuses it after that. The child views are found later by
            // the android.R.id.text1 and button1 ids, so a reused row must keep those ids.
            if (convertView instanceof LinearLayout) {
                row = (LinearLayout) convertView;
            } else {
                row = new LinearLayout(parent.getContext());
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setPadding(padding, padding/2, padding, padding/2);
                TextView title = new TextView(parent.getContext());
                title.setId(android.R.id.text1);
                LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                row.addView(title, tlp);

                ImageButton play = new ImageButton(parent.getContext());
                play.setId(android.R.id.button1);
                play.setBackgroundResource(android.R.color.transparent);
                play.setImageResource(android.R.drawable.ic_media_play);
                int sizePx = (int) (40 * getResources().getDisplayMetrics().density);
                row.addView(play, new LinearLayout.LayoutParams(sizePx, sizePx));
            }

            final RingtoneItem item = filtered.get(position);
            TextView tv = row.findViewById(android.R.id.text1);
            final ImageButton play = row.findViewById(android.R.id.button1);
            // A recycled row shows pause only if its own ringtone is the one playing.
            boolean playing = item.uri != null && item.uri.equals(playingUri) && !paused;
            play.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
            // Records this row's button so that stopping or switching playback can reset its icon.
            if (playing) activePlayButton = play;

            // Selection is matched by URI rather than by position, so the check mark follows the
            // item when filtering moves it.
            boolean isSelected = selectedUri[0] != null && item.uri != null && item.uri.equals(selectedUri[0]);
            String label = item.title != null ? item.title : ("Item " + (position + 1));
            if (isSelected) label += " ✓";
            tv.setText(label);
            try {
                row.setBackgroundColor(isSelected ? 0x1E2196F3 : android.graphics.Color.TRANSPARENT);
            } catch (Throwable ignored) {}

            // Tapping play also selects the row, then starts or toggles its preview.
            // notifyDataSetChanged redraws every row's check mark and icon.
            play.setOnClickListener(v -> {
                selectedIndex[0] = position;
                selectedUri[0] = item.uri;
                notifyDataSetChanged();
                try {
                    togglePlayback(item.uri, play);
                } catch (Throwable ignored) {}
            });

            // Tapping the row only selects it; playback is left alone.
            row.setOnClickListener(v -> {
                selectedIndex[0] = position;
                selectedUri[0] = item.uri;
                notifyDataSetChanged();
            });

            return row;
        }
    }

    private void showTypeChooser(int requestCode) {
        // The array order fixes which value means which type: 0 is Ringtone and 1 is Notification.
        CharSequence[] types = new CharSequence[]{"Ringtone", "Notification"};
        new AlertDialog.Builder(requireContext())
            .setTitle("Pick type")
            .setItems(types, (dialog, which) -> onPickTypeSelected(requestCode, dialog, which))
            .show();
    }

    private void onPickTypeSelected(int requestCode, DialogInterface dialog, int which) {
        // which == 0 -> ringtone (TYPE_RINGTONE = 1), 1 -> notification (TYPE_NOTIFICATION = 2)
        int ringtoneType = which == 0 ? RingtoneManager.TYPE_RINGTONE : RingtoneManager.TYPE_NOTIFICATION;
        showRingtonePicker(requestCode, ringtoneType);
    }

    private void onPlaySingleClicked(View v) {
        // A null stored URI is passed through; togglePlayback then plays the system default
        // notification sound.
        Uri uri = FlicPrefs.getSingleSoundUri(requireContext());
        togglePlayback(uri, playSingleButton);
    }

    private void onPlayDoubleClicked(View v) {
        Uri uri = FlicPrefs.getDoubleSoundUri(requireContext());
        togglePlayback(uri, playDoubleButton);
    }

    private void onPlayHoldClicked(View v) {
        Uri uri = FlicPrefs.getHoldSoundUri(requireContext());
        togglePlayback(uri, playHoldButton);
    }

    private void onPickSingleClicked(View v) { showTypeChooser(501); }
    private void onPickDoubleClicked(View v) { showTypeChooser(502); }
    private void onPickHoldClicked(View v) { showTypeChooser(503); }

    private void refreshLabels() {
        // Returns early when getContext() is null, so the labels are not touched.
        if (getContext() == null) return;
        // Reads all three URIs on each call, so one stored change refreshes every label.
        Uri s = FlicPrefs.getSingleSoundUri(requireContext());
        Uri d = FlicPrefs.getDoubleSoundUri(requireContext());
        Uri h = FlicPrefs.getHoldSoundUri(requireContext());
        singleLabel.setText(titleFor(s));
        doubleLabel.setText(titleFor(d));
        holdLabel.setText(titleFor(h));
    }

    /**
     * Resolves a label in order: null gives "Default", then the ringtone title if it is not blank,
     * and otherwise the URI string. A lookup failure also falls back to the URI string.
     */
    private String titleFor(Uri u) {
        if (u == null) return "Default";
        try {
            Ringtone r = RingtoneManager.getRingtone(requireContext(), u);
            if (r != null) {
                String t = r.getTitle(requireContext());
                if (t != null && !t.trim().isEmpty()) return t;
            }
        } catch (Throwable ignored) {}
        return u.toString();
    }

    private void togglePlayback(Uri u, ImageButton button) {
        // On API 33 and later, when READ_MEDIA_AUDIO is missing, this only requests the permission
        // and returns. The user must tap again after granting it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (requireContext().checkSelfPermission(android.Manifest.permission.READ_MEDIA_AUDIO) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.READ_MEDIA_AUDIO}, 1009);
                return;
            }
        }
        Uri uri = u;
        if (uri == null) uri = Settings.System.DEFAULT_NOTIFICATION_URI;
        try {
            // The same URI as the current player toggles it instead of recreating it: pause when
            // playing, resume when paused, and otherwise start again without touching the flag.
            if (player != null && playingUri != null && playingUri.equals(uri)) {
                if (player.isPlaying()) {
                    player.pause();
                    button.setImageResource(android.R.drawable.ic_media_play);
                    if (button == activePlayButton) activePlayButton = null;
                    paused = true;
                } else if (paused) {
                    player.start();
                    button.setImageResource(android.R.drawable.ic_media_pause);
                    // Only dialog row buttons are stored as activePlayButton; the three screen
                    // buttons are reset directly in updateButtonIcons.
                    if (button != playSingleButton && button != playDoubleButton && button != playHoldButton) activePlayButton = button;
                    paused = false;
                } else {
                    player.start();
                    button.setImageResource(android.R.drawable.ic_media_pause);
                    if (button != playSingleButton && button != playDoubleButton && button != playHoldButton) activePlayButton = button;
                }
                return;
            }
            // Stop any previous
            stopPlayback();
            player = new MediaPlayer();
            player.setOnCompletionListener(mp -> onPlaybackCompleted(mp));
            player.setDataSource(requireContext(), uri);
            // prepare() is synchronous, so start() can follow it immediately on this thread.
            player.prepare();
            player.start();
            playingUri = uri;
            updateButtonIcons(button, true);
        } catch (Throwable ignored) {
            stopPlayback();
        }
    }

    private void onPlaybackCompleted(MediaPlayer mp) {
        stopPlayback();
    }

    /**
     * Can be called repeatedly. With no player, it only clears the state and resets the icons.
     */
    private void stopPlayback() {
        try {
            if (player != null) {
                player.stop();
                player.release();
            }
        } catch (Throwable ignored) {}
        // Cleared even if stop() or release() throws, so the next toggle always builds a new
        // player.
        player = null;
        playingUri = null;
        paused = false;
        updateButtonIcons(null, false);
    }

    /**
     * First resets the three screen buttons, then the previous dialog button unless it is the new
     * active one, then shows pause on active. stopPlayback passes null and false, so every known
     * button shows play.
     */
    private void updateButtonIcons(ImageButton active, boolean playing) {
        if (playSingleButton != null) playSingleButton.setImageResource(android.R.drawable.ic_media_play);
        if (playDoubleButton != null) playDoubleButton.setImageResource(android.R.drawable.ic_media_play);
        if (playHoldButton != null) playHoldButton.setImageResource(android.R.drawable.ic_media_play);

        if (activePlayButton != null && activePlayButton != active) activePlayButton.setImageResource(android.R.drawable.ic_media_play);
        if (playing && active != null) {
            active.setImageResource(android.R.drawable.ic_media_pause);
        }
        if (playing && active != null && active != playSingleButton && active != playDoubleButton && active != playHoldButton) activePlayButton = active;
    }

    @Override
    public void onStop() {
        super.onStop();
        stopPlayback();
    }
}
