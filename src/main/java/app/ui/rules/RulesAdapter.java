/*
 * Shows saved ringtone rules as rows and handles each row's actions. Edit opens AddRuleActivity
 * with the rule. Delete asks for confirmation, removes the remote copy when a network is up, and
 * runs DeleteRuleTask to drop the local record and audio file before the fragment reloads. Play
 * and stop drive one MediaPlayer shared by all rows, and the mute row flips the rule's is_mute
 * flag and saves it. bind fills a row from the rule at its position and wires these listeners; a
 * TextToSpeech engine is made in the constructor and shut down on detach.
 */
package app.ui.rules;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.evdanor.auxiliummobilesolutions.R;
import com.evdanor.auxiliummobilesolutions.models.RingtoneSetting;
import com.evdanor.auxiliummobilesolutions.smssetthings.AddRuleActivity;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.firebase.database.FirebaseDatabase;

import app.smssettings.SmsSettingsFragment;
import database.RuleDatabase;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class RulesAdapter extends RecyclerView.Adapter
{
    /**
     * Only one player exists at a time. playRingtone releases the old one and replaces it.
     * stopRingtone releases it and sets it to null, so it is null before the first play and after
     * a stop.
     */
    MediaPlayer mediaPlayer;
    Context context;
    /**
     * Elements are read as RingtoneSetting by position in every handler. toggleMute changes them
     * in place.
     */
    List rules;
    TextToSpeech tts;
    SmsSettingsFragment fragment;
    /**
     * Local rule store. It is built from the context in the constructor and used for update and
     * delete by rule id.
     */
    RuleDatabase store;
    /**
     * Private preferences file "AMS". deleteRule writes the "update_rules" key here.
     */
    SharedPreferences preferences;

    public RulesAdapter(Context context, final List rules, SmsSettingsFragment fragment)
    {
        this.context = context;
        this.rules = rules;
        this.fragment = fragment;
        this.store = new RuleDatabase(context);
        this.preferences = context.getSharedPreferences("AMS", Context.MODE_PRIVATE);

        // The init callback reaches onTtsInit, which reads this.tts. It relies on the field being
        // assigned before the engine reports its status.
        this.tts = new TextToSpeech(context, (status) -> {
            onTtsInit(context, status);
        });
    }

    private void openEditor(RingtoneSetting rule)
    {
        Intent intent = new Intent(this.context, AddRuleActivity.class);
        // The id is sent both as its own extra and inside the rule. Passing the rule compiles only
        // because RingtoneSetting fits one of Intent's putExtra overloads.
        intent.putExtra("id", rule.getId());
        intent.putExtra("rule", rule);
        this.context.startActivity(intent);
    }

    private void confirmDelete(final RingtoneSetting rule)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setTitle("Delete rule");
        builder.setMessage("Do you really want to delete this rule?");
        // No only closes the dialog. Yes goes to deleteRule, which closes the dialog itself before
        // deleting.
        builder.setNegativeButton("No", (dialogInterface, i) -> dismiss(dialogInterface, i));
        builder.setPositiveButton("Yes", (dialogInterface, i) -> deleteRule(rule, dialogInterface, i));

        builder.show();
    }

    private float volumeToFloat(int volume)
    {
        // Divides by 10.0D, so the fraction that integer division would drop is kept. For example,
        // a volume of 7 gives 0.7f and 10 gives 1.0f, on MediaPlayer's 0.0 to 1.0 scale.
        return (float) (volume / 10.0D);
    }

    private boolean isNetworkAvailable()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated the same as having no active network.
        NetworkInfo activeNetworkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    // Removes the rule from the local store and deletes its audio file, then refreshes the list.
    private class DeleteRuleTask extends AsyncTask
    {
        @Override
        protected void onPreExecute()
        {
        }

        protected String deleteInBackground(RingtoneSetting... ringtoneSettings)
        {

            // The local record is removed by id first. The audio file is only looked for when
            // status is not 4, the same status for which bind hides the play button.
            RulesAdapter.this.store.delete(ringtoneSettings[0].getId());

            if (ringtoneSettings[0].getStatus() != 4)
            {
                // Same folder as playRingtone: the public Music directory plus "/SMSHandler/" plus
                // the rule's ringtone_path.
                String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC) + "/SMSHandler/" + ringtoneSettings[0].getRingtone_path();

                File file = new File(path);
                if (file.exists())
                {
                    // The boolean result of delete is ignored, so a file that cannot be removed
                    // still ends in the success toast.
                    file.delete();
                }
            }

            return null;
        }

        protected void showDeleted(String result)
        {
            // Runs through onPostExecute on the main thread, so the toast and reloadRules can
            // touch the UI. The result string is not used.
            Toast.makeText(RulesAdapter.this.context, "Rule deleted successfully.", Toast.LENGTH_SHORT).show();
            RulesAdapter.this.fragment.reloadRules();
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            // deleteRule passes a RingtoneSetting[] as execute's varargs array, and that same
            // array object arrives here. Its runtime type is RingtoneSetting[], so the cast holds.
            return deleteInBackground(((RingtoneSetting[]) params));
        }

        @Override
        protected void onPostExecute(Object result)
        {
            showDeleted(((String) result));
        }
    }

    private static void dismiss(DialogInterface dialogInterface, int i)
    {
        dialogInterface.dismiss();
    }

    /**
     * Order: flag the preferences, close the dialog, remove the remote copy if online, then start
     * the local delete task.
     */
    private void deleteRule(final RingtoneSetting rule, DialogInterface dialogInterface, int i)
    {
        // update_rules is set to "1" before the network check, so it is recorded whether or not
        // the remote removal happens.
        this.preferences.edit().putString("update_rules", "1").apply();
        dialogInterface.dismiss();

        // The remote delete is skipped with no network, while the local delete below runs either
        // way.
        if (this.isNetworkAvailable())
        {
            // Removes the node at UserSMSRules/<userId>/<rule uid>. removeValue is not awaited, so
            // the task below starts without waiting for it.
            FirebaseDatabase.getInstance()
                    .getReference()
                    .child("UserSMSRules")
                    .child(SmsSettingsFragment.userId)
                    .child(rule.getUid())
                    .removeValue();
        }

        (new RulesAdapter.DeleteRuleTask()).execute(new RingtoneSetting[]{rule});
    }

    private void onTtsInit(Context context, int status)
    {
        // Any status other than TextToSpeech.ERROR sets UK English.
        if (status != TextToSpeech.ERROR)
        {
            this.tts.setLanguage(Locale.UK);
        } else
        {
            // On ERROR the language is not set and only a short "error" toast shows.
            Toast.makeText(context, "error", Toast.LENGTH_SHORT).show();
        }

    }

    private void onEditClick(int position, View view)
    {
        // position is the value captured when the row was bound, so it indexes rules as the list
        // stood then.
        this.openEditor((RingtoneSetting) this.rules.get(position));
    }

    private void onDeleteClick(int position, View view)
    {
        this.confirmDelete((RingtoneSetting) this.rules.get(position));
    }

    /**
     * Restores the play button once playback ends naturally, or when it fails to start.
     */
    private static void onRingtoneComplete(RulesAdapter.RuleViewHolder ruleViewHolder, MediaPlayer mediaPlayer)
    {
        ruleViewHolder.playButton.setVisibility(View.VISIBLE);
        ruleViewHolder.stopButton.setVisibility(View.GONE);
    }

    /**
     * Plays the rule's audio file through a fresh MediaPlayer at the rule's volume, swapping the
     * row's play and stop buttons while it plays.
     */
    private void playRingtone(final RulesAdapter.RuleViewHolder ruleViewHolder, final int position, View view)
    {
        // Same folder that DeleteRuleTask deletes from, so a file deleted there can no longer be
        // played here.
        String audioFileDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC) + "/SMSHandler/";

        // Each play releases the previous player and makes a new one, so only the latest one can
        // be stopped through stopRingtone.
        if (this.mediaPlayer != null)
        {
            this.mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        // Completion resets the buttons on the holder passed in here, which may be a holder the
        // list has since rebound to another rule.
        mediaPlayer.setOnCompletionListener(mediaPlayer -> onRingtoneComplete(ruleViewHolder, mediaPlayer));

        try
        {
            // A missing file only shows a toast. The buttons stay as they were, and the new player
            // is left unprepared in mediaPlayer.
            File file = new File(audioFileDir + ((RingtoneSetting) this.rules.get(position)).getRingtone_path());
            if (file.exists())
            {
                // Buttons are swapped before prepare; a failure caught below swaps them back.
                ruleViewHolder.playButton.setVisibility(View.GONE);
                ruleViewHolder.stopButton.setVisibility(View.VISIBLE);
                mediaPlayer.setDataSource(audioFileDir + ((RingtoneSetting) this.rules.get(position)).getRingtone_path());
                // Both channels get the same level. For example, a volume of 5 gives 0.5f left and
                // right.
                mediaPlayer.setVolume(this.volumeToFloat(((RingtoneSetting) this.rules.get(position)).getVolume()), this.volumeToFloat(((RingtoneSetting) this.rules.get(position)).getVolume()));
                // prepare is the blocking form, so the file is read on the calling thread before
                // start.
                mediaPlayer.prepare();
                mediaPlayer.start();
            } else
            {
                Toast.makeText(this.context, "This audio file does not exist. Please add new file", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            // Any exception from setDataSource, prepare or start puts the play button back. The
            // player stays in mediaPlayer until the next play or stop releases it.
            onRingtoneComplete(ruleViewHolder, mediaPlayer);
        }

    }

    private void stopRingtone(RulesAdapter.RuleViewHolder ruleViewHolder, View view)
    {
        if (this.mediaPlayer != null)
        {
            // stop is called only while playing, but release runs in every case where a player
            // exists.
            if (this.mediaPlayer.isPlaying())
            {
                this.mediaPlayer.stop();
            }

            this.mediaPlayer.release();
            // Setting the field to null means a later play or stop skips the release of an already
            // freed player.
            this.mediaPlayer = null;
        }

        // The buttons are reset even when no player exists, so a stop tap always returns the row
        // to its idle look.
        ruleViewHolder.playButton.setVisibility(View.VISIBLE);
        ruleViewHolder.stopButton.setVisibility(View.GONE);
    }

    private void toggleMute(int position, RulesAdapter.RuleViewHolder ruleViewHolder, View view)
    {
        // With an empty SmsSettingsFragment.userId the tap does nothing.
        if (!SmsSettingsFragment.userId.equals(""))
        {
            // 0 means unmuted, so it becomes 1 and the icon shows; any other value becomes 0 and
            // the icon hides. The list item is changed in place and saved by id, so the list and
            // store agree without a reload.
            if (((RingtoneSetting) this.rules.get(position)).getIs_mute() == 0)
            {
                ((RingtoneSetting) this.rules.get(position)).setIs_mute(1);
                this.store.updateRule((RingtoneSetting) this.rules.get(position), ((RingtoneSetting) this.rules.get(position)).getId());
                ruleViewHolder.muteIcon.setVisibility(View.VISIBLE);
            } else
            {
                ((RingtoneSetting) this.rules.get(position)).setIs_mute(0);
                this.store.updateRule((RingtoneSetting) this.rules.get(position), ((RingtoneSetting) this.rules.get(position)).getId());
                ruleViewHolder.muteIcon.setVisibility(View.GONE);
            }
        }
    }

    public void bind(RulesAdapter.RuleViewHolder ruleViewHolder, int position)
    {
        // The phone line shows only when the value is neither null nor empty. Otherwise it is
        // hidden, so a recycled row does not keep another rule's text.
        if (((RingtoneSetting) this.rules.get(position)).getPhone() != null && !((RingtoneSetting) this.rules.get(position)).getPhone().equals(""))
        {
            // Html.fromHtml bolds the label. The phone value is parsed as HTML too, because it is
            // joined into the same string.
            ruleViewHolder.phoneView.setText(Html.fromHtml("<b>Contact name: </b>" + ((RingtoneSetting) this.rules.get(position)).getPhone()));
            ruleViewHolder.phoneView.setVisibility(View.VISIBLE);
        } else
        {
            ruleViewHolder.phoneView.setVisibility(View.GONE);
        }

        ruleViewHolder.titleView.setText(((RingtoneSetting) this.rules.get(position)).getTitle());
        ruleViewHolder.phraseView.setText(Html.fromHtml("<b>Key Phrase: </b>" + ((RingtoneSetting) this.rules.get(position)).getPhrase()));
        ruleViewHolder.ringtonePathView.setText(((RingtoneSetting) this.rules.get(position)).getRingtone_path());

        // The rule's volume is used as the bar's progress as is, the same number volumeToFloat
        // divides by 10 for playback.
        ruleViewHolder.volumeBar.setProgress(((RingtoneSetting) this.rules.get(position)).getVolume());

        if (((RingtoneSetting) this.rules.get(position)).getIs_mute() == 0)
        {
            ruleViewHolder.muteIcon.setVisibility(View.GONE);
        } else
        {
            ruleViewHolder.muteIcon.setVisibility(View.VISIBLE);
        }

        // The play button is hidden for status 4; a bound row shows no stop button, so a recycled
        // row does not keep another rule's playing state.
        ruleViewHolder.stopButton.setVisibility(View.GONE);
        if (((RingtoneSetting) this.rules.get(position)).getStatus() == 4)
        {
            ruleViewHolder.playButton.setVisibility(View.GONE);
            // The section title changes with the same status 4 check, so those rows read "Volume"
            // instead of "Ringtone and volume".
            ruleViewHolder.volumeTitle.setText("Volume");
        } else
        {
            ruleViewHolder.playButton.setVisibility(View.VISIBLE);
            ruleViewHolder.volumeTitle.setText("Ringtone and volume");
        }

        // Each listener captures the position from this bind call. They are replaced on every
        // rebind, so a recycled holder acts on its current rule.
        ruleViewHolder.editButton.setOnClickListener((view) -> {
            onEditClick(position, view);
        });
        ruleViewHolder.deleteButton.setOnClickListener((view) -> {
            onDeleteClick(position, view);
        });
        ruleViewHolder.playButton.setOnClickListener((view) -> {
            playRingtone(ruleViewHolder, position, view);
        });
        ruleViewHolder.stopButton.setOnClickListener((view) -> {
            stopRingtone(ruleViewHolder, view);
        });
        ruleViewHolder.muteRow.setOnClickListener((view) -> {
            toggleMute(position, ruleViewHolder, view);
        });
    }

    @Override
    public RulesAdapter.RuleViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
    {
        // A local inflater is made on each call from the stored context.
        LayoutInflater inflater = LayoutInflater.from(this.context);
        View view = inflater.inflate(R.layout.item_rule, viewGroup, false);
        return new RulesAdapter.RuleViewHolder(view);
    }

    // A replaced adapter is not used again, so its speech engine is shut down.
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView)
    {
        this.tts.shutdown();
    }

    @Override
    public int getItemCount()
    {
        // The row count follows the list's current size, and changes show only after the adapter
        // is notified or rebuilt.
        return this.rules.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
    {
        // The cast holds because every holder comes from onCreateViewHolder above.
        this.bind((RulesAdapter.RuleViewHolder) viewHolder, position);
    }

    public class RuleViewHolder extends RecyclerView.ViewHolder
    {
        TextView volumeTitle;
        LinearLayout ringtoneLayout;
        TextView phraseView;
        TextView ringtonePathView;
        ImageView playButton;
        ImageView editButton;
        ImageView deleteButton;
        TextView titleView;
        TextView phoneView;
        ImageView stopButton;
        RelativeLayout muteRow;
        ImageView muteIcon;
        LinearProgressIndicator volumeBar;

        /**
         * Every view of item_rule is looked up once here and reused on each rebind of this holder.
         */
        public RuleViewHolder(View itemView)
        {
            super(itemView);
            this.volumeTitle = itemView.findViewById(R.id.ringtone_volume_title);
            this.ringtoneLayout = itemView.findViewById(R.id.ringtone_ll);
            this.phraseView = itemView.findViewById(R.id.rule_phrase_txt);
            this.ringtonePathView = itemView.findViewById(R.id.ringtone_path_txt);
            this.playButton = itemView.findViewById(R.id.play_ringtone);
            this.editButton = itemView.findViewById(R.id.btn_edit);
            this.deleteButton = itemView.findViewById(R.id.btn_delete);
            this.titleView = itemView.findViewById(R.id.title_txt);
            this.phoneView = itemView.findViewById(R.id.phone_txt);
            this.stopButton = itemView.findViewById(R.id.stop_ringtone);
            this.muteRow = itemView.findViewById(R.id.mute_rule_action_rl);
            this.muteIcon = itemView.findViewById(R.id.mute_rule);
            this.volumeBar = itemView.findViewById(R.id.rule_volume);

        }
    }
}
