/*
 * Both lookups ignore the given context and always return null.
 */
package obverix.p.config;

import android.content.Context;

public class ConfigStrings {
  public static String getCacheKey(Context context) {
    return null;
  }

  public static String getCacheDirectory(Context context) {
    return null;
  }
}
