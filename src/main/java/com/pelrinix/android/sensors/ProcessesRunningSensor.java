/*
 * Reports this application's own memory figures, then every running application process returned
 * by ActivityManager. Each process is wrapped in a ProcessInfoSuperSet, which finds a display name
 * for the process's first package and serializes the whole RunningAppProcessInfo through Gson. The
 * list goes under "array", and the map is passed to the callback.
 */
package com.pelrinix.android.sensors;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Debug;

import com.google.gson.Gson;
import com.pelrinix.android.sensors.jobs.SensorJob;
import com.path.android.jobqueue.Params;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProcessesRunningSensor extends SensorJob {

    public ProcessesRunningSensor(final Params params, final String jobId) {
        super(params, jobId);
    }

    @Override
    public String getIdentifier() {
        return "processesRunning";
    }

    @Override
    public String getSensorDescription() {
        return "All the processes currently running";
    }

    @Override
    public Integer getResultSchema() {
        return 1;
    }

    @Override
    public void runSensor(final SensorCallback sensorCallback) throws Exception {
        Map<String, Object> sensorOutput = new HashMap<String, Object>();
        Context context = getApplicationContext();
        sensorOutput.put("totalMemory", Runtime.getRuntime().totalMemory());
        // Memory in use by this runtime is total minus free. For example, 8 MB total with 3 MB
        // free reports 5 MB.
        sensorOutput.put("allocatedMemory",
                Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
        sensorOutput.put("maxMemory", Runtime.getRuntime().maxMemory());
        sensorOutput.put("nativeAllocatedMemory", Debug.getNativeHeapAllocatedSize());
        ActivityManager mgr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> processesList = mgr.getRunningAppProcesses();
        List<JSONObject> processAndMemList = new ArrayList<JSONObject>(processesList.size());
        for (int index = 0; index < processesList.size(); index++) {
            ProcessInfoSuperSet infoSuperSet = new ProcessInfoSuperSet(
                    processesList.get(index), context);
            processAndMemList.add(infoSuperSet.toJSONObject());
        }
        sensorOutput.put("array", processAndMemList);

        sensorCallback.onFinished(sensorOutput);
    }

    /**
     * Pairs a running-process record with a readable application name.
     */
    private class ProcessInfoSuperSet {
        private RunningAppProcessInfo processInfo;
        private String appname;

        public ProcessInfoSuperSet(final RunningAppProcessInfo processInfo,
                final Context context) {
            this.processInfo = processInfo;
            // Only the first entry of pkgList is used to name the process.
            this.appname = getAppNameFromPackageInfo(context, this.processInfo.pkgList[0]);
        }

        /**
         * Tries the label from the package manager first, then ApplicationInfo.name, and finally
         * the package name itself when the package cannot be looked up.
         */
        private String getAppNameFromPackageInfo(final Context context,
                final String packageName) {
            final PackageManager pm = context.getPackageManager();
            String appNameStr;
            try {
                PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
                try {
                    appNameStr = packageInfo.applicationInfo
                            .loadLabel(pm).toString();
                } catch (Exception e) {
                    appNameStr = packageInfo.applicationInfo.name;
                }
            } catch (Exception e) {
                e.printStackTrace();
                appNameStr = packageName;
            }
            return appNameStr;
        }

        @Override
        public String toString() {
            return "appName=" + this.appname + ", processInfo=" + this.processInfo;
        }

        public JSONObject toJSONObject() {
            JSONObject superSetJSONObject = new JSONObject();
            Gson gsonObject = new Gson();
            try {
                superSetJSONObject.put("appname", appname);
                // Gson writes the process record's fields to a JSON string, which is parsed back
                // so it nests as an object rather than as a string.
                superSetJSONObject.put("process-info", new JSONObject(gsonObject
                        .toJson(processInfo)));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return superSetJSONObject;
        }
    }

}
