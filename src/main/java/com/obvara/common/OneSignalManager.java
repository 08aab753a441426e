/*
 * Static entry points for OneSignal setup, tags and subscription; every body is empty, so each
 * call returns without any effect.
 */
package com.obvara.common;

import org.json.JSONObject;

public class OneSignalManager {

  public static void initOneSignal() {
  }

  public static void sendOneSignalTags(JSONObject params) {
  }

  public static void deleteOneSignalTags(JSONObject params) {
  }

  public static void unsubscribeNotifications() {
  }

  public static void resubscribeNotifications() {
  }

}
