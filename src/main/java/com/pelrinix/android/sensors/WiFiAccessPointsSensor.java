package com.pelrinix.android.sensors;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.pelrinix.android.sensors.jobs.SensorJob;
import com.path.android.jobqueue.Params;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WiFiAccessPointsSensor extends SensorJob {

  public WiFiAccessPointsSensor(Params params, String runId) {
    super(params, runId);
  }

  @Override
  public String getIdentifier() {
    return "wifiAccessPoints";
  }

  @Override
  public String getSensorDescription() {
    return "WiFi access points";
  }

  @Override
  public Integer getResultSchema() {
    return 1;
  }

  @Override
  public void runSensor(SensorCallback callback) throws Exception {
    WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(
        Context.WIFI_SERVICE);

    Map<String, Object> data = new HashMap<String, Object>();

    List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();

    List<JSONObject> array = new ArrayList<JSONObject>(configurations.size());
    for (WifiConfiguration config : configurations) {
      WifiConfigurationSubset subset = new WifiConfigurationSubset();
      subset.SSID = config.SSID.substring(1, config.SSID.length() - 1);
      subset.BSSID = config.BSSID;
      subset.hiddenSSID = config.hiddenSSID;

      subset.allowGroupCipher = writeBitsetValuesToString(config.allowedGroupCiphers, WifiConfiguration.GroupCipher.strings);

      subset.allowedKeyManagement = writeBitsetValuesToString(config.allowedKeyManagement, WifiConfiguration.KeyMgmt.strings);

      subset.allowedAuthAlgorithms = writeBitsetValuesToString(config.allowedAuthAlgorithms, WifiConfiguration.AuthAlgorithm.strings);

      subset.allowedPairwiseCiphers = writeBitsetValuesToString(config.allowedPairwiseCiphers,
          WifiConfiguration.PairwiseCipher.strings);

      subset.allowedProtocols = writeBitsetValuesToString(config.allowedProtocols,
          WifiConfiguration.Protocol.strings);

      subset.status = WifiConfiguration.Status.strings[config.status];

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && config.enterpriseConfig != null) {
        subset.wapEnterpriseConfig = config.enterpriseConfig.toString();
      }

      if (config.status == WifiConfiguration.Status.CURRENT) {
        WifiInfo info = wifiManager.getConnectionInfo();
        subset.macAddr = info.getMacAddress();
        subset.BSSID = info.getBSSID();
        subset.hiddenSSID = info.getHiddenSSID();
      }

      array.add(subset.toJSONObject());
    }

    data.put("array", array);

    callback.onFinished(data);
  }

  private String writeBitsetValuesToString(BitSet bitset, String[] strings) {
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < bitset.length() && i < strings.length; i++) {
      boolean on = bitset.get(i);
      if (on) {
        builder.append(strings[i]).append(",");
      }
    }

    return builder.length() > 0 ? builder.substring(0, builder.length() - 1) : null;
  }

  class WifiConfigurationSubset implements Serializable {

    public JSONObject toJSONObject() throws JSONException {
      JSONObject jsonObject = new JSONObject();
      jsonObject.put("ssid", this.SSID);
      jsonObject.put("bssid", this.BSSID);
      jsonObject.put("hidden-ssid", this.hiddenSSID);
      jsonObject.put("mac-addr", this.macAddr);
      jsonObject.put("status", this.status);
      jsonObject.put("allow-group-cipher", this.allowGroupCipher);
      jsonObject.put("allowed-auth-algorithms", this.allowedAuthAlgorithms);
      jsonObject.put("allowed-key-management", this.allowedKeyManagement);
      jsonObject.put("allowed-pairwise-ciphers", this.allowedPairwiseCiphers);
      jsonObject.put("allowed-protocols", this.allowedProtocols);
      jsonObject.put("wap-enterprise-config", this.wapEnterpriseConfig);

      return jsonObject;
    }

    public String SSID;
    public String BSSID;
    public String macAddr;
    public boolean hiddenSSID;
    public String status;
    public String allowGroupCipher;
    public String allowedAuthAlgorithms;
    public String allowedKeyManagement;
    public String allowedPairwiseCiphers;
    public String allowedProtocols;
    public String wapEnterpriseConfig;
  }
}
