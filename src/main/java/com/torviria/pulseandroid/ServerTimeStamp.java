/*
 * Jackson builds it through the annotated constructor, so the object never changes. A body without
 * a timestamp field gives a null Long, not zero.
 */
package com.torviria.pulseandroid;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * JSON body of the server time answer: {"timestamp": epoch milliseconds}.
 */
public class ServerTimeStamp {
    private final Long timestamp;

    @JsonCreator
    public ServerTimeStamp(@JsonProperty("timestamp") Long timestamp) {
        this.timestamp = timestamp;
    }

    public Long getTimestamp() {
        return timestamp;
    }
}
