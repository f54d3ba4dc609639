/*
 * Sends HTTP requests to one device through a single shared AsyncHttpClient, joining a base URL to
 * relative paths and passing each response to the caller's handler. It has the same endpoints as
 * CaddyHttpClient, plus getSettings. ICEthW1ZoneNameLoader builds one of these from the selected
 * device when none is supplied. The paused flag blocks only the generic get and post, while the
 * named endpoint methods always send.
 */
package com.weltavel.aicmobile;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class ICEthW1CaddyHttpClient {
  private static final String TAG = "ICEthW1CaddyHttpClient";
  private String baseUrl;
  private AsyncHttpClient client;
  private boolean isPaused;
  private boolean isDebug;
  public ICEthW1CaddyHttpClient(String base) {
    setBaseUrl(base);
    client = new AsyncHttpClient();
    this.isPaused = false;
    this.isDebug = false;
  }
  /**
   * A null base is stored as "", so paths are used as given rather than prefixed with "null".
   */
  public void setBaseUrl(String base) {
    baseUrl = base;
    if (baseUrl == null) {
      baseUrl = "";
    }
  }
  public String getBaseUrl() {
    return baseUrl;
  }
  public AsyncHttpClient getRawClient() {
    return client;
  }
  public void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler)
  {
    // While paused, nothing is sent and the handler is never called back.
    if (this.isPaused) return;
    client.get(getAbsoluteUrl(url), params, responseHandler);
  }
  public void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
    if (this.isPaused) return;
    client.post(getAbsoluteUrl(url), params, responseHandler);
  }
  private String getAbsoluteUrl(String relativeUrl) {
    return baseUrl + relativeUrl;
  }
  public boolean isPaused() {
    return isPaused;
  }
  public void setPaused(boolean isPaused) {
    this.isPaused = isPaused;
  }
  /**
   * A null username or password leaves the earlier credentials in place.
   */
  public void setUsernameAndPassword(String username, String password) {
    if (username == null || password == null) {
      return;
    }
    client.setBasicAuth(username, password);
  }
  /**
   * The true argument allows requests already in flight for this context to be interrupted.
   */
  public void cancelRequests(Context context) {
    client.cancelRequests(context, true);
  }
  public void setDebugMode(boolean mode) {
    isDebug = mode;
  }

  /**
   * The post carries no parameters; the path alone selects the action.
   */
  public void setSystemOn(AsyncHttpResponseHandler handler) {
    client.post(getAbsoluteUrl("runSprinklers.htm"), null, handler);
  }

  public void setSystemOff(AsyncHttpResponseHandler handler) {
    client.post(getAbsoluteUrl("stopSprinklers.htm"), new RequestParams("stop", "off"), handler);
  }

  /**
   * Same page as setSystemOff; only the "stop" value differs, "active" instead of "off".
   */
  public void stopZone(AsyncHttpResponseHandler handler) {
    client.post(getAbsoluteUrl("stopSprinklers.htm"), new RequestParams("stop", "active"), handler);
  }

  public void getStatus(AsyncHttpResponseHandler handler) {
    client.get(getAbsoluteUrl("status.json"), null, handler);
  }

  public void getProgramData(AsyncHttpResponseHandler handler) {
    client.get(getAbsoluteUrl("programData.json"), null, handler);
  }

  public void runProgram(RequestParams params, AsyncHttpResponseHandler handler) {
    client.post(getAbsoluteUrl("runProgram.htm"), params, handler);
  }

  public void program(RequestParams params, AsyncHttpResponseHandler handler) {
    client.post(getAbsoluteUrl("program.htm"), params, handler);
  }

  public void getZoneNames(AsyncHttpResponseHandler handler) {
    client.get(getAbsoluteUrl("zoneNames.json"), handler);
  }

  /**
   * Like getZoneNames, this uses the overload without request parameters.
   */
  public void getSettings(AsyncHttpResponseHandler handler) {
    client.get(getAbsoluteUrl("settings.json"), handler);
  }
}
