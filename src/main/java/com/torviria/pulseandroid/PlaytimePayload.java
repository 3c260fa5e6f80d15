/*
 * Carries one playtime report, holding the session count and seconds played plus the device and
 * app ids read from storage. Jackson turns it into JSON using the annotated field names.
 */
package com.torviria.pulseandroid;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

public class PlaytimePayload {
    @JsonProperty("deviceId")
    public String deviceId;

    @JsonProperty("appId")
    public String appId;

    @JsonProperty("playTime")
    public Integer playTime;

    @JsonProperty("sessionCount")
    public Integer sessionCount;

    /**
     * An id missing from storage leaves the matching field null, and Jackson writes it as null.
     */
    public PlaytimePayload(Integer sessionCount,Integer playTime) {
        this.playTime = playTime;
        this.sessionCount = sessionCount;

        StorageService.getString("pulse.deviceId").ifPresent(s -> this.deviceId = s);
        StorageService.getString("pulse.appId").ifPresent(s->this.appId = s);
    }

    /**
     * Produces indented JSON, falling back to the string "{}" if Jackson fails.
     */
    public String serialize() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.enable(SerializationFeature.INDENT_OUTPUT);
        String jsonString = "{}";
        try
        {
            jsonString = mapper.writeValueAsString(this);
            Logger.log("Serialized Payload: " + jsonString);
        }
        catch(Exception ex) {
            Logger.logError("JSON serialization error: " + ex.getMessage());
        }
        return jsonString;
    }

    /**
     * Parses the text into a PulsePayload and returns null when Jackson fails.
     */
    public static PulsePayload deserialize(String json) {
        ObjectMapper mapper = new ObjectMapper();
        try{
            return mapper.readValue(json, PulsePayload.class);
        }
        catch(Exception ex) {
            Logger.logError("JSON deserialization error: " + ex.getMessage());
        }
        return null;
    }
}
