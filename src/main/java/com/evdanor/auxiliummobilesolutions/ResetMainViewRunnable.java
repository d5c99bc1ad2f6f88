/*
 * Runs on the UI thread to hide the host MainActivity's talk button and stop its talk overlay
 * service after repeated voice connection failures.
 */
package com.evdanor.auxiliummobilesolutions;

import android.view.View;

class ResetMainViewRunnable implements Runnable {
    final VoiceChatFragment fragment;

    ResetMainViewRunnable(VoiceChatFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        ((MainActivity) fragment.activity).talkButton.setVisibility(View.INVISIBLE);
        ((MainActivity) fragment.activity).stopTalkOverlayService();
    }
}
