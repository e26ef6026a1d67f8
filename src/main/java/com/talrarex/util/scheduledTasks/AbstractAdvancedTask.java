package com.talrarex.util.scheduledTasks;

import org.apache.log4j.Logger;

/**
 * A class of scheduled task methods; taskLog is the log of the runs.
 */
public abstract class AbstractAdvancedTask {

    protected final Logger taskLog = Logger.getLogger("scheduledTasks." + getClass().getSimpleName());
}
