/*
 * Polls the selected device for its list of zone names on a fixed schedule and hands the result to
 * listeners, optionally writing each name into a matching text view. startUpdating resolves the
 * device and HTTP client, then a one-thread scheduler calls getZoneNames with the shared
 * jsonHandler. That handler's onSuccess replaces zNames and calls onZonesLoaded on every listener,
 * while onFailure forwards the error message to onNetworkError. Listeners, and any HTTP client,
 * should be set before startUpdating, and stopUpdating ends the polling.
 */
package com.weltavel.aicmobile;

import android.widget.TextView;

import com.weltavel.aicmobile.model.Device;
import com.weltavel.aicmobile.model.DeviceManager;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

public class ZoneNameUpdater {
  private ArrayList<TextView> nameViews;
  private ScheduledExecutorService executor;
  private ScheduledFuture runnableHandle;
  private Runnable runnable;
  private CaddyHttpClient icClient;
  /**
   * Listeners are notified in the order they were added; nothing in this class removes them.
   */
  private ArrayList<ZoneNameUpdaterListener> listeners = new ArrayList<ZoneNameUpdaterListener>();
  /**
   * Null until the first successful response; each response builds a new list rather than clearing
   * the old one.
   */
  private ArrayList<String> zNames;

  public interface ZoneNameUpdaterListener {
    void onZonesLoaded();
    void onNetworkError(String message);
  }

  public ZoneNameUpdater() {
    // With no views, the handler only collects the names and notifies listeners.
    jsonHandler = new JsonHttpResponseHandler() {

      @Override
      public void onFailure(Throwable error, String response) {
        sendErrorNotifications(error.getMessage());
      }

      @Override
      public void onSuccess(JSONArray zoneNames) {
        try {
          zNames = new ArrayList<String>();
          for (int i = 0; i < zoneNames.length(); i++) {
            String zoneName = zoneNames.getString(i);
            zNames.add(zoneName);
          }
          notifyListeners();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

    };
    nameViews = null;
  }

  public ZoneNameUpdater(ArrayList<TextView> views) {
    jsonHandler = new JsonHttpResponseHandler() {

      @Override
      public void onFailure(Throwable error, String response) {
        sendErrorNotifications(error.getMessage());
      }

      @Override
      public void onSuccess(JSONArray zoneNames) {
        try {
          // Names go to views by position: name i is written into nameViews.get(i). An exception
          // anywhere in the loop is caught below, and then listeners are not notified.
          if (nameViews != null) {
            zNames = new ArrayList<String>();
            for (int i = 0; i < zoneNames.length(); i++) {
              TextView v = nameViews.get(i);
              String zoneName = zoneNames.getString(i);
              zNames.add(zoneName);
              v.setText(zoneName);
            }
            notifyListeners();
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

    };
    nameViews = views;
  }

  public void addUpdatedListener(ZoneNameUpdaterListener listener) {
    listeners.add(listener);
  }

  public void setHttpClient(CaddyHttpClient client) {
    icClient = client;
  }

  public void startUpdating(int period) {

    // 1. Get selected device
    Device d = DeviceManager.getInstance().getDevice(DeviceManager.getInstance().getSelected());
    if (icClient == null) {
      if (d == null) {
        icClient = null;
        return;
      }
      icClient = new CaddyHttpClient("http://" + d.getHostname() + ":" + new Integer(d.getPort()).toString() + "/");
      icClient.setDebugMode(true);
    }
    // Without a selected device nothing is scheduled, so stopUpdating finds no task to cancel.
    if (d == null) {
      return;
    }
    icClient.setUsernameAndPassword(d.getUsername(), d.getPassword());

    // 2. Periodically fetch the zone names.
    executor = Executors.newScheduledThreadPool(1);
    // The first fetch runs at once (delay 0), then every period seconds; an exception is only
    // printed, so it does not end the repeating task.
    runnableHandle = executor.scheduleAtFixedRate(new Runnable() {
      @Override
      public void run() {
        try {
          icClient.getZoneNames(jsonHandler);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }, 0, period, TimeUnit.SECONDS);
  }

  public void stopUpdating() {
    if (runnableHandle != null) {

      // cancel(true) may interrupt a fetch in progress; shutdown then lets the single scheduler
      // thread end.
      runnableHandle.cancel(true);
      executor.shutdown();
    }

  }

  private JsonHttpResponseHandler jsonHandler;

  public ArrayList<String> getZonesNames() {
    return zNames;
  }

  private void notifyListeners() {
    Iterator<ZoneNameUpdaterListener> i = listeners.iterator();
    while (i.hasNext()) {
      i.next().onZonesLoaded();
    }
  }

  private void sendErrorNotifications(String message) {
    Iterator<ZoneNameUpdaterListener> i = listeners.iterator();
    while (i.hasNext()) {
      i.next().onNetworkError(message);
    }
  }

}
