/*
 * Runs SDK start-up and first-time device registration through the Play Integrity standard API,
 * keeping all state in static fields. Initialize parses the cloud project number, starts the
 * retry, queue and playtime services, and raises the initialize callback. It then prepares an
 * integrity token provider in the background. When preparation succeeds, a stored flag either
 * raises the user-created callback at once or starts user creation. User creation hashes the
 * metadata, requests a token bound to that hash and transmits both in a creation payload.
 * SetContext must run before Initialize, because preparation dereferences integrityManager.
 */
package com.torviria.pulseandroid;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.StandardIntegrityManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

public class Pulse {

    /**
     * Null until SetContext runs; prepareIntegrityApi calls through it without a check.
     */
    private static StandardIntegrityManager integrityManager;
    /**
     * Assigned only in the success listener of prepareIntegrityApi, so performAssertion can use it
     * only after that listener has run.
     */
    private static StandardIntegrityManager.StandardIntegrityTokenProvider integrityTokenProvider;
    /**
     * Parsed once in Initialize and sent in every prepare request.
     */
    private static long cloudProjectNumber;

    public static void SetContext(Activity activity){
        integrityManager = IntegrityManagerFactory.createStandard(activity);
    }

    /** Unity API
     * Initializes the SDK.
     * **/
    public static void Initialize(String cloudProjectNumber, CSharpAction onInitializeCallback, CSharpAction onUserCreatedCallback){

        // Long.parseLong throws NumberFormatException for null or non-numeric text, and this
        // happens before any service starts or callback is raised.
        Pulse.cloudProjectNumber = Long.parseLong(cloudProjectNumber);

        Logger.log("Starting initialization with cloud number: " + cloudProjectNumber);

        // Services start and the initialize callback fires before integrity preparation finishes,
        // so that callback does not mean the user exists yet.
        RunServices();

        Logger.log("InitializeCompleted");

        onInitializeCallback.Raise();

        // Tries to prepare integrity API to issue tokens.
        // If successful, checks local storage and creates the user if needed.
        prepareIntegrityApi(() -> {
            // Reads a string-encoded boolean that defaults to false; when it is true, creation is
            // skipped and only the callback is raised.
            if (StorageService.getBool("pulse.isAttested", false))
            {
                Logger.log("User not created before. Starting user creation.");
                onUserCreatedCallback.Raise();
                return;
            }
            // Only exceptions thrown before the runAsync hand-off reach this catch; failures
            // inside performAssertion end the future and are not caught here.
            try {
                performUserCreation(onUserCreatedCallback);
            }
            catch (Exception e)
            {
                Logger.logError("User creation failed. Exception: " + e.getMessage());
            }
        });

    }

    /**
     * afterPrepared runs only on success; on failure the error is logged and the user-created
     * callback is never raised.
     */
    private static void prepareIntegrityApi(Runnable afterPrepared) {
        integrityManager
                .prepareIntegrityToken(
                        StandardIntegrityManager.PrepareIntegrityTokenRequest.builder()
                                .setCloudProjectNumber(cloudProjectNumber)
                                .build())
                .addOnSuccessListener(
                        integrityTokenProvider -> {
                            Logger.log("Preparing Integrity API success.");
                            Pulse.integrityTokenProvider = integrityTokenProvider;

                            afterPrepared.run();
                        })
                .addOnFailureListener(
                        e -> Logger.logError("Integrity API failed. Exception: " + e.getMessage()));
    }

    public static void performUserCreation(CSharpAction onUserCreatedCallback) {
        // Captures Metadata.value as it is at this moment, so metadata must be set before
        // preparation completes.
        String[] createData = { Metadata.value };

        Logger.log("User creation data created. ");

        // Runs the token request on the common ForkJoinPool rather than the caller's thread.
        CompletableFuture.runAsync(() -> performAssertion(createData, true, onUserCreatedCallback));
    }

    public static void performAssertion(String[] data, boolean createCallback, CSharpAction outerCallback){
        // Request an integrity token bound to the hash of the data.
        String serializedData = Arrays.toString(data);
        String requestHash = hash(serializedData);

        Task<StandardIntegrityManager.StandardIntegrityToken> integrityTokenResponse =
                integrityTokenProvider.request(StandardIntegrityManager.StandardIntegrityTokenRequest.builder()
                        .setRequestHash(requestHash)
                        .build());

        // Listeners are attached only for the creation path; with false the token is requested and
        // its result is not observed here.
        if (createCallback) {
            integrityTokenResponse
                .addOnSuccessListener(
                        result -> {
                            Logger.log("Device check token: " + result.token());
                            // The callback is raised before the creation payload is sent, so it
                            // signals that a token was received, not that the upload succeeded.
                            outerCallback.Raise();

                            // After the device check token is retrieved, the new device is created.
                            NetworkService.transmitCreation(PulsePayload.Create()
                                    .WithAssertion(result.token())
                                    .WithData(data));

                        })
                .addOnFailureListener(
                        e -> Logger.logError("Device check token failed. Exception: " + e.getMessage()));

        }


    }

    /**
     * Returns 64 lowercase hex characters; if SHA-256 is unavailable it returns the literal
     * "HASH_ERROR", which then goes into the request as the hash.
     */
    public static String hash(String data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");

            byte[] hashBytes = digest.digest(data.getBytes(StandardCharsets.UTF_8));

            return bytesToHex(hashBytes);
        } catch (NoSuchAlgorithmException e) {
            Logger.logError("Error while hashing: " + e.getMessage());
            return "HASH_ERROR";
        }
    }

    private static String bytesToHex(byte[] bytes) {
        // Two hex characters per byte, so 32 digest bytes need 64 characters.
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking turns the signed byte into 0..255, e.g. -1 becomes 255 and then "ff"; 10
            // becomes "a" and is padded below to "0a".
            String hex = Integer.toHexString(b & 0xff);
            if (hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex);
        }
        return sb.toString();
    }

    /** Starts services: Retry, Queue and Playtime **/
    private static void RunServices(){
        // Run sending failed payloads every 5 seconds
        RetryService.Run();
        // Run queue service
        QueueService.Run();
        // Start playtime service
        PlaytimeService.start();
    }
}
