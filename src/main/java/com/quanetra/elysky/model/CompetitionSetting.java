/*
 * A course's competition choice; ElytraCourse stores INHERIT whenever it is given null.
 */
package com.quanetra.elysky.model;

public enum CompetitionSetting {
    INHERIT,
    CASUAL,
    COMPETITIVE
}
