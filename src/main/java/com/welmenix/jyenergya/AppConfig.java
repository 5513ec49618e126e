package com.welmenix.jyenergya;

final public class AppConfig {
    public static String PID = "993136142558413553";

    public static String getHostUrl() {
        // The system property "jyenergya.host" points the app at another server (the stand-in).
        return System.getProperty("jyenergya.host", "https://cloud.energy-portal.example:1443/");
    }

    public static String getMockUrl() {
        return "https://mock-server-id.mock.pstmn.io/";
    }


}
