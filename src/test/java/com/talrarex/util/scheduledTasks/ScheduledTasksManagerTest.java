/*
 * Checks one pass of the scheduled task executor over four tasks stored through Hibernate, each
 * naming a method of EchoTasks. runDueTasks runs only the tasks whose next run has come and whose
 * hour window allows them, passes them their stored parameters, and writes a ScheduledTaskHistory
 * row per run with the task's log or failure as its result. It also moves each next run on by the
 * task's period. The test then reads back the history rows and the task rows in id order.
 */
package com.talrarex.util.scheduledTasks;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import com.talrarex.database.scheduledTasks.PeriodUnit;
import com.talrarex.database.scheduledTasks.ScheduledTaskHistory;
import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;
import com.valdador.pwfl.ApplicationTest;
import com.valdador.pwfl.customfile.CustomFileService;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class ScheduledTasksManagerTest extends ApplicationTest {

    @Autowired
    private TransactionWrapper transactions;
    @Autowired
    private CustomFileService customFileService;

    @Test
    void runsTheDueTasksWithTheirParametersRecordsTheRunsAndPlansTheNextOnes() throws Exception {
        Long fileId = customFileService.createNewFile("in.txt");
        try (OutputStream out = customFileService.getFile(fileId).openOutputStream()) {
            out.write("Hi".getBytes());
        }
        // Truncated to milliseconds because Date holds no finer precision, so the next runs read
        // back compare equal to these instants.
        Instant now = Instant.now().truncatedTo(ChronoUnit.MILLIS);
        int hour = LocalTime.now().getHour();
        // Due five hours ago with a two-hour period; steps of two hours give -3, -1 and then +1,
        // so the expected next run is now plus one hour.
        ScheduledTasksTable echo = task("echo", now.minus(Duration.ofHours(5)), 2L);
        // Types are given by class name, using the JVM names for a String array and for int. The
        // File value is the custom file id, the array is written as JSON, and the last number is
        // the argument position.
        echo.getScheduled_tasks_parameters().addAll(List.of(new ScheduledTasksParametersTable(echo, "java.io.File", fileId.toString(), 0),
                new ScheduledTasksParametersTable(echo, "[Ljava.lang.String;", "[\"x\",\"y\"]", 1),
                new ScheduledTasksParametersTable(echo, "int", "3", 2)));
        // Due a minute ago with no period, so after it fails it is expected to have no next run
        // and to be inactive.
        ScheduledTasksTable fail = task("fail", now.minusSeconds(60), null);
        ScheduledTasksTable asleep = task("echo", now.minus(Duration.ofMinutes(30)), 1L);
        // hours that hold neither this hour nor the next, should the clock pass an hour meanwhile
        asleep.setStartingHour((hour + 2) % 24);
        // For example, at 23 o'clock the window runs from 1 to 2, so the task is not run, yet its
        // next run still moves on one hour to now plus 30 minutes.
        asleep.setEndingHour((hour + 3) % 24);
        // Not yet due, so it is neither run nor changed.
        ScheduledTasksTable later = task("fail", now.plusSeconds(600), 1L);
        transactions.doInHibernateTransaction(session -> {
            List.of(echo, fail, asleep, later).forEach(session::persist);
        });

        // The checks below read the results as soon as this call returns.
        ScheduledTasksManager.getInstance().getExecutor().runDueTasks();

        // The cast gives the lambda the result-returning callable type.
        List<ScheduledTaskHistory> runs = transactions.doInHibernateTransaction((TransactionWrapper.HibernateCallable<List<ScheduledTaskHistory>>) session ->
                session.createQuery("from ScheduledTaskHistory order by id", ScheduledTaskHistory.class).list());
        // Only two runs are recorded, since the sleeping task and the later task leave no history;
        // each result ends with a newline after the logged line or the exception text.
        assertThat(runs).extracting(ScheduledTaskHistory::getTaskId, ScheduledTaskHistory::isSuccess, ScheduledTaskHistory::getResult)
                .containsExactly(tuple(echo.getId(), true, "Hi x,y 3\n"),
                        tuple(fail.getId(), false, "java.lang.IllegalStateException: Nothing to do\n"));
        assertThat(runs).allMatch(run -> run.getFinishDate() != null);
        List<ScheduledTasksTable> tasks = transactions.doInHibernateTransaction((TransactionWrapper.HibernateCallable<List<ScheduledTasksTable>>) session ->
                session.createQuery("from ScheduledTasksTable order by id", ScheduledTasksTable.class).list());
        // No task is left marked as processing after the pass.
        assertThat(tasks).extracting(task -> task.getNext_run() == null ? null : task.getNext_run().toInstant(), ScheduledTasksTable::getIs_active,
                        ScheduledTasksTable::getIs_processing)
                .containsExactly(tuple(now.plus(Duration.ofHours(1)), true, false),
                        tuple(null, false, false),
                        tuple(now.plus(Duration.ofMinutes(30)), true, false),
                        tuple(now.plusSeconds(600), true, false));
    }

    /**
     * Builds an active task that saves its history; a null hours value leaves both period fields
     * empty.
     */
    private static ScheduledTasksTable task(String method, Instant nextRun, Long hours) {
        ScheduledTasksTable task = new ScheduledTasksTable();
        task.setClass_name(EchoTasks.class.getName());
        task.setMethod_name(method);
        task.setNext_run(Date.from(nextRun));
        task.setPeriodValue(hours);
        task.setPeriodUnit(hours == null ? null : PeriodUnit.HOURS);
        task.setIs_active(true);
        task.setSaveHistory(true);
        return task;
    }

    /**
     * Holds the task methods that the stored rows name by class and method; what echo logs through
     * taskLog becomes the run's result.
     */
    public static class EchoTasks extends AbstractAdvancedTask {

        @AdvancedTask(name = "Echo")
        public void echo(@TaskParam(name = "File") File file, @TaskParam(name = "Names") String[] names, @TaskParam(name = "Times") int times)
                throws IOException {
            taskLog.info(Files.readString(file.toPath()) + " " + String.join(",", names) + " " + times);
        }

        @AdvancedTask(name = "Fail")
        public void fail() {
            // The exception's text becomes the failed run's result.
            throw new IllegalStateException("Nothing to do");
        }
    }
}
