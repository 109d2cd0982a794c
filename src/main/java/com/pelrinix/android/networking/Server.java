/*
 * Builds the app's HTTP calls to its backend and sends them through one Volley request queue. Each
 * public method joins a base address and a path constant, adds a JSON body or query string where
 * needed, and queues a request. Results arrive later through the caller's success and error
 * listeners. Most requests are secure request types that receive the KeyUtility and KeyChain taken
 * from the application; the global vulnerability list uses a plain Volley array request instead.
 * Two methods turn JSON responses into model objects with Gson before calling the listener, and
 * cancelAllRequests drops everything still queued.
 */
package com.pelrinix.android.networking;

import android.content.Context;
import android.os.Build;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.pelrinix.android.MainApplication;
import com.pelrinix.android.encryption.KeyChain;
import com.pelrinix.android.encryption.KeyUtility;
import com.pelrinix.android.models.PercentageReport;
import com.pelrinix.android.models.PercentageReportDetailed;
import com.pelrinix.android.models.PercentageReportItem;
import com.pelrinix.android.sensors.SensorUtility;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.PublicKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Server {

    public static final String LOGTAG = Server.class.getSimpleName();

    // The system property "pelrinix.server" (e.g. http://127.0.0.1:8080/) points both at one server.
    private static String BASE_URL = System.getProperty("pelrinix.server", "https://protect-api.service.example/");
    /**
     * GLOBAL_SCORE and GLOBAL_VULNERABILITIES_PATH are resolved against this address and every
     * other path against BASE_URL. Both defaults end with a slash because paths are appended
     * without one.
     */
    private static String INTEL_URL = System.getProperty("pelrinix.server", "https://intel-api.service.example/");

    /**
     * Paths have no leading slash, since each is concatenated directly onto BASE_URL or INTEL_URL;
     * the base plus REGISTER_PATH gives the full registration URL.
     */
    private static final String REGISTER_PATH = "protect/mobile/device/register";
    private static final String CONFIG_PATH = "protect/mobile/sensor/config";
    private static final String REPORT_STATS = "protect/mobile/report/stats";
    private static final String SECURITY_GUIDE = "protect/mobile/report/security-guide";
    private static final String DEVICE_SCORE_PATH = "protect/mobile/report/security-score";
    private static final String SECURITY_TESTS = "protect/mobile/report/security-tests";
    private static final String REPORT_VULNERABILITIES = "protect/mobile/report/os-cves";
    private static final String ARTIFACT_PATH = "protect/mobile/artifact/upload";
    private static final String REPORT_MULTIPLE_COUNTRIES = "protect/mobile/report/country";
    private static final String REPORT_MULTIPLE_ORGANIZATIONS = "protect/mobile/report/organization";
    private static final String REPORT_DATA_SECURITY = "protect/mobile/report/data-security";
    private static final String REPORT_APPS_INSTALLED = "protect/mobile/report/apps-installed";
    /**
     * Unlike the protect paths, this one ends in a slash, so the request URL does too.
     * GLOBAL_VULNERABILITIES_PATH instead gets its trailing slash where it is used.
     */
    private static final String ORGANIZATION_PATH = "mobile/profile/list/";
    private static final String INVITATION_PATH = "mobile/profile/invitation";
    private static final String ORGANIZATION_CONNECT_PATH = "mobile/profile/connect";
    private static final String ORGANIZATION_DISCONNECT_PATH = "mobile/profile/disconnect";
    private static final String PUSH_TOKEN = "protect/mobile/device/register/push-token";
    private static final String GLOBAL_SCORE = "intel/global/risk/score/latest";
    private static final String GLOBAL_VULNERABILITIES_PATH = "intel/global/vulnerabilities";

    /**
     * There is one queue per Server instance, and every request this class sends goes through it,
     * which is what lets cancelAllRequests reach them all.
     */
    private RequestQueue requestQueue;
    /**
     * Both are taken from the application in the constructor and passed into each secure request.
     * keyUtility is also used directly to Base64-encode the device key and to compress artifacts.
     */
    private KeyUtility keyUtility;
    private KeyChain keyChain;

    /**
     * The context must be the MainApplication object itself, otherwise the cast below throws
     * ClassCastException. Volley.newRequestQueue creates and starts the queue, so requests added
     * later are dispatched without further setup.
     */
    public Server(Context context) {
        requestQueue = Volley.newRequestQueue(context);

        MainApplication mainApplication = (MainApplication) context;
        keyUtility = mainApplication.getKeyUtility();
        keyChain = mainApplication.getKeyChain();
    }

    /**
     * Sends the device public key as Base64 text, together with the manufacturer and model, in a
     * POST body.
     */
    public void registerDevice(PublicKey devicePublicKey,
                               Response.Listener<JSONObject> successListener,
                               Response.ErrorListener errorListener) {
        String base64EncodedDevicePublicKey = keyUtility.exportPublicKeyToBase64EncodedString(devicePublicKey);

        JSONObject params = new JSONObject();

        // JSONObject.put fails only on a null key or a non-finite number. A failure is printed and
        // the request is still sent with whatever fields were set.
        try {
            params.put("publicKey", base64EncodedDevicePublicKey);
            params.put("manufacturer", Build.MANUFACTURER);
            params.put("model", Build.MODEL);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SecureJsonObjectRequest request = new SecureJsonObjectRequest(keyUtility, keyChain,
                Request.Method.POST, BASE_URL + REGISTER_PATH, params, successListener, errorListener);

        // Adding to the queue returns at once. Volley calls one of the listeners later on the main
        // thread, when the response arrives or fails.
        requestQueue.add(request);
    }

    public void fetchConfiguration(Response.Listener<JSONObject> successListener,
                                   Response.ErrorListener errorListener) {
        SecureJsonObjectRequest request = new SecureJsonObjectRequest(keyUtility, keyChain,
                Request.Method.GET, BASE_URL + CONFIG_PATH, null, successListener, errorListener);

        requestQueue.add(request);
    }

    /**
     * Reads two device checks at call time, root status and whether a screen lock is enabled. They
     * are sent as the strings "true" or "false" along with the OS release and a fixed platform
     * name. The context is used only to build the sensor helpers.
     */
    public void fetchDeviceScore(Context context,
                                 Response.Listener<JSONObject> successListener,
                                 Response.ErrorListener errorListener) {
        SensorUtility.RootUtil rootUtil = new SensorUtility.RootUtil(context);
        SensorUtility.LockUtil lockUtil = new SensorUtility.LockUtil(context);

        boolean isRooted = rootUtil.isRooted();
        boolean passcodeEnabled = lockUtil.isLockEnabled();

        JSONObject params = new JSONObject();

        try {
            params.put("os-version", Build.VERSION.RELEASE);
            params.put("platform", "android");
            params.put("rooted", Boolean.toString(isRooted));
            params.put("passcode", Boolean.toString(passcodeEnabled));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SecureJsonObjectRequest request = new SecureJsonObjectRequest(keyUtility, keyChain,
                Request.Method.GET, BASE_URL + DEVICE_SCORE_PATH, params, successListener, errorListener);

        requestQueue.add(request);
    }

    public void fetchSecurityTests(Response.Listener<JSONObject> successListener,
                                   Response.ErrorListener errorListener) {
        SecureJsonObjectRequest request = new SecureJsonObjectRequest(keyUtility, keyChain,
                Request.Method.GET, BASE_URL + SECURITY_TESTS, null, successListener, errorListener);

        requestQueue.add(request);
    }

    // Report types 1, 3 and 4 have dedicated endpoints; any other type uses the per-country report.
    private String getPathForReportType(int reportType) {
        String path;

        // For example, type 3 yields the data-security path, while type 2, 0 or any negative value
        // falls through to the country path. fetchPercentageReport and
        // fetchPercentageReportDetailed both rely on this mapping.
        switch (reportType) {
            case 1:
                path = REPORT_MULTIPLE_ORGANIZATIONS;
                break;
            case 3:
                path = REPORT_DATA_SECURITY;
                break;
            case 4:
                path = REPORT_APPS_INSTALLED;
                break;
            default:
                path = REPORT_MULTIPLE_COUNTRIES;
                break;
        }

        return path;
    }

    public void fetchReportStats(Response.Listener<JSONObject> successListener,
                                 Response.ErrorListener errorListener) {
        SecureJsonObjectRequest request = new SecureJsonObjectRequest(keyUtility, keyChain,
                Request.Method.GET, BASE_URL + REPORT_STATS, null, successListener, errorListener);

        requestQueue.add(request);
    }

    public void fetchSecurityGuide(Response.Listener<JSONObject> successListener,
                                   Response.ErrorListener errorListener) {
        SecureJsonObjectRequest request = new SecureJsonObjectRequest(keyUtility, keyChain,
                Request.Method.GET, BASE_URL + SECURITY_GUIDE, null, successListener, errorListener);

        requestQueue.add(request);
    }

    /**
     * This endpoint returns a JSON array rather than an object, so it uses the array variant of
     * the secure request.
     */
    public void fetchVulnerabilities(Response.Listener<JSONArray> successListener,
                                     Response.ErrorListener errorListener) {
        SecureJsonArrayRequest request = new SecureJsonArrayRequest(keyUtility, keyChain,
                Request.Method.GET, BASE_URL + REPORT_VULNERABILITIES, null, successListener, errorListener);
        requestQueue.add(request);
    }

    /**
     * Calls the same endpoint that report type 4 maps to, but hands back the raw JSONObject
     * instead of a parsed PercentageReport.
     */
    public void fetchAppsInstalled(Response.Listener<JSONObject> successListener,
                                   Response.ErrorListener errorListener) {
        SecureJsonObjectRequest request = new SecureJsonObjectRequest(keyUtility, keyChain,
                Request.Method.GET, BASE_URL + REPORT_APPS_INSTALLED, null, successListener, errorListener);

        requestQueue.add(request);
    }

    /**
     * Wraps the caller's listener. The JSONObject is turned back into text and parsed by Gson into
     * PercentageReport, so field mapping follows that class's Gson rules. Network and server
     * errors go straight to the caller's errorListener.
     */
    public void fetchPercentageReport(final int reportType,
                                      final Response.Listener<PercentageReport> successListener,
                                      final Response.ErrorListener errorListener) {
        // Only the path varies with reportType; unlike the detailed variant, no query string is
        // added.
        String path = getPathForReportType(reportType);

        SecureJsonObjectRequest request = new SecureJsonObjectRequest(keyUtility, keyChain,
                Request.Method.GET, BASE_URL + path, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A new Gson is built per response, so nothing is shared between concurrent
                // responses.
                Gson gson = new Gson();

                PercentageReport percentageReport = gson.fromJson(response.toString(),
                        PercentageReport.class);
                successListener.onResponse(percentageReport);
            }
        }, errorListener);

        requestQueue.add(request);
    }

    /**
     * Builds a query on the report-type path, with the id URL-encoded and days appended unchanged.
     * For instance, reportType 1, id "a b" and days "30" give
     * protect/mobile/report/organization?id=a+b&days=30, since URLEncoder turns a space into a
     * plus.
     */
    public void fetchPercentageReportDetailed(final int reportType,
                                              String id, String days,
                                              final Response.Listener<PercentageReportDetailed> successListener,
                                              final Response.ErrorListener errorListener) {
        String encodedId;

        // Java always supports UTF-8, so this catch should not run. If it did, the method would
        // return without queuing a request, and neither listener would be called.
        try {
            encodedId = URLEncoder.encode(id, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }

        String path = getPathForReportType(reportType) + "?id=" + encodedId + "&" +
                "days=" + days;

        SecureJsonObjectRequest request = new SecureJsonObjectRequest(keyUtility, keyChain,
                Request.Method.GET, BASE_URL + path, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    Gson gson = new Gson();

                    PercentageReportDetailed detailedReport = gson.fromJson(response.toString(),
                            PercentageReportDetailed.class);

                    // For every type except 3, the "data-security" array is parsed again on its
                    // own into PercentageReportItem[] and overwrites dataSecurity. If that key is
                    // missing or is not an array, getJSONArray throws. The caller then gets a
                    // VolleyError wrapping the JSONException instead of a result.
                    if (reportType != 3) {
                        detailedReport.dataSecurity = gson.fromJson(response.getJSONArray("data-security").toString(),
                                PercentageReportItem[].class);
                    }

                    successListener.onResponse(detailedReport);
                } catch (JSONException e) {
                    errorListener.onErrorResponse(new VolleyError(e));
                }
            }
        }, errorListener);

        requestQueue.add(request);
    }

    public void fetchConnectedOrganizations(Response.Listener<JSONArray> successListener,
                                            Response.ErrorListener errorListener) {
        SecureJsonArrayRequest request = new SecureJsonArrayRequest(keyUtility, keyChain,
                Request.Method.GET, BASE_URL + ORGANIZATION_PATH, null, successListener, errorListener);

        requestQueue.add(request);
    }

    /**
     * A null email is passed on without encoding. If encoding fails, the raw email is printed in
     * the stack trace path and used as is in the query.
     */
    public void fetchOrganizationInvitationsForEmail(String email,
                                                     Response.Listener<JSONArray> successListener,
                                                     Response.ErrorListener errorListener) {
        String encodedEmail = email;

        try {
            if (email != null) {
                encodedEmail = URLEncoder.encode(email, "utf-8");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String url = BASE_URL + INVITATION_PATH + "?email=" + encodedEmail;

        SecureJsonArrayRequest request = new SecureJsonArrayRequest(keyUtility, keyChain,
                Request.Method.GET, url, null, successListener, errorListener);

        requestQueue.add(request);
    }

    /**
     * POSTs the invitation id as the only body field and passes the server's JSONObject back
     * unchanged.
     */
    public void connectWithOrganizationInvitation(String invitationId,
                                                  Response.Listener<JSONObject> successListener,
                                                  Response.ErrorListener errorListener) {
        JSONObject params = new JSONObject();

        try {
            params.put("invitationId", invitationId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SecureJsonObjectRequest request = new SecureJsonObjectRequest(keyUtility, keyChain,
                Request.Method.POST, BASE_URL + ORGANIZATION_CONNECT_PATH, params, successListener, errorListener);
        requestQueue.add(request);
    }

    /**
     * Sends a POST with a null body, so the request itself names no organization.
     */
    public void disconnectFromOrganization(Response.Listener<JSONObject> successListener,
                                           Response.ErrorListener errorListener) {
        SecureJsonObjectRequest request = new SecureJsonObjectRequest(keyUtility, keyChain,
                Request.Method.POST, BASE_URL + ORGANIZATION_DISCONNECT_PATH, null, successListener, errorListener);
        requestQueue.add(request);
    }

    /**
     * Registers the push token with the server, sent in a POST body under the key "token".
     */
    public void registerPushNotificationToken(String token,
                                              Response.Listener<JSONObject> successListener,
                                              Response.ErrorListener errorListener) {
        JSONObject params = new JSONObject();

        try {
            params.put("token", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SecureJsonObjectRequest request = new SecureJsonObjectRequest(keyUtility, keyChain,
                Request.Method.POST, BASE_URL + PUSH_TOKEN, params, successListener, errorListener);
        requestQueue.add(request);
    }

    /**
     * Goes to INTEL_URL but still uses the secure request type with the shared key objects.
     */
    public void fetchGlobalDeviceScore(Response.Listener<JSONObject> successListener,
                                       Response.ErrorListener errorListener) {
        SecureJsonObjectRequest request = new SecureJsonObjectRequest(keyUtility, keyChain,
                Request.Method.GET, INTEL_URL + GLOBAL_SCORE, null, successListener, errorListener);
        requestQueue.add(request);
    }

    public void fetchGlobalVulnerabilities(Response.Listener<JSONArray> successListener,
                                           Response.ErrorListener errorListener) {
        // This is a plain Volley JsonArrayRequest: unlike the other calls, it is built without
        // keyUtility or keyChain. The trailing slash is appended to the path here.
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, INTEL_URL + GLOBAL_VULNERABILITIES_PATH + "/", successListener, errorListener);
        requestQueue.add(request);
    }

    /**
     * The content is zlib-compressed before the request is built, so the request receives the
     * compressed bytes, not the caller's array.
     */
    public void uploadArtifact(byte[] content,
                               Response.Listener<JSONObject> successListener,
                               Response.ErrorListener errorListener) {
        byte[] zlibProcessedContent = keyUtility.zlibCompress(content);
        ArtifactJsonObjectRequest request = new ArtifactJsonObjectRequest(keyUtility, keyChain,
                Request.Method.POST, BASE_URL + ARTIFACT_PATH, zlibProcessedContent, successListener, errorListener);
        requestQueue.add(request);
    }

    /**
     * The filter accepts every request, so everything in this queue is cancelled. Volley delivers
     * no response to a cancelled request, so its callers get neither callback.
     */
    public void cancelAllRequests() {
        requestQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
    }
}
