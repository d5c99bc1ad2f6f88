/*
 * Shows a floating push-to-talk button above other apps, together with a status text area. Touches
 * on the button become local broadcasts. The constructor inflates the layout once and keeps that
 * single view. open adds the view to the window manager only while it is detached, and close
 * removes it, so the two can alternate. setTalking picks the button's colour and status text from
 * the talking state and then shows or hides the window.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evdanor.auxiliummobilesolutions.R;

public class TalkOverlayWindow {
    private Context context;
    private View rootView;
    private WindowManager windowManager;
    /**
     * The window wraps its content and never takes key input focus, so typing still goes to the
     * app underneath.
     */
    private LayoutParams layoutParams;
    private LayoutInflater inflater;
    private ImageButton talkButton;
    private TextView toastText;
    private LinearLayout toastContainer;

    public TalkOverlayWindow (Context context) {
        this.context = context;

        // API 26 and above draw over other apps with the application overlay type, older ones with the phone type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, LayoutParams.TYPE_APPLICATION_OVERLAY, LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        else
            layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, LayoutParams.TYPE_PHONE, LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.talk_outside_app, null);
        toastContainer = rootView.findViewById(R.id.custom_toast_container);
        toastText = rootView.findViewById(R.id.custom_toast_text);

        // The window is anchored to the bottom edge of the screen.
        layoutParams.gravity = Gravity.BOTTOM;
        windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        talkButton = rootView.findViewById(R.id.btnTalkOutside);

        // A press sends "talkPressed" and a lift sends "talkReleased". These go through
        // LocalBroadcastManager, so only receivers in this process get them. Other actions, such
        // as move or cancel, send nothing.
        talkButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        sendTalkPressed();
                        break;
                    case MotionEvent.ACTION_UP:
                        sendTalkReleased();
                        break;
                }

                // Consuming every event keeps the whole gesture, including the final up, coming to
                // this listener.
                return true;
            }
        });
    }

    private void sendTalkPressed () {
        Intent talkPressedIntent = new Intent("talkPressed");
        LocalBroadcastManager.getInstance(context).sendBroadcast(talkPressedIntent);
    }

    private void sendTalkReleased () {
        Intent talkReleasedIntent = new Intent("talkReleased");
        LocalBroadcastManager.getInstance(context).sendBroadcast(talkReleasedIntent);
    }

    /**
     * Any failure, such as removing a view that is not attached, is logged at debug level and
     * swallowed, so close can be called when the window is already hidden.
     */
    public void close () {
        try {
            ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).removeView(rootView);
            rootView.invalidate();
            ((ViewGroup)rootView.getParent()).removeAllViews();
        } catch (Exception e) {
            Log.d("Closing Talk Window", e.toString());
        }
    }

    /**
     * Guards against adding the same view twice, which the window manager would reject.
     */
    public void open () {
        try {
            // add the view only if it is not yet
            // attached to a window or a parent
            if (rootView.getWindowToken() == null) {
                if (rootView.getParent() == null) {
                    windowManager.addView(rootView, layoutParams);
                }
            }
        } catch (Exception e) {
            Log.d("Opening Talk Window", e.toString());
        }
    }

    /**
     * Takes a colour resource id, not a colour value. Dark green shows the filled mic icon, and
     * any other colour shows the outlined one. The id is then resolved into the button's
     * background tint.
     */
    public void updateButtonStyle (int backgroundColor) {
        if (backgroundColor == R.color.darkgreen)
            talkButton.setImageResource(R.drawable.ic_mic_white_48dp);
        else
            talkButton.setImageResource(R.drawable.ic_mic_none_white_48dp);

        talkButton.setBackgroundTintList(AppCompatResources.getColorStateList(talkButton.getContext(), backgroundColor));
    }

    /**
     * Chooses one of three looks. If this user is talking, the button is dark green with no text.
     * If someone else is, it is light gray with the text "Guest is talking" for talkingUserName
     * "Guest". Otherwise it uses the accent colour. A null shouldOpen throws when unboxed.
     */
    public void setTalking(Boolean shouldOpen, boolean isTalking, String talkingUserName) {
        if (shouldOpen) {
            // The text is cleared first, so an earlier speaker's name does not remain in the other
            // two cases.
            showStatusText(null);

            if (isTalking)
                updateButtonStyle(R.color.darkgreen);
            else if (talkingUserName != null) {
                updateButtonStyle(R.color.lightGray);
                showStatusText(talkingUserName+" is talking");
            }
            else
                updateButtonStyle(R.color.colorAccent);

            open();
            // The button is made visible again each time the window is shown.
            talkButton.setVisibility(View.VISIBLE);
        } else {
            close();
        }
    }

    /**
     * A null message hides the container as INVISIBLE, so it keeps its space and the button does
     * not shift.
     */
    public void showStatusText (String message) {
        if (message == null)
            toastContainer.setVisibility(View.INVISIBLE);
        else {
            toastContainer.setVisibility(View.VISIBLE);
            toastText.setVisibility(View.VISIBLE);
            toastText.setText(message);
        }
    }
}
