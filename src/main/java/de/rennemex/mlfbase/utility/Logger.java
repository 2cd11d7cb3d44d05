/*
 * Writes info, debug, warning and error messages to the Android log under the app's tag, all gated
 * by one shared static switch.
 */
package de.rennemex.mlfbase.utility;

import android.util.Log;

import de.rennemex.mlfbase.App;

public class Logger
{
  /**
   * Setting this to false silences every method here.
   */
  public static boolean show = true;

  public static void LogError(String msg)
  {
    if (show)
    {
      Log.e(App.LOGTAG, msg);
    }
  }

  public static void Log(String msg)
  {
    if (show)
    {
      Log.i(App.LOGTAG, msg);
    }
  }
  
  public static void LogDebug(String msg)
  {
    if (show)
    {
      Log.d(App.LOGTAG, msg);
    }
  }
  
  public static void LogWarning(String msg)
  {
    if (show)
    {
      Log.w(App.LOGTAG, msg);
    }
  }
}
