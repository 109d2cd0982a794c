/*
 * Reports whether the device shows signs of being rooted, using seven checks from
 * SensorUtility.RootUtil. Each check runs once and its result is stored under its own key.
 * "rooted" is true if any of them is true.
 */
package com.pelrinix.android.sensors;

import com.pelrinix.android.sensors.jobs.SensorJob;
import com.path.android.jobqueue.Params;

import java.util.HashMap;
import java.util.Map;

public class RootSensor extends SensorJob {

    public RootSensor(final Params params, final String jobId) {
        super(params, jobId);
    }

    @Override
    public String getIdentifier() {
        return "root";
    }

    @Override
    public String getSensorDescription() {
        return "Device is rooted";
    }

    @Override
    public Integer getResultSchema() {
        return 1;
    }

    @Override
    public void runSensor(final SensorCallback sensorCallback) throws Exception {
        // All seven checks run before being combined, so every individual flag is always present
        // in the output even once one is already true.
        SensorUtility.RootUtil utility = new SensorUtility.RootUtil(getApplicationContext());
        boolean detectRootManagementApps = utility.hasRootManagementApps();
        boolean potentiallyDangerousApps = utility.hasPotentiallyDangerousApps();
        boolean suBinary = utility.hasBinary("su");
        boolean busyboxBinary = utility.hasBinary("busybox");
        boolean dangerousProps = utility.hasDangerousProps();
        boolean rwSystem = utility.hasRWSystem();
        boolean testKeys = utility.hasTestKeys();
        boolean rooted = detectRootManagementApps || potentiallyDangerousApps || suBinary || busyboxBinary ||
            dangerousProps || rwSystem || testKeys;

        Map<String, Object> sensorOutput = new HashMap<String, Object>();
        sensorOutput.put("rooted", rooted);
        sensorOutput.put("detectRootManagementApps", detectRootManagementApps);
        sensorOutput.put("potentiallyDangerousApps", potentiallyDangerousApps);
        sensorOutput.put("suBinary", suBinary);
        sensorOutput.put("busyboxBinary", busyboxBinary);
        sensorOutput.put("dangerousProps", dangerousProps);
        sensorOutput.put("rwSystem", rwSystem);
        sensorOutput.put("testKeys", testKeys);

        sensorCallback.onFinished(sensorOutput);
    }

}
