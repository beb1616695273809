// Stand-in for the Velocity proxy, which no registry here serves.
package com.velocitypowered.api.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class Scheduler {

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "scheduler");
        thread.setDaemon(true);
        return thread;
    });

    public TaskBuilder buildTask(Object plugin, Runnable task) {
        return new TaskBuilder(task);
    }

    public final class TaskBuilder {

        private final Runnable task;
        private long period;
        private TimeUnit unit;

        TaskBuilder(Runnable task) {
            this.task = task;
        }

        public TaskBuilder repeat(long period, TimeUnit unit) {
            this.period = period;
            this.unit = unit;
            return this;
        }

        // Runs the task now, then every period.
        public void schedule() {
            // Velocity's schedule() returns a ScheduledTask and runs a task without repeat() once,
            // while here a zero period makes scheduleAtFixedRate throw.
            executor.scheduleAtFixedRate(task, 0, period, unit);
        }
    }
}
