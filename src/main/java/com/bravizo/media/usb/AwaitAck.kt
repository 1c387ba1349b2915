/*
 * Suspends the caller until the ACK deferred completes, then returns its response.
 */
package com.bravizo.media.usb

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitAck(
    ackDeferred: CompletableDeferred<AckResponse>
): AckResponse = ackDeferred.await()
