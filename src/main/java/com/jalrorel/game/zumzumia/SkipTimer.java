/*
 * Timer task that decrements the owning dialog's countdown on each run. While the countdown stays
 * positive it shows a disabled "Skip (n)"; at zero it cancels itself and enables a plain "Skip".
 * Every change goes through the dialog's listener on the UI thread.
 */
package com.jalrorel.game.zumzumia;

import java.util.TimerTask;

final class SkipTimer extends TimerTask
{
	final AdDialog owner;
	
	SkipTimer(AdDialog adDialog)
	{
		this.owner = adDialog;
	}

	public final void run()
	{
		try {
		owner.countdown--;
		if (owner.countdown > 0)
		{
			owner.listener.pendingText = "Skip ("+owner.countdown+")";
			owner.listener.pendingEnabled = false;
			AppCtrl.context.runOnUiThread(owner.listener);
		} else
		{
			// Cancelling here ends the countdown, so countdown is not decremented again.
			this.cancel();
			owner.listener.pendingText = "Skip";
			owner.listener.pendingEnabled = true;
			AppCtrl.context.runOnUiThread(owner.listener);
		}
		} catch (Exception e)
		{
		}
	}
}
