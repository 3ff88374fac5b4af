/*
 * Server record time with its owner's id and when it was achieved.
 */
package com.quanetra.elysky.model;

import java.util.UUID;

public record ServerRecordMeta(long timeMillis, UUID ownerUuid, long achievedAt) {
}
