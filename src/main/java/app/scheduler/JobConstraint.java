/*
 * Enumerates three conditions: unmetered network, device idle, device charging.
 */
package app.scheduler;

public enum JobConstraint {
    NETWORK_UNMETERED,
    DEVICE_IDLE,
    DEVICE_CHARGING
}
