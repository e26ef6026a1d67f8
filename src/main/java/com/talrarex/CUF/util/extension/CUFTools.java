package com.talrarex.CUF.util.extension;

import org.apache.commons.lang3.time.DurationFormatUtils;

public final class CUFTools {

    private CUFTools() {
    }

    /**
     * A run's duration in milliseconds as H:mm:ss.SSS.
     */
    public static String plannedTaskDuration(long milliseconds) {
        return DurationFormatUtils.formatDurationHMS(milliseconds);
    }
}
