/*
 * Countdown whose ticks do nothing; when it finishes it sets the selector's sound button to the
 * sound-on icon, and the caller sets its length and tick interval.
 */
package com.telrivia.android.completelysilent;

import android.os.CountDownTimer;

class SelectorSoundTimer extends CountDownTimer {

    final CompletelySilentSelector selector;

    SelectorSoundTimer(CompletelySilentSelector theSelector, long theMillisInFuture, long theCountDownInterval)
    {
        super(theMillisInFuture, theCountDownInterval);
        selector = theSelector;
    }

    @Override
    public void onFinish() {
        selector.soundButton.setImageResource(R.drawable.icon_sound_on);
    }

    @Override
    public void onTick(long millisUntilFinished) {

    }
}
