/*
 * Sends device, pulse, playtime and MMP information to server endpoints and reads the server
 * clock, all through one lazily built HTTP client. Each post is built on the caller's thread and
 * then executed on the common fork-join pool, so callers return at once and learn the outcome only
 * through the log. Pulse posts that fail are passed to RetryService. A successful device-creation
 * post marks the device as attested in storage, while playtime and MMP posts are only logged.
 */
package com.torviria.pulseandroid;

import com.fasterxml.jackson.databind.ObjectMapper;

import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

public class NetworkService {
    private static HttpClient _client = null;
    /**
     * Synchronized so that concurrent first calls build only one client, which every request then
     * shares.
     */
    public static synchronized HttpClient Client() {
        if (_client == null) {
            _client = HttpClients.createDefault();
        }
        return _client;
    }

    /**
     * A request or parse failure does not complete the future exceptionally: it is logged and
     * yields a stamp of 0, which callers receive as an ordinary value.
     */
    public static CompletableFuture<ServerTimeStamp> fetchServerTimeAsync() {
        final HttpGet request = new HttpGet(URLService.getServerTimeURL());
        request.setHeader("Content-Type", "application/json; charset=UTF-8");

        return CompletableFuture.supplyAsync(() -> {
            try (CloseableHttpResponse response = (CloseableHttpResponse) Client().execute(request)) {

                String responseString = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
                Logger.log("ServerTime JSON: " + responseString);

                ObjectMapper mapper = new ObjectMapper();
                return mapper.readValue(responseString, ServerTimeStamp.class);

            } catch (Exception e) {
                Logger.logError("Couldn't fetch server time. " +e.getMessage());
                return new ServerTimeStamp(0L);
            }
        });
    }

    /**
     * Device creation and regular pulses share postPulse, and only creation sets the attestation
     * flag on success.
     */
    public static void transmitCreation(PulsePayload pulsePayload) {
        postPulse(URLService.getDeviceCreationURL(), pulsePayload.serialize(),true);
    }

    public static void transmitPulse(PulsePayload pulsePayload) {
        postPulse(URLService.getPulseUnsafeURL(), pulsePayload.serialize(),false);
    }
    public static void transmitMMPInformation(String mmpInformation)
    {
        Logger.log("NetworkService.transmitMMPInformation: " + mmpInformation);
        postMmpInformation(URLService.getAdjustInformationURL(), mmpInformation);
    }

    /**
     * The payload is serialized compactly here rather than through PlaytimePayload.serialize. A
     * serialization failure goes to the debug log, so it is hidden when logs are disabled.
     */
    public static void transmitPlaytime(PlaytimePayload playtimePayload) {
        String playtimeURL = URLService.getPlaytimeURL();
        ObjectMapper mapper = new ObjectMapper();
        try
        {
            String playtimeAsString = mapper.writeValueAsString(playtimePayload);
            Logger.log("Playtime JSON: " + playtimeAsString);
            postPlaytime(playtimeURL, playtimeAsString);
        }
        catch (Exception e)
        {
            Logger.log("Error while transmitting playtime: " + e.getMessage());
        }
    }

    /**
     * This post is fire-and-forget: a non-200 status only logs the response body, and no retry is
     * attempted.
     */
    public static void postPlaytime(String url, String playtimeData) {
        HttpPost request = new HttpPost(url);
        request.setHeader("Content-Type", "application/json; charset=UTF-8");
        request.setEntity(new StringEntity(playtimeData, "UTF-8"));

        CompletableFuture.runAsync(() -> {
            try (CloseableHttpResponse response = (CloseableHttpResponse) Client().execute(request)) {
                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode == 200)
                { Logger.log("post playtime response code: " + statusCode);}
                else
                {
                    Logger.log("post playtime response code:"+ statusCode + " || With: " + (response.getEntity() != null ? EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8) : "No Response Body"));
                }
            } catch (Exception e) {
                Logger.logError("post playtime exception: " + e.getMessage());
            }
        });
    }

    /**
     * Both 200 and 201 count as success. Any other status, or an exception during the request,
     * hands the raw JSON to RetryService so it can be sent again. The attested flag is written
     * only after a success with isDeviceCreation set.
     */
    public static void postPulse(String url, String pulseData,boolean isDeviceCreation) {
        HttpPost request = new HttpPost(url);
        request.setHeader("Content-Type", "application/json; charset=UTF-8");
        request.setEntity(new StringEntity(pulseData, "UTF-8"));

        CompletableFuture.runAsync(() -> {
            try (CloseableHttpResponse response = (CloseableHttpResponse) Client().execute(request)) {
                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode == 200 || statusCode == 201)
                {
                    Logger.log("Pulse Response code: " + statusCode);
                    if(isDeviceCreation)
                        StorageService.setBool("pulse.isAttested", true);

                }
                else
                {
                    RetryService.AddFailedPayload(pulseData);
                    Logger.logError("Pulse Response code: " + statusCode + " || With: " + (response.getEntity() != null ? EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8) : "No Response Body"));
                }
            } catch (Exception e) {
                Logger.logError("Pulse Exception: " + e.getMessage());
                RetryService.AddFailedPayload(pulseData);
            }
        });
    }
    /**
     * Sends the string body unchanged. The status is logged either way, and nothing is retried.
     */
    public static void postMmpInformation(String url, String mmpInformation) {
        HttpPost request = new HttpPost(url);
        request.setHeader("Content-Type", "application/json; charset=UTF-8");
        request.setEntity(new StringEntity(mmpInformation, "UTF-8"));

        CompletableFuture.runAsync(() -> {
            try {
                CloseableHttpResponse response = (CloseableHttpResponse) Client().execute(request);
                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode == 200 )
                { Logger.log("post mmpInformation response code: " + statusCode); }
                else
                {
                    Logger.log("post mmpInformation response code:"+ statusCode);
                }
                response.close();
            } catch (Exception e) {
                Logger.logError("post mmpInformation exception: " + e.getMessage());
            }
        });
    }

}
