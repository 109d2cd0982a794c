package com.pelrinix.android.sensors;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.pelrinix.android.sensors.jobs.SensorJob;
import com.path.android.jobqueue.Params;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class TamperSensor extends SensorJob {

  public TamperSensor(Params params, String runId) {
    super(params, runId);
  }

  @Override
  public String getIdentifier() {
    return "tamper";
  }

  @Override
  public String getSensorDescription() {
    return "Tamper metrics of current app";
  }

  @Override
  public Integer getResultSchema() {
    return 1;
  }

  @Override
  public void runSensor(SensorCallback callback) throws Exception {
    Context context = getApplicationContext();
    PackageManager pm = context.getPackageManager();

    ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), 0);

    Map<String, Object> data = new HashMap<String, Object>();

    data.put("debuggable", (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    data.put("emulator", getSystemProperty("ro.hardware").equals("goldfish"));

    String installer = pm.getInstallerPackageName(context.getPackageName());
    data.put("installed-from-playstore", installer != null && installer.startsWith("com.google.android"));

    callback.onFinished(data);
  }

  // android.os.SystemProperties is hidden, so it is read through reflection
  private String getSystemProperty(String property) throws Exception {
    Class<?> systemProperties = Class.forName("android.os.SystemProperties");

    Method get = systemProperties.getMethod("get", new Class[] { String.class });

    return (String) get.invoke(systemProperties, new Object[] { property });
  }
}
