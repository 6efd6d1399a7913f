/*
 * Decodes Base64-encoded JSON parameters and routes ad requests to the matching provider wrapper.
 * Both show methods parse on the calling thread and then, on the UI thread, read three string keys
 * and dispatch on sdk_service_prefix: "adfurikun" or "facebookan" for interstitials, only
 * "facebookan" for banners. Any other prefix does nothing. sdk_service is read but plays no part
 * in routing. onDestroy tears down all three singletons, which makes later shows build fresh ad
 * objects.
 */
package jp.weltedex.sapp.nativesdk;

import android.app.Activity;
import android.util.Base64;
import android.webkit.WebView;

import jp.weltedex.sapp.common.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeSdk {

  public static void showAdInterstitial(String paramStringJsonedBase64encoded, final Activity activity) {
    final JSONObject json = NativeSdk.parseParam(paramStringJsonedBase64encoded);
    // parseParam yields null for bad Base64 or bad JSON, so a malformed argument ends the call
    // before any UI work is queued.
    if (json == null || !(json instanceof JSONObject)) {
      return;
    }

    // The SDK calls and view changes run on the UI thread; the work is queued, so this method
    // returns before any ad is requested.
    activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          try {
            Logger.d("NativeSdk:showAdInterstitial:json: " + json.toString());
            // A missing key makes getString throw JSONException, which the catch below turns into
            // a printed stack trace and no ad.
            String sdkServicePrefix = json.getString("sdk_service_prefix");
            String sdkService = json.getString("sdk_service");
            String sdkIssuedId = json.getString("sdk_issued_id");

            if (sdkServicePrefix == null || sdkService == null || sdkIssuedId == null) {
              return;
            }

            // The comparison is exact and case-sensitive, e.g.
            // {"sdk_service_prefix":"adfurikun",...} reaches Adfurikun while "Adfurikun" matches
            // nothing.
            if (sdkServicePrefix.equals("adfurikun")) {
              AdfurikunInterstitial.getInstance().show(sdkIssuedId, json, activity);
            }
            else if (sdkServicePrefix.equals("facebookan")) {
              FanInterstitial.getInstance().show(sdkIssuedId, json, activity);
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      });
  }

  public static void showAdBanner(String paramStringJsonedBase64encoded, final Activity activity, final WebView webview) {
    final JSONObject json = NativeSdk.parseParam(paramStringJsonedBase64encoded);
    if (json == null || !(json instanceof JSONObject)) {
      return;
    }

    activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          try {
            String sdkServicePrefix = json.getString("sdk_service_prefix");
            String sdkService = json.getString("sdk_service");
            String sdkIssuedId = json.getString("sdk_issued_id");

            if (sdkServicePrefix == null || sdkService == null || sdkIssuedId == null) {
              return;
            }

            // Banners exist only for the Facebook wrapper, which also hides an existing banner
            // when the id is empty.
            if (sdkServicePrefix.equals("facebookan")) {
              FanBanner.getInstance().show(sdkIssuedId, activity, webview);
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      });
  }

  /**
   * If decoding throws IllegalArgumentException, or the text is not a JSON object and JSONObject
   * throws JSONException, json is never assigned and null is returned. The decoded bytes are read
   * with the platform default charset.
   */
  public static JSONObject parseParam(String paramStringJsonedBase64encoded) {
    Logger.d("NativeSdk:parseParam: " + paramStringJsonedBase64encoded);

    JSONObject json = null;
    try {
      byte[] jsonBytes = Base64.decode(paramStringJsonedBase64encoded, Base64.DEFAULT);
      json = new JSONObject(new String(jsonBytes));
      if (json == null || !(json instanceof JSONObject)) {
        return null;
      }
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return json;
  }

  /**
   * Each wrapper releases its own ad object here.
   */
  public static void onDestroy() {
    AdfurikunInterstitial.getInstance().onDestroy();
    FanInterstitial.getInstance().onDestroy();
    FanBanner.getInstance().onDestroy();
  }

}
