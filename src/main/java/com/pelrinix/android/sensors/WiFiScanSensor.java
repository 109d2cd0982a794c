package com.pelrinix.android.sensors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.pelrinix.android.sensors.jobs.SensorJob;
import com.path.android.jobqueue.Params;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WiFiScanSensor extends SensorJob {
  public WiFiScanSensor(Params params, String runId) {
    super(params, runId);
  }

  @Override
  public String getIdentifier() {
    return "wifiscan";
  }

  @Override
  public String getSensorDescription() {
    return "Wifi scan";
  }

  @Override
  public Integer getResultSchema() {
    return 1;
  }

  @Override
  public void runSensor(final SensorCallback callback) throws Exception {
    Context context = getApplicationContext();
    final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

    final Map<String, Object> data = new HashMap<String, Object>();

    BroadcastReceiver wifiScanReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        List<ScanResult> scanResults = wifiManager.getScanResults();
        data.put("array", processScanResults(scanResults));

        callback.onFinished(data);

        context.unregisterReceiver(this);
      }
    };

    final IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
    context.registerReceiver(wifiScanReceiver, intentFilter);

    boolean scanStarted = wifiManager.startScan();

    // no scan will be delivered, so report the empty result right away
    if (!scanStarted) {
      callback.onFinished(data);
      context.unregisterReceiver(wifiScanReceiver);
    }
  }

  private List<JSONObject> processScanResults(List<ScanResult> scanResults) {
    List<JSONObject> arr = new ArrayList<JSONObject>(scanResults.size());

    for (ScanResult scanResult : scanResults) {
      WifiScanResultSubset subset = new WifiScanResultSubset(scanResult);
      arr.add(subset.toJSONObject());
    }

    return arr;
  }

  public class WifiScanResultSubset {

    public WifiScanResultSubset(ScanResult result) {
      this.ssid = result.SSID;
      this.bssid = result.BSSID;
      this.capabilities = result.capabilities;
      this.frequency = result.frequency;
      this.level = result.level;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        this.timestamp = result.timestamp;
      }
    }

    @Override
    public String toString() {
      return "ssid=" + ssid + ", bssid=" + bssid
          + ", timestamp=" + timestamp + ", frequency=" + frequency
          + ", level=" + level + ", capabilities=" + capabilities;
    }

    public JSONObject toJSONObject() {
      JSONObject obj = new JSONObject();
      try {
        obj.put("ssid", ssid);
        obj.put("bssid", bssid);
        obj.put("capabilities", capabilities);
        obj.put("timestamp", timestamp);
        obj.put("frequency", frequency);
        obj.put("level", level);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      return obj;
    }

    public String ssid;
    public String bssid;
    public String capabilities;
    public int frequency;
    public int level;
    public long timestamp;
  }
}
