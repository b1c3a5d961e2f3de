/*
 * Lays an ad banner over the activity's content and runs banner and dialog work on the UI thread
 * for callers on other threads. A caller sets pendingAction to a code and posts this object to the
 * UI thread. It then polls until run() has handled the code and reset it to 0. install() must run
 * before any other static method, because they all go through instance. Online status is tested
 * with an HTTP request, and only a 200 response counts as online.
 */
package com.jalrorel.game.zumzumia;

import android.content.Context;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.innerActive.ads.InnerActiveAdView;

import java.net.HttpURLConnection;
import java.net.URL;

public final class AdBannerView extends LinearLayout implements Runnable
{
    private static AdBannerView instance = null;
    private View placeholder = null;
    InnerActiveAdView adView = null;
    private static AdDialog adDialog = null;
    private int lastHeight = 0;
    private final LayoutParams layoutParams;
    /**
     * Volatile because the calling thread writes it and run() clears it on the UI thread. Any
     * nonzero value means a request has not been handled yet.
     */
    private volatile byte pendingAction = 0; // 1-add banner 2-destroy banner 3-dialog 4-offline error dialog
    private boolean adShown = false;
    /**
     * Bytes of the address that isOnline() requests, turned into a String there with the default
     * charset.
     */
    private static final byte[] probeUrl = {104, 116, 116, 112, 58, 47, 47, 119, 119, 119, 46, 103, 111, 111, 103, 108, 101,  46, 99, 111, 109};
    
 private AdBannerView (Context context)
  {
    super (context);
    
    setOrientation (LinearLayout.VERTICAL);
    setGravity (Gravity.TOP);
    setVisibility (VISIBLE);
    
    placeholder = new ImageView (AppCtrl.context);
    placeholder.setMinimumWidth (10);
    placeholder.setMinimumHeight (10);
    placeholder.setVisibility (VISIBLE);

    adView = new InnerActiveAdView (AppCtrl.context);    
    adView.setBgColor(0xFFFFFFFF);
    adView.setTxtColor(0xFF000000);
    adView.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);
    adView.setRefreshInterval(200);
    adView.setMinimumHeight(53);
    adView.setVisibility(VISIBLE);
    
    layoutParams = new LayoutParams (LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
  }
 
  public static final void install()
  {
    instance = new AdBannerView (AppCtrl.context);    
    AppCtrl.context.addContentView (instance, new LayoutParams (LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
  }
  
  /**
   * Blocks the calling thread until run() has reset pendingAction, checking every 5 ms. Only one
   * action code can be held at a time.
   */
  private static final void requestAction (final byte action)
  {    
    instance.pendingAction = action;
    AppCtrl.context.runOnUiThread (instance);
    
    Thread.yield();
    
    while (instance.pendingAction != 0)    
      SystemClock.sleep (5);
  }
 
  /**
   * With wait set, it spins until the dialog clears its showing flag and then drops the reference.
   * Without wait, it only pauses for half a second after posting. Nothing happens while adShown is
   * true.
   */
  public static void showDialog(boolean wait)
  {
    if (!instance.adShown)
      {
        requestAction ((byte)3);

        if (wait)
          {
            // run() assigns adDialog before it clears pendingAction, so requestAction() only
            // returns once adDialog is set.
            while (adDialog.showing)
              SystemClock.sleep (20);
            
            adDialog = null;
          }
        else
          SystemClock.sleep (500);
      }        
  }
  
  /**
   * Returns true after asking the banner for a new ad and pausing one second. When offline, it
   * shows the offline dialog (code 4), blocks until that dialog is closed, and returns false.
   */
  public static boolean tryRefresh()
  {
    boolean result = false;

    // if offline - show error dialog
    if (isOnline())
      {
        instance.adView.refreshAd();
        SystemClock.sleep (1000);
        result = true;
      }
    else
      {
        requestAction ((byte)4);
      
        while (adDialog.showing)
          SystemClock.sleep (20);

        adDialog = null;
      }
      
    return result;
  }
  
  private static final boolean isOnline()
  {
    boolean result = false;
    
    try
      {
        // Any exception, such as a failed connection, skips the assignment and leaves result
        // false.
        HttpURLConnection urlc = (HttpURLConnection)(new URL (new String (probeUrl)).openConnection());        
        result = (urlc.getResponseCode() == 200);
      }
    catch (Exception e)
      { }
    
    return result;
  }
  
  public final void run()
  {    
    if (pendingAction == 1) // ADD BANNER
      {        
        // lastHeight is the banner height recorded by the previous add, so the first add makes the
        // placeholder 0 by 0. Adding the placeholder first puts it above the banner in this
        // vertical layout.
        if (lastHeight < 0) lastHeight = 0;
        
        placeholder.setMinimumWidth (lastHeight);        
        placeholder.setMinimumHeight (lastHeight);                
        
        addView (placeholder, layoutParams);        
        addView (adView);
        
        // This is read right after addView, before a new layout pass, so it gives the banner's
        // height from when it was last laid out.
        lastHeight = adView.getHeight();
      }
    else if (pendingAction == 2) // DESTROY BANNER
      {        
        removeView (adView);
        removeView (placeholder);
        
        // Asks for a new ad even though the banner is detached, so content can be ready for the
        // next add.
        adView.refreshAd();
      }
    else if (pendingAction == 3 || pendingAction == 4) // show dialog or offline error dialog
      {
        // The flag is true for the ad dialog (code 3) and false for the offline error dialog (code
        // 4).
        adDialog = new AdDialog (this, pendingAction == 3);        
        SystemClock.sleep (500);
        adDialog.show();
      }
    
    // Cleared last, after any dialog has been created, so the thread waiting in requestAction()
    // resumes only after the work is done.
    pendingAction = 0;
  }
}
