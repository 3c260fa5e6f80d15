/*
 * Bridges calls from the C# side to the static services. _SetContext hands the activity to
 * LifecycleObserver, StorageService and Pulse, then subscribes handlers to every activity
 * lifecycle event. Setters write configuration straight into static fields of the queue, playtime
 * and URL services, or into stored preferences. Activity handlers decide whether each activity is
 * the Unity player or an ad by its class name. They use the shared static trackTarget so that
 * PlaytimeService is resumed or stopped only for the activity currently being tracked. _SetContext
 * must run before _Initialize and before any storage setter.
 */
package com.torviria.pulseandroid;

import android.app.Activity;

public class PulseExposer {

    private Activity activity;
    /**
     * Static, so it is shared by every instance; it is null until _Initialize or the first
     * activity resume sets it.
     */
    private static CurrentTrackTarget trackTarget;

    public void _SetContext(Activity context)
    {
        this.activity = context;

        LifecycleObserver.SetContext(context);
        // Storage has to be ready before Pulse.Initialize reads the stored creation flag.
        StorageService.SetContext(context);
        Pulse.SetContext(context);

        // Each call to _SetContext adds another set of listeners, so calling it twice makes every
        // handler run twice per event.
        LifecycleObserver.activityCreated.addListener(this::_OnActivityCreated);
        LifecycleObserver.activityStarted.addListener(this::_OnActivityStarted);
        LifecycleObserver.activityResumed.addListener(this::_OnActivityResumed);
        LifecycleObserver.activityPaused.addListener(this::_OnActivityPaused);
        LifecycleObserver.activityStopped.addListener(this::_OnActivityStopped);
        LifecycleObserver.activitySaveInstanceState.addListener(this::_OnActivitySaveInstanceState);
        LifecycleObserver.activityDestroyed.addListener(this::_OnActivityDestroyed);
    }

    /** Native API Begin **/

    public void _Initialize(String cloudNumber,
                            CSharpAction onInitializeCallback,
                            CSharpAction onUserCreatedCallback)
    {
        // Setting UNITY here lets the first Unity player resume call PlaytimeService.resume.
        trackTarget = CurrentTrackTarget.UNITY;

        Pulse.Initialize(cloudNumber, onInitializeCallback, onUserCreatedCallback);
    }

    public void _SetMetadata(String metadata)
    {
        // PulsePayload.Create copies this value when each payload is built, so payloads already
        // built keep the old metadata.
        Metadata.value = metadata;

        Logger.log("Meta data is set to: " + Metadata.value);
    }

    public void _EnqueuePulse(String pulseData, boolean hasConversionEvent)
    {
        Logger.log("Enqueuing data: " + pulseData);
        // Not sent here; the queue timer later sends it in a batch with other entries.
        QueueService.Enqueue(pulseData);
    }

    public void _ImmediatePulse(String data)
    {
        Logger.log("Sending data immediately. " + data);
        // Skips the queue and sends a one-element data array straight away.
        NetworkService.transmitPulse(PulsePayload.Create().WithData(data));
    }

    public void _MMPInformationPulse(String base64Data)
    {
        Logger.log("Sending MMP Information. payload: " + base64Data);
        NetworkService.transmitMMPInformation(base64Data);
    }

    /** Unity Lifecycle Callbacks Begin **/

    public void _OnUnityResume()
    {
        Logger.log("UnityCallback resume.");
    }

    public void _OnUnityPause()
    {
        Logger.log("UnityCallback paused.");
        // Moves in-memory failures to preferences and flushes the batch so neither is held only in
        // memory while the app is in the background.
        RetryService.WriteCache();
        QueueService.SendQueuedData();
    }

    public void _OnUnityQuit()
    {
        Logger.log("UnityCallback quit.");
    }

    public void _OnUnityGainFocus()
    {
        Logger.log("UnityCallback gain focus.");
    }

    public void _OnUnityLostFocus()
    {
        Logger.log("UnityCallback lost focus.");
        RetryService.WriteCache();
        QueueService.SendQueuedData();
    }

    /** Unity Lifecycle Callbacks End **/


    /** OS Callbacks Begin **/

    private void _OnActivityCreated(Activity activity)
    {
        if (isUnityActivity(activity))
        {
            Logger.log("OSCallback Unity Created.");
        }
        else {
            Logger.log("OSCallback Ad Created.");
        }
    }

    private void _OnActivityStarted(Activity activity)
    {
        if (isUnityActivity(activity))
        {
            Logger.log("OSCallback Unity Started.");
        }
        else {
            Logger.log("OSCallback Ad Started.");
        }
    }

