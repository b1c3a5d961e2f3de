/*
 * Runnable posted to the UI thread that applies a pending text and enabled state to the owner's
 * skipButton. It does nothing while pendingText is null and clears pendingText after applying it,
 * so a repeated post does not reapply stale values.
 */
package com.jalrorel.game.zumzumia;

final class SkipLabelUpdater implements Runnable
{
	final AdDialog owner;
	
	public String pendingText;
	public boolean pendingEnabled;

	SkipLabelUpdater(AdDialog adDialog)
	{
		this.owner = adDialog;
		this.pendingText = null;
		this.pendingEnabled = false;
	}

	public final void run()
	{
		if (pendingText != null)
		{
			try {
				owner.skipButton.setText(pendingText);
				owner.skipButton.setEnabled(pendingEnabled);
			} catch (Exception e) {}
			pendingText = null;
		}
	}
}
