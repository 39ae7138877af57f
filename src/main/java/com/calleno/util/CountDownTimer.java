/*
 * Subclasses android.os.CountDownTimer unchanged, passing the duration and tick interval straight
 * through and leaving onTick and onFinish to subclasses.
 */
package com.calleno.util;

/**
 * The framework's timer under the name the screens import.
 */
public abstract class CountDownTimer extends android.os.CountDownTimer {

	public CountDownTimer(long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
	}
}
