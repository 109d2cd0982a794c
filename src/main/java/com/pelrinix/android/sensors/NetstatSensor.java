/*
 * Takes several snapshots of the device's socket tables by reading the kernel's /proc/net files
 * for IPv4 and IPv6 TCP and UDP. runSensor calls collectNetstat NUMBER_OF_SAMPLES times. Each pass
 * reads the four files through readConnections, which turns every parseable line into a Connection
 * and then into a JSONObject. The result map holds the start and end timestamps and the list of
 * connections, and is handed to the callback.
 */
package com.pelrinix.android.sensors;

import android.text.TextUtils;

import com.pelrinix.android.sensors.jobs.SensorJob;
import com.path.android.jobqueue.Params;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NetstatSensor extends SensorJob {

    /**
     * Number of passes over the socket tables in one run of the sensor.
     */
    private static final int NUMBER_OF_SAMPLES = 20;

    /**
     * Lower-case constant names because the enum value is written as-is into each connection's
     * "protocol" JSON field; it also selects IPv4 or IPv6 address decoding.
     */
    private enum ProtocolType {
        tcp, tcp6, udp, udp6
    }

    public NetstatSensor(final Params params, final String jobId) {
        super(params, jobId);
    }

    @Override
    public String getIdentifier() {
        return "netstat";
    }

    @Override
    public String getSensorDescription() {
        return "Network statistics";
    }

    @Override
    public Integer getResultSchema() {
        return 1;
    }

    @Override
    public void runSensor(final SensorCallback sensorCallback) throws Exception {
        Map<String, Object> sensorOutput = new HashMap<String, Object>();

        // The two timestamps bracket all sampling passes, so toTimestamp minus fromTimestamp is
        // the time spent on the whole loop.
        sensorOutput.put("fromTimestamp", System.currentTimeMillis());
        ArrayList<JSONObject> jsonArray = new ArrayList<JSONObject>();

        // Each pass builds a new list, and jsonArray is reassigned to it, so the "array" entry
        // holds the list returned by the final pass.
        for (int iteration = 0; iteration < NUMBER_OF_SAMPLES; iteration++) {
            jsonArray = collectNetstat();
        }

        sensorOutput.put("toTimestamp", System.currentTimeMillis());
        sensorOutput.put("array", jsonArray);

        sensorCallback.onFinished(sensorOutput);
    }

    /**
     * Reads the four tables in a fixed order (tcp, tcp6, udp6, udp) into one list. If any file
     * cannot be opened, FileReader throws and the exception escapes to runSensor, so no partial
     * list is returned.
     */
    private ArrayList<JSONObject> collectNetstat() throws Exception {
        ArrayList<JSONObject> connectionsSet = new ArrayList<JSONObject>();

        String pathToTcp = "/proc/net/tcp";
        readConnections(connectionsSet, pathToTcp, ProtocolType.tcp);

        String pathToTcp6 = "/proc/net/tcp6";
        readConnections(connectionsSet, pathToTcp6, ProtocolType.tcp6);

        String pathToUdp6 = "/proc/net/udp6";
        readConnections(connectionsSet, pathToUdp6, ProtocolType.udp6);

        String pathToUdp = "/proc/net/udp";
        readConnections(connectionsSet, pathToUdp, ProtocolType.udp);

        return connectionsSet;
    }

    /**
     * Appends one JSONObject per parsed line of processPath to connectionsSet, which the caller
     * owns and which is shared across the four calls of a pass.
     */
    private void readConnections(ArrayList<JSONObject> connectionsSet,
            String processPath, ProtocolType type) throws Exception {
        FileReader fileReader = new FileReader(processPath);
        BufferedReader buffReader = new BufferedReader(fileReader);
        String line;
        while ((line = buffReader.readLine()) != null) {
            Connection temp;
            // Any parse failure discards only that line. The header fails because its second
            // column has no colon, so indexing local[1] throws.
            try {
                temp = new Connection(line, type);
                connectionsSet.add(temp.toJSONObject());
            } catch (Exception e) {
                // lines that cannot be parsed (such as the header) are skipped
            }
        }
        buffReader.close();
        fileReader.close();
    }

    /**
     * One socket-table row decoded into readable strings. An empty line leaves every field null.
     */
    private static class Connection implements Serializable {
        private String sourceAddress, sourcePort, destinationAddress,
                destinationPort, uID, state;
        private ProtocolType protocol;

        /**
         * Combines all seven fields with the usual multiply-by-31 scheme, treating a null field as
         * 0.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime
                    * result
                    + ((destinationPort == null) ? 0 : destinationPort
                            .hashCode());
            result = prime
                    * result
                    + ((destinationAddress == null) ? 0 : destinationAddress
                            .hashCode());
            result = prime * result
                    + ((protocol == null) ? 0 : protocol.hashCode());
            result = prime * result
                    + ((sourcePort == null) ? 0 : sourcePort.hashCode());
            result = prime * result
                    + ((sourceAddress == null) ? 0 : sourceAddress.hashCode());
            result = prime * result + ((state == null) ? 0 : state.hashCode());
            result = prime * result + ((uID == null) ? 0 : uID.hashCode());
            return result;
        }

        public Connection(String line, ProtocolType type) {
            if (!line.isEmpty()) {
                // Whitespace splits the row into at most ten tokens, so the trailing columns stay
                // joined in the last token. Index 1 is the local address:port, 2 the remote
                // address:port, 3 the state, and 7 the uid.
                String[] tokens = line.trim().split("\\s+", 10);
                // The limit of 2 splits "ADDR:PORT" at its first colon only. For example,
                // "0100007F:0050" gives address "0100007F" and port "0050".
                String[] local = tokens[1].split(":", 2);
                String[] destination = tokens[2].split(":", 2);
                String stateValue = tokens[3];

                protocol = type;
                // Ports are hexadecimal. "0050" parses to 80, and is stored as the string "80".
                sourcePort = String.valueOf(getInt16(local[1]));
                destinationPort = String.valueOf(getInt16(destination[1]));
                uID = tokens[7];

                // IPv4 tables use eight hex digits per address; IPv6 tables use longer ones that
                // need getAddress6.
                if (protocol == ProtocolType.tcp || protocol == ProtocolType.udp) {
                    sourceAddress = getAddress(local[0]);
                    destinationAddress = getAddress(destination[0]);
                } else if (protocol == ProtocolType.udp6 || protocol == ProtocolType.tcp6) {
                    sourceAddress = getAddress6(local[0]);
                    destinationAddress = getAddress6(destination[0]);
                }
                // the state column is written in hexadecimal
                state = convertToStateString(getInt16(stateValue));
            }
        }

        /**
         * Turns the eight hex digits into a dotted quad by reversing the byte order first.
         * "0100007F" parses to 0x0100007F and after the swap prints as 127.0.0.1. Unparseable text
         * yields "-1.-1.-1.-1".
         */
        private String getAddress(String hexa) {
            String resp = "-1.-1.-1.-1";
            try {
                Long value = Long.parseLong(hexa, 16);
                // Moves byte 0 to position 3, byte 1 to 2, byte 2 to 1 and byte 3 to 0. Bits
                // shifted above the low 32 are dropped later by the & 0xFF masks.
                value = (((value << 24) | (value << 8 & 0x00FF0000)
                        | (value >> 8 & 0x0000FF00) | (value >>> 24)));
                resp = ((value >> 24) & 0xFF) + "." + ((value >> 16) & 0xFF)
                        + "." + ((value >> 8) & 0xFF) + "." + (value & 0xFF);
            } catch (Exception filterException) {
                // Return the default initialized value.
            }
            return resp;
        }

        /**
         * Returns the raw hex text unchanged for a plain IPv6 address. Only when the text contains
         * the mapped-IPv4 prefix is the remainder decoded like getAddress. A parse failure gives
         * "-1.-1.-1.-1".
         */
        private String getAddress6(String hexa) {
            String resp = hexa;
            try {
                String[] ip6Decomposition = hexa.split(
                        "0000000000000000FFFF0000");
                // If split string returned two fields means we may have a IPV6
                // address representing an IPV4.
                if (ip6Decomposition.length == 2) {
                    // The part after the prefix is the embedded IPv4 address, in the same byte
                    // order that getAddress handles.
                    Long value = Long.parseLong(ip6Decomposition[1], 16);
                    value = (((value << 24) | (value << 8 & 0x00FF0000)
                            | (value >> 8 & 0x0000FF00) | (value >>> 24)));
                    resp = ((value >> 24) & 0xFF) + "."
                            + ((value >> 16) & 0xFF) + "."
                            + ((value >> 8) & 0xFF) + "." + (value & 0xFF);
                }
            } catch (Exception filterException) {
                resp = "-1.-1.-1.-1";
            }
            return resp;
        }

        /**
         * Maps the numeric state column to a name. For example, "0A" parses to 10 and maps to
         * LISTEN. UDP rows go through the same table, and any value outside 1 to 11, including the
         * -1 from a failed parse, becomes "UNKNOWN".
         */
        private static String convertToStateString(int state) {
            String result;
            switch (state) {
            case 1: /* TCP_ESTABLISHED */
                result = "ESTABLISHED";
                break;
            case 2: /* TCP_SYN_SENT */
                result = "SYN_SENT";
                break;
            case 3: /* TCP_SYN_RECV */
                result = "SYN_RECV";
                break;
            case 4: /* TCP_FIN_WAIT1 */
                result = "FIN_WAIT1";
                break;
            case 5: /* TCP_FIN_WAIT2 */
                result = "FIN_WAIT2";
                break;
            case 6: /* TCP_TIME_WAIT */
                result = "TIME_WAIT";
                break;
            case 7: /* TCP_CLOSE */
                result = "CLOSE";
                break;
            case 8: /* TCP_CLOSE_WAIT */
                result = "CLOSE_WAIT";
                break;
            case 9: /* TCP_LAST_ACK */
                result = "LAST_ACK";
                break;
            case 10: /* TCP_LISTEN */
                result = "LISTEN";
                break;
            case 11: /* TCP_CLOSING */
                result = "CLOSING";
                break;
            default:
                result = "UNKNOWN";
                break;
            }
            return result;
        }

        /**
         * Parses base-16 text, returning -1 instead of throwing, so a bad port becomes the string
         * "-1" rather than dropping the row.
         */
        private int getInt16(String hexa) {
            int value;
            try {
                value = Integer.parseInt(hexa, 16);
            } catch (Exception filterException) {
                filterException.printStackTrace();
                value = -1;
            }

            return value;
        }

        @Override
        public boolean equals(Object obj) {
            boolean areEqual;
            // Two connections count as equal when their hashCode values match.
            if (obj.getClass() == Connection.class) {
                Connection otherConnection = (Connection) obj;
                areEqual = (hashCode() == otherConnection.hashCode());
            } else {
                areEqual = false;
            }
            return areEqual;
        }

        /**
         * Lists only the non-null fields, so a connection built from an empty line prints as
         * "Connection []".
         */
        @Override
        public String toString() {
            final StringBuilder builder = new StringBuilder();
            builder.append("Connection [");
            if (protocol != null) {
                builder.append("protocol=").append(protocol).append(", ");
            }
            if (sourceAddress != null) {
                builder.append("sourceAddress=").append(sourceAddress)
                        .append(", ");
            }
            if (sourcePort != null) {
                builder.append("sourcePort=").append(sourcePort).append(", ");
            }
            if (destinationAddress != null) {
                builder.append("destinationAddress=")
                        .append(destinationAddress).append(", ");
            }
            if (destinationPort != null) {
                builder.append("destinationPort=").append(destinationPort)
                        .append(", ");
            }
            if (uID != null) {
                builder.append("uID=").append(uID).append(", ");
            }
            if (state != null) {
                builder.append("state=").append(state);
            }
            builder.append("]");
            return builder.toString();
        }

        /**
         * Writes the seven fields under hyphenated keys. Any field that is null leaves its key out
         * of the object.
         */
        public JSONObject toJSONObject() {
            JSONObject connectionObject = new JSONObject();
            try {
                connectionObject.put("uid", uID);
                connectionObject.put("protocol", protocol);
                connectionObject.put("state", state);
                connectionObject.put("source-address", sourceAddress);
                connectionObject.put("source-port", sourcePort);
                connectionObject.put("dest-address", destinationAddress);
                connectionObject.put("dest-port", destinationPort);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return connectionObject;
        }
    }

}