    /**
     * For example, with the target at UNITY an ad resume does not resume playtime but switches the
     * target to AD; a later ad resume then does resume it.
     */
    private void _OnActivityResumed(Activity activity)
    {
        if (isUnityActivity(activity))
        {
            // Resume only when the current target is already unity.
            if (trackTarget == CurrentTrackTarget.UNITY){
                PlaytimeService.resume();
            }

            Logger.log("OSCallback Unity Resumed.");

            // Update Current Tracker Target
            trackTarget = CurrentTrackTarget.UNITY;

        }
        else {
            // Resume only when the current target is already ad.
            if (trackTarget == CurrentTrackTarget.AD){
                PlaytimeService.resume();
            }

            Logger.log("OSCallback Ad Resumed.");

            // Update Current Tracker Target
            trackTarget = CurrentTrackTarget.AD;
        }
    }

    private void _OnActivityPaused(Activity activity)
    {
        if (isUnityActivity(activity))
        {
            Logger.log("OSCallback Unity Paused.");
        }
        else {
            Logger.log("OSCallback Ad Paused.");
        }
    }

    private void _OnActivityStopped(Activity activity)
    {
        if (isUnityActivity(activity))
        {
            Logger.log("OSCallback Unity Stopped.");
        }
        else {
            Logger.log("OSCallback Ad Stopped.");
        }
    }

    /**
     * Playtime is stopped here rather than on pause or stop, and only when the saving activity is
     * the one being tracked.
     */
    private void _OnActivitySaveInstanceState(Activity activity)
    {
        if (isUnityActivity(activity))
        {
            Logger.log("OSCallback Unity SaveInstanceState.");

            // Stop only when the current target is unity.
            if (trackTarget == CurrentTrackTarget.UNITY){
                // Stop tracker instantly.
                PlaytimeService.stop();
            }
        }
        else {
            // Stop only when the current target is ad.
            Logger.log("OSCallback Ad SaveInstanceState.");
            if (trackTarget == CurrentTrackTarget.AD){
                PlaytimeService.stop();
            }
        }
    }

    private void _OnActivityDestroyed(Activity activity)
    {
        if (isUnityActivity(activity))
        {
            Logger.log("OSCallback Unity Destroyed.");
        }
        else {
            Logger.log("OSCallback Ad Destroyed.");

            // In destroyed phase, it is not so accurate that user go to unity or
            // keep any other activity. So switch the target back to unity.
            if (trackTarget == CurrentTrackTarget.AD){
                trackTarget = CurrentTrackTarget.UNITY;
            }
        }
    }

    /** OS Callbacks End **/
    /** verbose API Begin **/

    public void _EnableLogs()
    {
        Logger.setLogsEnabled(true);
    }

    public void _DisableLogs()
    {
        Logger.setLogsEnabled(false);
    }

    public void _SuppressErrors()
    {
        Logger.setErrorSuppress(true);
    }

    public void _SetUserExistBeforeSDK(boolean value)
    {
        Logger.log("Settings user exist before SDK: "+ value);
        StorageService.setBool("pulse.userExistBeforeSdk", value);
    }

    public void _SetAppIdentifier(String value)
    {
        Logger.log("Setting App identifier: " + value);
        StorageService.setString("pulse.appId", value);
    }

    public void _SetDeviceId(String value)
    {
        Logger.log("Setting Device Identifier: " + value);
        StorageService.setString("pulse.deviceId", value);
    }

    public boolean _IsDeviceSupported(){
        // Returns true unconditionally, without checking the device.
        return true;
    }

    public boolean _IsDeviceVerified(){
        return true;
    }

    public void _SetPulseQueueSize(int size)
    {
        Logger.log("Settings queue size: " + size);
        // QueueService dispatches only when the size is strictly greater, so a size of 3
        // dispatches once 4 entries are waiting.
        QueueService.batchSize = size;
    }

    public void _SetPulseQueueTimer(int seconds)
    {
        Logger.log("Settings queue timer: " + seconds);
        // Stored as a float and compared against a counter that grows by 2 on each 2-second tick.
        QueueService.timerThreshold = seconds;
    }

    public void _SetEndpointType(int type)
    {
        Logger.log("Setting endpoint type to: " + type);
        // URLService treats 0 as the gateway and 1 as the load balancer; any other value falls
        // back to the gateway.
        URLService.endpointType = type;
    }

    public void _SetPlaytimeSendInterval(int interval)
    {
        Logger.log("Setting playtime send interval to: " + interval);
        // The unit of the interval is set inside PlaytimeService.
        PlaytimeService.setPlaytimeSendInterval(interval);
    }
    public void _SetUserAFKStatus(boolean afkStatus) {
        Logger.log("Setting AFK state: " + afkStatus);
        PlaytimeService.isPlayerAfk = afkStatus;
    }

    public int _GetSessionPlaytime() {
        return PlaytimeService.getSessionPlaytime();
    }

    public int _GetSessionCount() {
        return PlaytimeService.getSessionCount();
    }

    /** verbose API End **/
    /** Native API End **/

    private boolean isUnityActivity(Activity activity)
    {
        // Note for developers, if using playgama or any other sdk's, then might need some test.
        // If sdk activity class name is also contains unityplayeractivity then
        // Unity player pause and resume never be called, because activity lifecycle callbacks also
        // handled by sdk's.
        return activity.getLocalClassName().toLowerCase().contains("unityplayeractivity");
    }

}
