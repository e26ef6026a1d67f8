package com.talrarex.util.scheduledTasks;

import com.talrarex.database.scheduledTasks.ScheduledTaskHistory;
import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.valdador.pwfl.administration.scheduledtask.service.ScheduledTaskHelper;
import com.valdador.pwfl.administration.scheduledtask.service.ScheduledTaskMethodFinder;
import com.valdador.pwfl.customfile.CustomFileService;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.SpringContext;

import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;

/**
 * The scheduled tasks of this system and the executor that runs them.
 */
public final class ScheduledTasksManager {

    private static final ScheduledTasksManager INSTANCE = new ScheduledTasksManager();

    private final Executor executor = new Executor();
    private ScheduledExecutorService scheduler;

    private ScheduledTasksManager() {
    }

    public static ScheduledTasksManager getInstance() {
        return INSTANCE;
    }

    public Executor getExecutor() {
        return executor;
    }

    /**
     * Looks every ten seconds for tasks whose next run has come, and runs them one after another.
     */
    public synchronized void start() {
        scheduler = Executors.newSingleThreadScheduledExecutor(work -> new Thread(work, "pwfl-scheduled-tasks"));
        scheduler.scheduleWithFixedDelay(executor::runDueTasks, 10, 10, TimeUnit.SECONDS);
    }

    public synchronized void stop() {
        if (scheduler != null) {
            scheduler.shutdownNow();
        }
    }

    /**
     * Runs tasks and knows how far each running one is.
     */
    public static class Executor {

        private static final Logger log = Logger.getLogger(Executor.class);

        private final Map<Long, Double> progress = new ConcurrentHashMap<>();

        /**
         * The part done, from 0 to 1, of the running task; null when it is not running.
         */
        public Double getTaskProgress(Long taskId) {
            return progress.get(taskId);
        }

        /**
         * Runs each active task whose next run has come and that is not running. Outside its
         * working hours a task is not run, and only its next run is set.
         */
        public void runDueTasks() {
            try {
                List<Long> due = TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateCallable<List<Long>>) session ->
                        session.createQuery("select id from ScheduledTasksTable where is_active = true and is_processing = false"
                                + " and next_run <= :now order by next_run", Long.class).setParameter("now", new Date()).list());
                due.forEach(this::run);
            } catch (RuntimeException e) {
                log.error("Scheduled tasks could not run", e);
            }
        }

        /**
         * Runs the task's method on a new object of its class with the stored parameters by
         * position, and records the run in its history when the task keeps one. What the task
         * writes to its taskLog is the run's result; the run fails when the method throws.
         */
        private void run(Long taskId) {
            TransactionWrapper transactions = TransactionWrapper.get();
            ScheduledTaskHistory history = new ScheduledTaskHistory();
            history.setTaskId(taskId);
            history.setStartDate(new Date());
            ScheduledTasksTable task = transactions.doInHibernateTransaction((TransactionWrapper.HibernateCallable<ScheduledTasksTable>) session -> {
                ScheduledTasksTable stored = session.get(ScheduledTasksTable.class, taskId);
                if (inWorkingHours(stored, Calendar.getInstance().get(Calendar.HOUR_OF_DAY))) {
                    stored.setIs_processing(true);
                    stored.setLast_run(history.getStartDate());
                    if (Boolean.TRUE.equals(stored.getSaveHistory())) {
                        session.persist(history);
                    }
                }
                return stored;
            });
            if (task.getIs_processing()) {
                progress.put(taskId, 0d);
                StringWriter result = new StringWriter();
                WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), result);
                Logger taskLogs = Logger.getLogger("scheduledTasks");
                taskLogs.addAppender(appender);
                try {
                    Method method = SpringContext.getBean(ScheduledTaskMethodFinder.class).findMethod(task)
                            .orElseThrow(() -> new NoSuchMethodException(task.getClass_name() + "." + task.getMethod_name()));
                    method.invoke(method.getDeclaringClass().getDeclaredConstructor().newInstance(), arguments(task, method));
                    history.setSuccess(true);
                } catch (ReflectiveOperationException | RuntimeException e) {
                    Throwable failure = e instanceof InvocationTargetException ? e.getCause() : e;
                    taskLogs.error(failure.toString());
                    log.error("Scheduled task " + taskId + " failed", failure);
                } finally {
                    taskLogs.removeAppender(appender);
                    progress.remove(taskId);
                }
                history.setResult(StringUtils.left(result.toString(), 4000));
                history.setFinishDate(new Date());
            }
            transactions.doInHibernateTransaction(session -> {
                ScheduledTasksTable stored = session.get(ScheduledTasksTable.class, taskId);
                stored.setIs_processing(false);
                stored.setNext_run(nextRun(stored, new Date()));
                stored.setIs_active(stored.getNext_run() != null);
                if (history.getId() != null) {
                    session.merge(history);
                }
            });
        }

        private static Object[] arguments(ScheduledTasksTable task, Method method) {
            ScheduledTaskHelper helper = SpringContext.getBean(ScheduledTaskHelper.class);
            Class<?>[] types = method.getParameterTypes();
            Object[] arguments = new Object[types.length];
            for (ScheduledTasksParametersTable parameter : task.getScheduled_tasks_parameters()) {
                int position = parameter.getParameter_position();
                Class<?> type = types[position];
                if (helper.isFileType(type.getName())) {
                    arguments[position] = SpringContext.getBean(CustomFileService.class)
                            .getFile(Long.valueOf(helper.getParameterValue(parameter))).getContent().toFile();
                } else if (type.isArray()) {
                    arguments[position] = ConvertUtils.convert(helper.getParameterValues(parameter).toArray(new String[0]), type.getComponentType());
                } else {
                    arguments[position] = ConvertUtils.convert(helper.getParameterValue(parameter), type);
                }
            }
            return arguments;
        }

        /**
         * Whether the hour lies from the starting hour up to, not including, the ending hour; the
         * range may wrap past midnight. A task without working hours runs at any hour.
         */
        static boolean inWorkingHours(ScheduledTasksTable task, int hour) {
            Integer from = task.getStartingHour();
            Integer to = task.getEndingHour();
            if (from == null || to == null) {
                return true;
            }
            return from < to ? hour >= from && hour < to : hour >= from || hour < to;
        }

        /**
         * The first run after now by whole periods from the last planned run; null for a one-time
         * task, which has no period.
         */
        static Date nextRun(ScheduledTasksTable task, Date now) {
            if (Boolean.TRUE.equals(task.getRun_once()) || task.getPeriodValue() == null || task.getPeriodValue() <= 0
                    || task.getPeriodUnit() == null) {
                return null;
            }
            int field = switch (task.getPeriodUnit()) {
                case MINUTES -> Calendar.MINUTE;
                case HOURS -> Calendar.HOUR_OF_DAY;
                case DAYS -> Calendar.DAY_OF_MONTH;
                case MONTHS -> Calendar.MONTH;
                case YEARS -> Calendar.YEAR;
            };
            Calendar next = Calendar.getInstance();
            next.setTime(task.getNext_run());
            while (!next.getTime().after(now)) {
                next.add(field, task.getPeriodValue().intValue());
            }
            return next.getTime();
        }
    }
}
