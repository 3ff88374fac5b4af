/*
 * A recorded flight; List.copyOf makes the samples unmodifiable and throws on a null list or null
 * elements.
 */
package com.quanetra.elysky.model;

import java.util.List;

public record FlightRecord(long totalMillis, List<FlightSample> samples) {
    public FlightRecord {
        samples = List.copyOf(samples);
    }
}
