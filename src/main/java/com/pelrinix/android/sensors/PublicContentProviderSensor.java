/*
 * Lists, for every installed package, the content providers it exports, together with their
 * authority and read and write permissions. runSensor asks the package manager for each package's
 * providers, skips packages that declare none, and records each exported one as a
 * ProviderInfoSubset turned into JSON. The resulting map, keyed by package, is passed to the
 * callback.
 */
package com.pelrinix.android.sensors;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import com.pelrinix.android.sensors.jobs.SensorJob;
import com.path.android.jobqueue.Params;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PublicContentProviderSensor extends SensorJob {

    public PublicContentProviderSensor(final Params params, final String jobId) {
        super(params, jobId);
    }

    @Override
    public String getIdentifier() {
        return "publicContentProviders";
    }

    @Override
    public String getSensorDescription() {
        return "Public content providers";
    }

    @Override
    public Integer getResultSchema() {
        return 1;
    }

    @Override
    public void runSensor(final SensorCallback sensorCallback) throws Exception {
        Map<String, Object> sensorOutput = new HashMap<String, Object>();
        Context context = getApplicationContext();
        List<PackageInfo> pkgs = context.getPackageManager().getInstalledPackages(
                PackageManager.GET_PROVIDERS | PackageManager.GET_URI_PERMISSION_PATTERNS);
        for (PackageInfo pack : pkgs) {
            ProviderInfo[] providers = pack.providers;

            // Packages without providers get no entry. A package whose providers are all
            // unexported still gets a key with an empty list.
            if (providers == null) {
                continue;
            }

            List<JSONObject> providerInfoSubsets = new ArrayList<JSONObject>(providers.length);
            for (ProviderInfo provider : providers) {
                if (provider.exported) {
                    providerInfoSubsets.add(new ProviderInfoSubset(provider).toJSONObject());
                }
            }
            // Dots in the package name become dashes for the key. For example, "com.example.app"
            // becomes "com-example-app".
            sensorOutput.put(pack.packageName.replaceAll("\\.", "-"), providerInfoSubsets);

        }
        sensorCallback.onFinished(sensorOutput);
    }

    /**
     * Copies the four provider fields that go into the output. Null permissions leave their key
     * out of the JSON.
     */
    private class ProviderInfoSubset {
        private String authority, readPermission, writePermission, packageName;

        public ProviderInfoSubset(final ProviderInfo in) {
            authority = in.authority;
            readPermission = in.readPermission;
            writePermission = in.writePermission;
            packageName = in.packageName;
        }

        @Override
        public String toString() {
            return "authority=" + authority + ", readPermission=" + readPermission
                + ", writePermission=" + writePermission + ", packageName=" + packageName;
        }

        public JSONObject toJSONObject() {
            JSONObject infoSubsetJSON = new JSONObject();
            try {
                infoSubsetJSON.put("authority", authority);
                infoSubsetJSON.put("read-permission", readPermission);
                infoSubsetJSON.put("write-permission", writePermission);
                infoSubsetJSON.put("package-name", packageName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return infoSubsetJSON;
        }
    }

}
