/*
 * Stand-in for the time stamp class of the maker's time library, which no registry here serves.
 * Only the members that this project calls.
 */
package org.galvirio.ccs.utilities.taitime;

import java.time.Instant;

public class CCSTimeStamp {

    /**
     * TAI - UTC, in force since 2017-01-01.
     */
    private static final double TAI_MINUS_UTC_SECONDS = 37;

    private final Instant utc;

    private CCSTimeStamp(Instant utc) {
        this.utc = utc;
    }

    public static CCSTimeStamp currentTime() {
        return new CCSTimeStamp(Instant.now());
    }

    /**
     * @return seconds since 1970 in UTC
     */
    public double getUTCDouble() {
        return utc.getEpochSecond() + utc.getNano() / 1e9;
    }

    /**
     * @return seconds since 1970 in TAI
     */
    public double getTAIDouble() {
        return getUTCDouble() + TAI_MINUS_UTC_SECONDS;
    }
}
