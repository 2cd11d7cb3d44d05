/*
 * Checks a password against an expected hash and builds message hashes, both through Hasher.md5.
 */
package de.rennemex.mlfbase.utility;

import android.text.TextUtils;

public class MD5Util
{
  public static boolean isPasswordValid(final String transmittedPass, final String transmittedSalt,
      final String expectedHash)
  {
    if (TextUtils.isEmpty(transmittedPass) || TextUtils.isEmpty(transmittedSalt))
    {
      return false;
    }
    // Salt and password are hashed apart, their hashes joined salt first, and the result hashed
    // again before the exact string comparison.
    String pwdHash = Hasher.md5(Hasher.md5(transmittedSalt) + Hasher.md5(transmittedPass));
    if (pwdHash.equals(expectedHash))
    {
      return true;
    }
    else
    {
      return false;
    }
  }
  
  public static String createMessageHash(final String appName, final String deviceID, final String query)
  {
    return Hasher.md5(appName + deviceID + query);
  }
}
