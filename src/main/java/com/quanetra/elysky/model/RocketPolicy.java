/*
 * Whether rockets are allowed, disabled or limited.
 */
package com.quanetra.elysky.model;

public enum RocketPolicy {
    ALLOW,
    DISABLE,
    LIMIT
}
