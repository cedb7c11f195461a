/*
 * Holds integer codes shared with the native layer, as enums and plain constants. Each enum stores
 * its number, and P2PErrResult also maps native return codes back to constants and text for logs
 * and error responses.
 */
package com.cydenia.vuesdk.internal;

public class P2PClientConstants {


    /**
     * getValue gives the integer code; the declared order keeps each code equal to its ordinal.
     */
    public enum P2PKeyExchangeType {
        Session(0),
        Settings(1),
        Log(2),
        Storage(3),
        Media(4),
        Event(5),
        BpCam(6),
        Notification(7),
        Update(8);

        private int mValue;

        P2PKeyExchangeType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * Pairs an integer code with a message id string.
     */
    public enum P2PInternalMessage {
        SendThumbnail(0, "sendThumbnail"),
        TunnelReady(1, "tunnelReady"),
        ConnReady(2, "connReady"),
        AnnounceCamera(3, "announceCamera");

        private int mValue;
        private String mMessageId;
        P2PInternalMessage(int value, String messageId) {
            mValue = value;
            mMessageId = messageId;
        }

        public int getValue() {
            return mValue;
        }

        public String getMessageId() {
            return mMessageId;
        }
    }


    /**
     * Codes run from 0 to 18 in declaration order, which valueOf(int) relies on.
     */
    public enum P2PErrResult {
        Ok(0,"OK"),
        Error(1,"ERROR"),
        Malloc(2, "MALLOC"),
        ThreadCreate(3, "THREAD_CREATE"),
        Timeout(4, "TIMEOUT"),
        Interrupt(5, "INTERRUPT"),
        Busy(6, "BUSY"),
        AmqpError(7, "AMQP_ERROR"),
        IceError(8, "ICE_ERROR"),
        NoIceData(9, "NO_ICE_DATA"),
        BadIceData(10, "BAD_ICE_DATA"),
        NoSession(11, "NO_SESSION"),
        SessionExists(12, "SESSION_EXISTS"),
        AvahiError(13, "AVAHI_ERROR"),
        TunnelStart(14, "TUNNEL_START"),
        NoTunnel(15, "NO_TUNNEL"),
        NoConn(16, "NO_CONN"),
        ConnStart(17, "CONN_START"),
        KeyGen(18, "KEY_GEN");

        private int mValue;
        private String mStringValue;
        P2PErrResult(int value, String stringValue) {
            mValue = value;
            mStringValue = stringValue;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Overload of the built-in valueOf(String) that indexes values() directly, so 4 gives
         * Timeout and any value outside 0 to 18 throws ArrayIndexOutOfBoundsException. Inserting a
         * constant out of numeric order would shift every later mapping.
         */
        public static P2PErrResult valueOf(int value) {
            return P2PErrResult.values()[value];
        }

        /**
         * Text used in connect's log and in P2PTask failure responses.
         */
        public String displayValue() {
            return mStringValue;
        }

    }

    public static final int P2P_PORT = 5671;
    public static final int P2P_UDP = 0;
    public static final int P2P_TCP = 1;
    public static final int P2P_RTSP = 2;
    public static final String P2P_VHOST = "/devices/cydenia";

    /**
     * P2PClient uses these as its default STUN and TURN servers.
     */
    public static final String STUN_SERVER_DNS = "stun.p2p-service.example";
    public static final String TURN_SERVER_DNS = "turn.p2p-service.example";
}
