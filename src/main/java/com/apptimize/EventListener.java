/*
 * Callback contract for reporting experiment participation and named events with parameters.
 */
package com.apptimize;

import java.util.Map;

public interface EventListener {
    void sendParticipation(long experimentId);
    void send(final String name, final SyncKey eventType, final Map<String, Object> parameters);
}
