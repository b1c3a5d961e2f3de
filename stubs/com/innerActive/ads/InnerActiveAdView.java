package com.innerActive.ads;

import android.content.Context;
import android.widget.TextView;

/**
 * Stand-in for the inner-active ad service's banner view, which cannot be had here: a plain box
 * with the word "Advertisement" and only the members the game calls. It asks no service for ads.
 */
public class InnerActiveAdView extends TextView
{
    public InnerActiveAdView(Context context)
    {
        super(context);
        setText("Advertisement");
        setPadding(8, 8, 8, 8);
    }

    public void setBgColor(int color)
    {
        setBackgroundColor(color);
    }

    public void setTxtColor(int color)
    {
        setTextColor(color);
    }

    /** There is no service to refresh from, so the interval is not used. */
    public void setRefreshInterval(int seconds)
    {
    }

    /** There is no service to ask for a new ad; the box stays as it is. */
    public void refreshAd()
    {
    }
}
