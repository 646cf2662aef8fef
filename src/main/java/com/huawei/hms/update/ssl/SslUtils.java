/*
 * Static utility holder for an HTTPS connection helper; the class keeps no state.
 */
package com.huawei.hms.update.ssl;

import javax.net.ssl.HttpsURLConnection;

public final class SslUtils {
  public static void enableTls(HttpsURLConnection httpsURLConnection) {
  }
}
