/*
 * Shows a modal dialog in one of two forms. With an ad, it hosts an ad view and a Skip button that
 * stays disabled during a countdown. Without one, it shows a no-connection notice and a Close
 * button. Either button dismisses it. onStart starts a daemon Timer that runs SkipTimer once a
 * second, from one second after showing. onStop cancels that timer, detaches the ad view and
 * clears showing, which lets a thread waiting on it go on.
 */
package com.jalrorel.game.zumzumia;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.innerActive.ads.InnerActiveAdView;

import java.util.Timer;

/**
 * The dialog AdBannerView shows: with an ad, the banner's ad view and a Skip button that SkipTimer
 * enables after a countdown; without one, a note that the game needs a connection and a Close
 * button. showing stays true until the dialog closes; AdBannerView waits on it from another thread.
 */
final class AdDialog extends Dialog implements View.OnClickListener
{
    /**
     * This is volatile because another thread polls it. It turns false only at the end of onStop,
     * after the timer is cancelled and the ad view is detached.
     */
    volatile boolean showing = true;
    /**
     * This is the start value of the label, as in "Skip (5)". SkipTimer and SkipLabelUpdater are
     * built with this dialog, so they can reach this field.
     */
    int countdown = 5;
    final Button skipButton;
    final SkipLabelUpdater listener = new SkipLabelUpdater(this);
    private final View adView;
    private Timer timer;

    AdDialog(AdBannerView banner, boolean ad)
    {
        super(banner.getContext());
        // The back key cannot close the dialog, so for the user the button is the only way out.
        setCancelable(false);

        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        skipButton = new Button(getContext());
        skipButton.setOnClickListener(this);

        if (ad)
        {
            setTitle("Advertisement");
            // A view can have only one parent, so the banner's ad view is reused only when it is
            // detached; otherwise a fresh InnerActiveAdView is shown. onStop detaches whichever
            // one was added.
            adView = banner.adView.getParent() == null ? banner.adView : new InnerActiveAdView(getContext());
            layout.addView(adView);
            skipButton.setText("Skip (" + countdown + ")");
            skipButton.setEnabled(false);
        }
        else
        {
            setTitle("No connection");
            adView = null;
            TextView text = new TextView(getContext());
            text.setText("This game needs an Internet connection. Connect and start it again.");
            layout.addView(text);
            skipButton.setText("Close");
        }
        layout.addView(skipButton);
        setContentView(layout);
    }

    public void onClick(View v)
    {
        dismiss();
    }

    protected void onStart()
    {
        // The countdown runs from the moment the dialog shows.
        if (adView != null)
        {
            timer = new Timer(true);
            timer.schedule(new SkipTimer(this), 1000, 1000);
        }
    }

    protected void onStop()
    {
        // timer stays null when no ad was shown, because onStart creates one only when there is an
        // ad view.
        if (timer != null)
            timer.cancel();
        // The banner's ad view is freed for the next dialog.
        if (adView != null)
            ((ViewGroup) adView.getParent()).removeView(adView);
        showing = false;
    }
}
