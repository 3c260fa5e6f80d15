package com.torviria.pulseandroid;

/**
 * Builds endpoint URLs from endpointType. Every path except the adjust information URL shares the
 * base URL.
 */
public class URLService {

    /**
     * Two type of URL is defined in PULSE system.
     *
     * GatewayURL stands for sending data to AWS - API Gateway.
     * LoadBalancerURL stands for sending data to AWS - Load Balancer.
     *
     * Default - value is always GatewayURL.
     *
     * The system properties pulse.gatewayURL, pulse.loadBalancerURL and pulse.adjustInformationURL,
     * read when a URL is built, replace the addresses below.
     * */

    private static final String GatewayURL = "https://gateway.pulse.example/dev/v2";
    private static final String LoadBalancerURL = "https://api.pulse.example";
    private static final String AdjustInformationURL = "https://lambda.pulse.example/adjustInformation";
    /**
     * Read on every call, so a change takes effect on the next request.
     */
    public static int endpointType = 0;


    public static String getBaseURL()
    {
        // Decides base URL
        // 0 for gateway
        // 1 for load balancer
        if (endpointType == 0){
            Logger.log("baseURL: Gateway");
            return System.getProperty("pulse.gatewayURL", GatewayURL);
        }
        else if (endpointType == 1){
            Logger.log("baseURL: LoadBalancer");
            return System.getProperty("pulse.loadBalancerURL", LoadBalancerURL);
        }
        else {
            Logger.log("Endpoint unknown. will use baseURL: Gateway");
            return System.getProperty("pulse.gatewayURL", GatewayURL);

        }
    }

    // Returns Device creation URL.
    public static String getDeviceCreationURL()
    {
        // With endpointType 1 this is LoadBalancerURL followed by "/android/createUser".
        return getBaseURL() + "/android/createUser";
    }

    public static String getPlaytimeURL()
    {
        return getBaseURL() + "/general/playtime";
    }
    // Returns Server Time URL.
    public static String getServerTimeURL()
    {
        return getBaseURL() + "/general/time";
    }

    // Returns Unsafe Pulse URL.
    public static String getPulseUnsafeURL()
    {
        return getBaseURL() + "/android/unsafePulse";
    }

    // Returns Validated Pulse URL.
    public static String getPulseVerifiedURL()
    {
        return getBaseURL() + "/android/pulse";
    }

    /**
     * Independent of endpointType.
     */
    public static String getAdjustInformationURL(){
        return System.getProperty("pulse.adjustInformationURL", AdjustInformationURL);
    }
}
