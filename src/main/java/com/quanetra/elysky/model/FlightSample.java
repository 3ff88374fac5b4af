/*
 * One recorded position and look direction, stamped with a time in milliseconds.
 */
package com.quanetra.elysky.model;

public record FlightSample(long millis, double x, double y, double z, float yaw, float pitch) {}
