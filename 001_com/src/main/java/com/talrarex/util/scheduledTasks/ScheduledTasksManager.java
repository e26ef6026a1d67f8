package com.talrarex.util.scheduledTasks;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The scheduled tasks of this system and the executor that runs them.
 */
public final class ScheduledTasksManager {

    private static final ScheduledTasksManager INSTANCE = new ScheduledTasksManager();

    private final Executor executor = new Executor();

    private ScheduledTasksManager() {
    }

    public static ScheduledTasksManager getInstance() {
        return INSTANCE;
    }

    public Executor getExecutor() {
        return executor;
    }

    /**
     * Runs tasks and knows how far each running one is.
     */
    public static class Executor {

        private final Map<Long, Double> progress = new ConcurrentHashMap<>();

        /**
         * The part done, from 0 to 1, of the running task; null when it is not running.
         */
        public Double getTaskProgress(Long taskId) {
            return progress.get(taskId);
        }
    }
}
