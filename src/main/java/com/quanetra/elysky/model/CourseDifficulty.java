package com.quanetra.elysky.model;

/**
 * Stored by name in course files, so renaming a constant makes those courses fail to load. NONE is
 * the default and the cleared value.
 */
public enum CourseDifficulty {
    NONE,
    EASY,
    NORMAL,
    HARD,
    EXPERT
}
