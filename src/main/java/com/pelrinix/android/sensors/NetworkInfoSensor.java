/*
 * Gathers a one-shot picture of the device's network setup and traffic. runSensor fills a map with
 * MAC addresses for wlan0 and eth0, the first-found-last-kept IPv4 and IPv6 addresses, the
 * platform's total and mobile byte counters, and per-application TCP byte counts. It also adds
 * uptime and the DNS servers read from system properties, then passes the map to the callback.
 * Each helper catches its own exceptions and falls back to an empty string or list, so a failure
 * in one does not stop the others.
 */
package com.pelrinix.android.sensors;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.SystemClock;

import com.pelrinix.android.sensors.jobs.SensorJob;
import com.path.android.jobqueue.Params;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkInfoSensor extends SensorJob {

    public NetworkInfoSensor(final Params params, final String jobId) {
        super(params, jobId);
    }

    @Override
    public String getIdentifier() {
        return "network";
    }

    @Override
    public String getSensorDescription() {
        return "Network configuration and state";
    }

    @Override
    public Integer getResultSchema() {
        return 1;
    }

    @Override
    public void runSensor(final SensorCallback sensorCallback) throws Exception {
        Map<String, Object> sensorOutput = new HashMap<String, Object>();
        Context context = getApplicationContext();

        sensorOutput.put("mac-wlan0", getMACAddress("wlan0"));
        sensorOutput.put("mac-eth0", getMACAddress("eth0"));
        sensorOutput.put("local-ip-v4", getIPv4Address());
        sensorOutput.put("local-ip-v6", getIPv6Address());
        sensorOutput.put("total-tx-bytes", TrafficStats.getTotalTxBytes());
        sensorOutput.put("total-rx-bytes", TrafficStats.getTotalRxBytes());
        sensorOutput.put("mobile-tx-bytes", TrafficStats.getMobileTxBytes());
        sensorOutput.put("mobile-rx-bytes", TrafficStats.getMobileRxBytes());
        sensorOutput.put("array", getPerAppTrafficStats(context));
        sensorOutput.put("time-since-boot", SystemClock.elapsedRealtime());
        sensorOutput.put("dns", getDNSServers());

        sensorCallback.onFinished(sensorOutput);
    }

    /**
     * Reads net.dns1 to net.dns4 through the hidden SystemProperties.get(String) method, found by
     * reflection. Empty values and repeats are skipped, so two properties holding the same server
     * yield one entry. If reflection fails, the servers gathered so far, possibly none, are
     * returned.
     */
    private ArrayList<String> getDNSServers() {
        ArrayList<String> servers = new ArrayList<String>();

        try {
            Class<?> SystemProperties = Class.forName("android.os.SystemProperties");

            Method method = SystemProperties.getMethod("get", new Class[] { String.class });

            for (String name : new String[] { "net.dns1", "net.dns2", "net.dns3", "net.dns4" }) {
                String value = (String) method.invoke(null, name);
                if (value != null && !value.isEmpty() && !servers.contains(value)) {
                    servers.add(value);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return servers;
    }

    /**
     * Scans every interface and keeps the MAC of the last one whose name matches, ignoring case. A
     * null name matches every interface. If nothing matches, the result is the empty string.
     */
    private String getMACAddress(final String interfaceName) {
        String result = "";
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface
                    .getNetworkInterfaces());
            for (NetworkInterface current : interfaces) {
                if ((interfaceName != null)
                    && (!current.getName().equalsIgnoreCase(interfaceName))) {
                    continue;
                }

                byte[] mac = current.getHardwareAddress();

                StringBuilder buf = new StringBuilder();

                for (byte currentByte : mac) {
                    // Each byte is printed as two upper-case hex digits followed by a colon, and
                    // the final colon is removed below. For example, bytes 0x0A and 0x1B give
                    // "0A:1B".
                    buf.append(String.format("%02X:", currentByte));
                }

                if (buf.length() > 0) {
                    buf.deleteCharAt(buf.length() - 1);
                }

                result = buf.toString();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Walks every address of every interface, overwriting the result with each non-loopback IPv4
     * address, so the last one found is returned, or "" if there is none.
     */
    private String getIPv4Address() {
        String result = "";
        try {
            List<NetworkInterface> niInterfaces = Collections.list(NetworkInterface
                    .getNetworkInterfaces());
            for (NetworkInterface networkInterface : niInterfaces) {
                List<InetAddress> inetInterfaces = Collections.list(networkInterface
                        .getInetAddresses());
                for (InetAddress inetAddress : inetInterfaces) {
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        result = inetAddress.getHostAddress().toUpperCase();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Same scan as getIPv4Address but for IPv6, with the same last-match rule.
     */
    private String getIPv6Address() {
        String result = "";

        try {
            List<NetworkInterface> niInterfaces = Collections.list(NetworkInterface
                    .getNetworkInterfaces());
            for (NetworkInterface networkInterface : niInterfaces) {
                List<InetAddress> inetInterfaces = Collections.list(networkInterface
                        .getInetAddresses());
                for (InetAddress inetAddress : inetInterfaces) {
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet6Address) {
                        result = inetAddress.getHostAddress().toUpperCase();
                        // Drops the scope suffix after "%". For example, "FE80::1%WLAN0" becomes
                        // "FE80::1".
                        result = result.split("%")[0];
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Produces one JSON entry per installed application, read from the per-uid statistics files.
     * Applications that share a uid therefore report the same byte counts.
     */
    private ArrayList<JSONObject> getPerAppTrafficStats(final Context context) {
        ArrayList<JSONObject> appTrafficStatsList = new ArrayList<JSONObject>();
        final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);

        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        PackageManager packageManager = context.getPackageManager();

        List<ApplicationInfo> applicationsInfo = packageManager
                .getInstalledApplications(PackageManager.GET_META_DATA);
        if ((applicationsInfo != null) && (!applicationsInfo.isEmpty())) {
            for (ApplicationInfo applicationInfo : applicationsInfo) {
                appTrafficStatsList.add(new AppTrafficStats(applicationInfo).toJSONObject());
            }
        }

        return appTrafficStatsList;
    }

    /**
     * Byte counters of one application, filled in the constructor from
     * /proc/uid_stat/<uid>/tcp_snd and tcp_rcv.
     */
    private class AppTrafficStats {
        private String packageName;
        private int uID;
        private long sentBytes, receivedBytes;

        private static final String TRAFFIC_INFO_PATH = "/proc/uid_stat/";

        private static final String TCP_SND = TRAFFIC_INFO_PATH + "%d/tcp_snd";

        private static final String TCP_RCV = TRAFFIC_INFO_PATH + "%d/tcp_rcv";

        private static final int SENT_FIELD = 0;

        private static final int RECV_FIELD = 1;

        @Override
        public String toString() {
            return packageName + "(" + uID + ") snd: " + sentBytes + " rcv: " + receivedBytes;
        }

        public JSONObject toJSONObject() {
            JSONObject appTrafficStatsJSON = new JSONObject();
            try {
                appTrafficStatsJSON.put("uid", uID);
                appTrafficStatsJSON.put("package-name", packageName);
                appTrafficStatsJSON.put("received-bytes", receivedBytes);
                appTrafficStatsJSON.put("sent-bytes", sentBytes);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return appTrafficStatsJSON;
        }

        public AppTrafficStats(final ApplicationInfo applicationInfo) {
            uID = applicationInfo.uid;
            packageName = applicationInfo.packageName;
            long[] transmittedBytes = readTrafficInfoFromUIDStat(uID);

            sentBytes = transmittedBytes[SENT_FIELD];
            receivedBytes = transmittedBytes[RECV_FIELD];

        }

        /**
         * Formats both paths from the uid. For example, uid 10057 reads
         * /proc/uid_stat/10057/tcp_rcv. It returns {sent, received}. A missing file gives zeros.
         * Another failure leaves any field not yet parsed at its default 0.
         */
        public long[] readTrafficInfoFromUIDStat(final int uid) {
            String rcvPath = String.format(TCP_RCV, uid);
            String sentPath = String.format(TCP_SND, uid);

            long output[] = new long[2];

            RandomAccessFile process_tcp_rcv = null, process_tcp_snd = null;

            try {
                process_tcp_snd = new RandomAccessFile(sentPath, "r");
                process_tcp_rcv = new RandomAccessFile(rcvPath, "r");

                String sent = process_tcp_snd.readLine();
                String rcv = process_tcp_rcv.readLine();

                output[SENT_FIELD] = Long.parseLong(sent);
                output[RECV_FIELD] = Long.parseLong(rcv);

            } catch (FileNotFoundException e) {
                output[SENT_FIELD] = 0;
                output[RECV_FIELD] = 0;
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Both files are closed here rather than inside the try, so a file already opened is
            // still closed after a parse failure.
            try {
                if (process_tcp_rcv != null) {
                    process_tcp_rcv.close();
                }
                if (process_tcp_snd != null) {
                    process_tcp_snd.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return output;
        }

    }

}
