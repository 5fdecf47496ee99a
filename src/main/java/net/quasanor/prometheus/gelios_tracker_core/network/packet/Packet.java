/*
 * Interface fields are implicitly public static final, so these are compile-time constants.
 */
package net.quasanor.prometheus.gelios_tracker_core.network.packet;

/** Numeric packet type codes. */
public interface Packet {
    int L = 0;
    int D = 1;
    int B = 3;
    int M = 4;
    int I = 5;
    /**
     * Value 2 is unassigned; from here the codes are multiples of ten.
     */
    int AD = 10;
    int AB = 20;
    int AM = 30;
    int AI = 40;
}
