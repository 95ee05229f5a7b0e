/*
 * Converts objects to and from JSON through one shared Jackson ObjectMapper with default settings,
 * turning Jackson's checked processing errors into IllegalArgumentException.
 */
package com.lc.ibps.base.core.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JacksonUtil {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static String toJsonString(Object obj) {
        try {
            return MAPPER.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            // The original message and cause are kept, so callers see the Jackson detail without
            // handling a checked exception.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public static <T> T getDTO(String json, Class<T> type) {
        try {
            // Malformed JSON or JSON that does not fit type ends here as IllegalArgumentException.
            return MAPPER.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

}
