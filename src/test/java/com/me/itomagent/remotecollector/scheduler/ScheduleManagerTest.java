package com.me.itomagent.remotecollector.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The scheduler the transfer threads, the data processing and the status polls run on. */
class ScheduleManagerTest {

    @Test
    void finishedOneShotTasksAreNotKept() throws Exception {
        ScheduleManager scheduler = new ScheduleManager("one-shot-test-%d", 1);
        try {
            for (int i = 0; i < 5; i++) {
                String name = "task-" + i;
                scheduler.scheduleAtDelay(() -> name.length(), 0).get();
            }
            Field tasks = ScheduleManager.class.getDeclaredField("taskMap");
            tasks.setAccessible(true);
            assertEquals(1, ((Map<?, ?>) tasks.get(scheduler)).size());
        } finally {
            scheduler.shutdown();
        }
    }
}
