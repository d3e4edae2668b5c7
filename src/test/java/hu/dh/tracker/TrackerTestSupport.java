package hu.dh.tracker;

import java.lang.reflect.Field;

/** Clears the library's process-wide state between tests, as a process restart would. */
final class TrackerTestSupport {
    private TrackerTestSupport() {}

    static void resetProcessState() throws Exception {
        Field instance = DatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        DatabaseHelper helper = (DatabaseHelper) instance.get(null);
        if (helper != null) helper.close();
        instance.set(null, null);
    }
}
