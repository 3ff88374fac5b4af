/*
 * The two modes a race can run in; unlike CompetitionSetting it has no INHERIT choice.
 */
package com.quanetra.elysky.model;

public enum CompetitionMode {
    CASUAL,
    COMPETITIVE
}
