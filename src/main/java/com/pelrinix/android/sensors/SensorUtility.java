/*
 * Groups two checkers that each take a Context: RootUtil runs independent root indicators and
 * LockUtil asks the keyguard whether the device is secured. Each RootUtil check returns false when
 * its source cannot be read, so a failed lookup counts as not rooted.
 */
package com.pelrinix.android.sensors;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;

/**
 * Device checks shared by the sensors and the score request.
 */
public class SensorUtility {

    /**
     * Root indicators: known root apps, su-style binaries on the usual paths, insecure system
     * properties, a writable /system and a build signed with test keys.
     */
    public static class RootUtil {
        private static final String[] ROOT_MANAGEMENT_APPS = {"com.noshufou.android.su",
                "com.noshufou.android.su.elite", "eu.chainfire.supersu", "com.koushikdutta.superuser",
                "com.thirdparty.superuser", "com.yellowes.su", "com.topjohnwu.magisk"};
        private static final String[] POTENTIALLY_DANGEROUS_APPS = {"com.koushikdutta.rommanager",
                "com.dimonvideo.luckypatcher", "com.chelpus.lackypatch", "com.ramdroid.appquarantine"};
        private static final String[] BINARY_PATHS = {"/sbin/", "/system/bin/", "/system/xbin/",
                "/data/local/xbin/", "/data/local/bin/", "/system/sd/xbin/", "/system/bin/failsafe/",
                "/data/local/"};

        private final Context context;

        public RootUtil(Context context) {
            this.context = context;
        }

        public boolean isRooted() {
            // Stops at the first indicator found, so the later checks do not run once one matches.
            return hasRootManagementApps() || hasPotentiallyDangerousApps() || hasBinary("su")
                    || hasBinary("busybox") || hasDangerousProps() || hasRWSystem() || hasTestKeys();
        }

        public boolean hasRootManagementApps() {
            return hasAnyPackage(ROOT_MANAGEMENT_APPS);
        }

        public boolean hasPotentiallyDangerousApps() {
            return hasAnyPackage(POTENTIALLY_DANGEROUS_APPS);
        }

        public boolean hasBinary(String name) {
            for (String path : BINARY_PATHS) {
                // Tries the name under each directory, such as /system/xbin/su; the file only has
                // to exist, and it is not run.
                if (new File(path + name).exists()) {
                    return true;
                }
            }
            return false;
        }

        public boolean hasDangerousProps() {
            // A missing property or failed reflection gives null, which matches neither "1" nor
            // "0", so it counts as not dangerous.
            return "1".equals(getSystemProperty("ro.debuggable")) || "0".equals(getSystemProperty("ro.secure"));
        }

        public boolean hasRWSystem() {
            try (BufferedReader reader = new BufferedReader(new FileReader("/proc/mounts"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // A /proc/mounts line reads device, mount point, type, options and so on, so
                    // fields[1] is the mount point and fields[3] the comma-separated options.
                    String[] fields = line.split(" ");
                    // Commas are added at both ends so rw matches only as a whole option:
                    // "ro,relatime" becomes ",ro,relatime," with no ",rw,", while "rw,seclabel"
                    // becomes ",rw,seclabel,".
                    if (fields.length > 3 && fields[1].equals("/system")
                            && ("," + fields[3] + ",").contains(",rw,")) {
                        return true;
                    }
                }
            } catch (IOException e) {
                return false;
            }
            return false;
        }

        public boolean hasTestKeys() {
            // Build.TAGS can be null, hence the check before contains.
            return Build.TAGS != null && Build.TAGS.contains("test-keys");
        }

        private boolean hasAnyPackage(String[] packageNames) {
            PackageManager packageManager = context.getPackageManager();
            for (String packageName : packageNames) {
                try {
                    // A lookup that succeeds means the package is installed, and the first
                    // installed name ends the search.
                    packageManager.getPackageInfo(packageName, 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // not installed
                }
            }
            return false;
        }

        // android.os.SystemProperties is hidden, so it is read through reflection
        private String getSystemProperty(String property) {
            try {
                Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
                return (String) get.invoke(null, property);
            } catch (Exception e) {
                // Any failure, including the class or method not being found, reads as null.
                return null;
            }
        }
    }

    /**
     * Whether the device is protected by a PIN, pattern or password.
     */
    public static class LockUtil {
        private final Context context;

        public LockUtil(Context context) {
            this.context = context;
        }

        public boolean isLockEnabled() {
            KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            // isKeyguardSecure is true for a PIN, pattern or password, or while a SIM card is
            // locked; a swipe-only lock or no lock gives false.
            return keyguardManager.isKeyguardSecure();
        }
    }
}
