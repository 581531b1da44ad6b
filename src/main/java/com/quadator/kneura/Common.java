/*
 * Defines the broadcast action names and intent extra keys shared by the service and activities;
 * each one is a single package prefix plus a suffix.
 */
package com.quadator.kneura;

public class Common
{
    private static final String base = "com.quadator.kneura.galileo";

    /**
     * Although these nested classes are non-static, the constants concatenate only compile-time
     * constants, so they stay constant expressions and can be used as switch case labels.
     */
    public class Action
    {
        private static final String action = base + ".action";
        public static final String START_CAST_SCREEN = action + ".start_cast_screen";
        static final String STOP_CAST = action + ".stop_cast";
        static final String NOTICE_CONNECT = action + ".notice_connect";
        static final String NOTICE_CONNECT_FAIL = action + ".notice_connect_fail";
        static final String NOTICE_NEED_PASSWORD = action + ".notice_need_password";
        static final String NOTICE_NETWORK_FAIL = action + ".notice_network_fail";
        static final String NOTICE_DISCONNECT = action + ".notice_disconnect";
        static final String EXIT_SERVICE = action + ".exit_cast";
    }

    public class Extra
    {
        /**
         * The service's START_CAST_SCREEN handler reads these keys, and its need-password notice
         * writes the IP one.
         */
        private static final String extra = base + ".extra";
        public static final String RESULT_CODE =extra + ".result_code";
        public static final String DATA = extra + ".data";
        public static final String SELECT_RECEIVER = extra + ".select_receiver";
        public static final String SELECT_RECEIVER_PASSWORD = extra + ".select_receiver_password";
        public static final String SELECT_RECEIVER_IP_ADDR = extra + ".select_receiver_ip_address";
    }
}
