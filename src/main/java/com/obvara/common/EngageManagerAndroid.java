/*
 * Connects native game code, reached through an AndroidNDKHelper receiver group, with deltaDNA
 * engagements. Push notifications carrying a promo_id are held in a static list until
 * processCachedNotifications runs. After that they are engaged immediately as the
 * "notificationDeeplink" decision point. Successful responses that name a response decision point
 * are repacked as decisionPoint plus params and sent back to native "handleEngageResponse" on the
 * GL thread. setDDNAEnabled must run before any request is made, and initializeReceiver must
 * create the singleton listener that the static engagement path uses.
 */
package com.obvara.common;

import com.deltadna.android.sdk.DDNA;
import com.deltadna.android.sdk.Engagement;
import com.deltadna.android.sdk.listeners.EngageListener;
import com.deltadna.android.sdk.notifications.NotificationInfo;
import com.easyndk.classes.AndroidNDKHelper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class EngageManagerAndroid implements EngageListener<Engagement> {
  private static final String TAG = "EngageManagerAndroid";
  public static final String ENGAGE_MANAGER_NDK_GROUP = "ENGAGE_MANAGER_NDK_GROUP";

  /**
   * This is set to true once and never reset, so after the first flush every later notification
   * skips the cache.
   */
  private static boolean _shouldEngageImmediately = false;
  private static boolean isDDNAEnabled = false;
  /**
   * Stays null until a notification is first cached, and goes back to null after each flush.
   */
  private static ArrayList<NotificationInfo> notifications = null;
  /**
   * A single instance that serves as the listener for static engagement requests, so onCompleted
   * handles both request paths.
   */
  private static EngageManagerAndroid m_instance;

  public static void setDDNAEnabled() {
    isDDNAEnabled = true;
  }

  public static void initializeReceiver() {
    // Only the first call creates the instance and registers it, so repeated calls do not add
    // duplicate receivers.
    if(null == m_instance) {
      m_instance = new EngageManagerAndroid();
      m_instance.initialize();
    }
  }

  private void initialize() {
    AndroidNDKHelper.AddNDKReceiver(this, ENGAGE_MANAGER_NDK_GROUP);
  }

  /**
   * Expects a "decisionPoint" string. If the key is missing, a JSONException is printed and no
   * request is sent.
   */
  public void engageDecisionPoint(JSONObject params) {
    if (!isDDNAEnabled) {
      return;
    }
    try {
      String decision_point = params.getString("decisionPoint");
      DDNA.instance().requestEngagement(decision_point, this);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * The params are ignored; this overload exists so native code can trigger the static flush.
   */
  public void processCachedNotifications(JSONObject params) {
    processCachedNotifications();
  }

  public static void processCachedNotifications()
  {
    // Set before the loop so that processNotification engages each item instead of adding it back
    // into the list being iterated.
    _shouldEngageImmediately = true;
    if (notifications != null) {
      for (NotificationInfo notification : notifications) {
        processNotification(notification);
      }
      // Clearing the list stops a second call from engaging the same notifications again.
      notifications = null;
    }
  }

  /**
   * Processes the push notification and retrieves the promo_id parameter
   * @param push push notification with promo_id
   */
  public static void processNotification(NotificationInfo push)
  {
    // A notification without promo_id is neither engaged nor cached.
    if (push.message.data.containsKey("promo_id"))
    {
      String promoId = push.message.data.get("promo_id");
      LogWrapper.d(TAG, "Processing notification with promo_id = " + promoId);
      if (_shouldEngageImmediately) {
        try {
          JSONObject params = new JSONObject();
          params.put("promo_id", promoId);
          // For example, promo_id "p1" becomes a "notificationDeeplink" engagement whose promo_id
          // parameter is "p1".
          engageDecisionPoint("notificationDeeplink", params);
        }
        catch (JSONException e) {
          e.printStackTrace();
        }
      }
      else {
        // Cache until processCachedNotifications is called
        if (notifications == null) {
          notifications = new ArrayList<NotificationInfo>();
        }
        // Duplicates are kept, and each one is engaged separately when the list is flushed.
        notifications.add(push);
      }
    }
  }

  /**
   * Reads only promo_id from params and passes no other keys on to the engagement.
   */
  public static void engageDecisionPoint(final String name, JSONObject params) {
    if (!isDDNAEnabled) {
      return;
    }
    try {
      String promoId = params.getString("promo_id");
      Engagement engagement = new Engagement(name);
      engagement.putParam("promo_id", promoId);
      DDNA.instance().requestEngagement(engagement, m_instance);
    }
    catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onCompleted(Engagement engagement) {
    // Unsuccessful engagements are dropped without notifying native code.
    if (engagement.isSuccessful()) {
      JSONObject json = engagement.getJson();
      try {
        // Both blocks are required; if either is missing, nothing is sent.
        if (json.has("eventParams") && json.has("parameters")) {
          JSONObject segmentParams = json.getJSONObject("eventParams");
          final JSONObject parameters = json.getJSONObject("parameters");
          if (segmentParams.has("responseDecisionpointName")) {
            final String decision = segmentParams
                  .getString("responseDecisionpointName");
            // For example, eventParams.responseDecisionpointName "shop" with parameters {"x":1}
            // produces {"decisionPoint":"shop","params":{"x":1}}.
            final JSONObject finalResponse = new JSONObject();
            finalResponse.put("decisionPoint", decision);
            finalResponse.put("params", parameters);
              ((ModuleCommon) ModuleCommon._context).runOnGLThread(new Runnable() {
              @Override
              public void run() {
                // Posted through runOnGLThread so the native handler receives the message on the
                // game's GL thread.
                AndroidNDKHelper.SendMessageWithParameters("handleEngageResponse", finalResponse);
              }
            });
          }
        }
      }
      catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Engagement errors are swallowed, and native code receives no response.
   */
  @Override
  public void onError(Throwable throwable) {
  }
}
