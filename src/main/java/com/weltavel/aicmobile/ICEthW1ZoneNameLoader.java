/*
 * Polls the selected device for its zone names on a fixed schedule and caches the latest list.
 * When views were given, it copies each name into the TextView at the same position, then notifies
 * every registered listener of success or of the failure message. startUpdating uses the client
 * from setHttpClient, or else builds one from the selected device, applies that device's
 * credentials and restarts the schedule. stopUpdating cancels polling, and getZonesNames returns
 * the list from the last successful poll, or null before one.
 */
package com.weltavel.aicmobile;

import android.widget.TextView;

import com.weltavel.aicmobile.model.Device;
import com.weltavel.aicmobile.model.DeviceManager;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

public class ICEthW1ZoneNameLoader {
  public static interface ICEthW1ZoneNameLoaderListener {
    void onZonesLoaded();
    void onNetworkError(String message);
  }

  private ArrayList<ICEthW1ZoneNameLoaderListener> listeners;
  private ICEthW1CaddyHttpClient icClient;
  private ScheduledExecutorService executor;
  private ScheduledFuture runnableHandle;
  private Runnable runnable;
  private ArrayList<String> zNames;

  /**
   * Each success replaces zNames with a new list, so names gone from the device disappear. Name i
   * goes to view i, so surplus views keep their old text and surplus names get no view.
   */
  private JsonHttpResponseHandler jsonHandler = new JsonHttpResponseHandler() {
    @Override
    public void onSuccess(JSONArray zoneNames) {
      try {
        zNames = new ArrayList<String>();
        for (int i=0; i<zoneNames.length(); i++) {
          String zoneName = zoneNames.getString(i);
          zNames.add(zoneName);

          if (nameViews != null && nameViews.size() > i) {
            TextView v = nameViews.get(i);
            v.setText(zoneName);
          }
        }
        notifyListeners();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    @Override
    public void onFailure(Throwable error, String content) {
      // Listeners receive error.getMessage(), which can be null.
      sendErrorNotifications(error.getMessage());
    }
  };

  /**
   * jsonHandler reads this field only when a response arrives, and by then the constructor has
   * already set it.
   */
  private ArrayList<TextView> nameViews = null;

  public ICEthW1ZoneNameLoader() {
    listeners = new ArrayList<ICEthW1ZoneNameLoaderListener>();
  }

  public ICEthW1ZoneNameLoader(ArrayList<TextView> views) {
    listeners  = new ArrayList<ICEthW1ZoneNameLoaderListener>();
    nameViews = views;
  }

  public void addUpdatedListener(ICEthW1ZoneNameLoaderListener listener) {
    listeners.add(listener);
  }

  public void setHttpClient(ICEthW1CaddyHttpClient client) {
    icClient = client;
  }

  /**
   * period is in seconds, and the first fetch runs at once because the initial delay is 0.
   */
  public void startUpdating(int period) {
    Device d = DeviceManager.getInstance().getDevice(DeviceManager.getInstance().getSelected());
    if (icClient == null) {
      if (d == null) {
        icClient = null;
        return;
      }
      icClient = new ICEthW1CaddyHttpClient("http://" + d.getHostname() + ":" + new Integer(d.getPort()).toString() + "/");
      icClient.setDebugMode(true);
    }
    if (d != null) {
      // Credentials are reapplied on every start, so values stored by LoginDialogHandler take
      // effect the next time polling starts.
      icClient.setUsernameAndPassword(d.getUsername(), d.getPassword());
    }
    // Stopping first makes a second call replace the old schedule instead of leaving two pollers
    // running.
    stopUpdating();
    executor = Executors.newScheduledThreadPool(1);
    runnableHandle = executor.scheduleAtFixedRate(new Runnable() {
      public void run() {
        // Catching here keeps the schedule alive, because scheduleAtFixedRate suppresses all later
        // runs once a run throws.
        try {
          icClient.getZoneNames(jsonHandler);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }, 0 /* init */, period, TimeUnit.SECONDS);
  }

  /**
   * A shut-down executor cannot be reused, which is why startUpdating always creates a new one.
   */
  public void stopUpdating() {
    if (runnableHandle != null) {
      runnableHandle.cancel(true);
    }
    if (executor != null) {
      executor.shutdown();
    }
  }

  public ArrayList<String> getZonesNames() {
    return zNames;
  }

  private void notifyListeners() {
    for (ICEthW1ZoneNameLoaderListener listener : listeners) {
      listener.onZonesLoaded();
    }
  }

  private void sendErrorNotifications(String message) {
    for (ICEthW1ZoneNameLoaderListener listener : listeners) {
      listener.onNetworkError(message);
    }
  }
}
