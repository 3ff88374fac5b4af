/*
 * The actions an editor click can perform; a new EditorSession starts in ADD.
 */
package com.quanetra.elysky.model;

public enum EditorMode {
    ADD,
    SET_START,
    SET_FINISH,
    MOVE_RING,
    INSERT_RING,
    MOVE_BOOST
}
