/*
 * Holds the JSON body that the SDK transmits: data entries, an integrity assertion, metadata and a
 * timestamp. Create stamps the current metadata and time, and the With methods fill in the rest
 * fluently. Jackson turns the payload into a string and back, which lets RetryService keep failed
 * payloads as stored strings and rebuild them later.
 */
package com.torviria.pulseandroid;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

@SuppressWarnings("CanBeFinal")
public class PulsePayload {
    /**
     * The annotations fix the JSON key names, so renaming a field leaves the wire format
     * unchanged.
     */
    @JsonProperty("data")
    String[] data;
    @JsonProperty("assertion")
    String assertion;
    @JsonProperty("metadata")
    String metadata;
    @JsonProperty("dataTimestamp")
    String dataTimestamp;

    static PulsePayload Create()
    {
        PulsePayload res = new PulsePayload();

        res.metadata = Metadata.value;
        // Epoch milliseconds as a decimal string, set when the payload is built rather than when
        // it is sent.
        res.dataTimestamp = Long.toString(System.currentTimeMillis());

        return res;
    }

    /**
     * Builds a payload from fixed literal values with a placeholder assertion in place of a real
     * token.
     */
    static PulsePayload Mock()
    {
        PulsePayload res = PulsePayload.Create();

        res.dataTimestamp = Long.toString(System.currentTimeMillis());
        res.metadata =
                "eyJkZXZpY2VJZCI6IjBCRUI2QjVFLTFDNzYtNDE5OS04NzRFLUQyQTYzMzlGNzI3OCIsIm9zIjoiaU9TIDE4LjEuMSIsImRldmljZU1vZGVsIjoiaVBob25lMTIsMSIsImNvdW50cnlDb2RlIjoiVFIiLCJhcHBJZGVudGlmaWVyIjoiY29tLmh5cGVybW9ua2dhbWVzLlZJUENvbnZveSIsImZpcnN0Qm9vdEJ1aWxkTnVtYmVyIjoiMS4wLjUiLCJpc0ZpcnN0Qm9vdCI6IlRydWUiLCJjdXJyZW50Qm9vdEJ1aWxkTnVtYmVyIjoiMS4wLjUifQ==";
        res.data = new String[]{"eyJuYW1lIjoiT3BlblRpbWUiLCJEYXRhIjp7Ik9wZW5UaW1lIjoiNy41MjA2MjQifX0"};
        res.assertion = "invalid_assertion";

        return res;
    }

    public PulsePayload WithData(String[] data){
        this.data = data;
        return this;
    }
    public PulsePayload WithData(String data){
        // Wraps one entry so that data always serializes as a JSON array.
        this.data = new String[]{data};
        return this;
    }

    public PulsePayload WithAssertion(String assertion){
        this.assertion = assertion;
        return this;
    }

    public String serialize() {
        System.out.println("METADATA "+ metadata);
        System.out.println("TIMESTAMP "+ dataTimestamp);
        ObjectMapper objectMapper = new ObjectMapper();
        // Indented output makes the JSON multi-line; RetryService stores it as-is, and deserialize
        // reads it back.
        objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
        try {

            String ret = objectMapper.writeValueAsString(this);

            Logger.log("Serialized Payload: " + ret);

            return ret;
        } catch (JsonProcessingException e) {
            Logger.logError("JSON serialization error: " + e.getMessage());
            // On failure returns "{}", which deserializes into a payload whose fields are all
            // null.
            return "{}";
        }
    }

    public static PulsePayload deserialize(String s){

        ObjectMapper objectMapper = new ObjectMapper();
        try {
            return objectMapper.readValue(s, PulsePayload.class);
        } catch (Exception e) {
            Logger.logError("JSON deserialization error: " + e.getMessage());
            // A null result is what RetryService checks for in order to skip an entry.
            return null;
        }
    }
}
