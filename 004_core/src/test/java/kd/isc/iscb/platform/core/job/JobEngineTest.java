package kd.isc.iscb.platform.core.job;

import static kd.isc.iscb.platform.core.CoreTests.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import kd.isc.iscb.platform.core.CoreTests;
import kd.isc.iscb.util.except.IscBizException;

class JobEngineTest {

    private static final CountDownLatch release = new CountDownLatch(1);

    public static class TestJobFactory implements JobFactory {
        @Override
        public Job restore(String title, String param) {
            return new TestJob(title, param);
        }
    }

    static class TestJob implements Job {
        private final String title;
        private final String param;
        private volatile int done;

        TestJob(String title, String param) {
            this.title = title;
            this.param = param;
        }

        public String getTitle() {
            return title;
        }

        public String getParam() {
            return param;
        }

        public JobFactory getFactory() {
            return new TestJobFactory();
        }

        public Progress getRealtimeProgress() {
            return new Progress(2, done, "处理" + param);
        }

        public long getMutex() {
            return 9;
        }

        public String getJobSummary() {
            return "完成：" + param;
        }

        public void run() {
            if ("bad".equals(param)) {
                throw new IscBizException("参数错误：" + param);
            }
            done = 1;
            try {
                if ("wait".equals(param)) {
                    release.await(20, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            done = 2;
        }
    }

    private static Map<String, Object> job(long id) {
        return CoreTests.row("SELECT fstate, fsummary, ferror, fstart_time FROM t_isc_job_inst WHERE fid=?", id);
    }

    private static String state(long id) {
        return (String) job(id).get("fstate");
    }

    @Test
    void submittedJobRunsWithProgress() throws Exception {
        long id = JobEngine.submit(TestJobFactory.class.getName(), "测试作业", "wait");
        assertTrue(JobEngine.getFactory(TestJobFactory.class.getName()) instanceof TestJobFactory);
        await(() -> JobProgress.getProgress(id) != null);
        assertEquals("RUNNING", state(id));
        assertTrue(JobProgress.getProgress(id).toString().contains("\"completed\":1"));
        assertTrue(JobProgress.getProgress(id).toString().contains("处理wait"));
        release.countDown();
        await(() -> "COMPLETED".equals(state(id)));
        assertEquals("完成：wait", job(id).get("fsummary"));
        assertNull(JobProgress.getProgress(id));
    }

    @Test
    void failedJobKeepsItsError() throws Exception {
        long id = JobEngine.submit(TestJobFactory.class.getName(), "失败作业", "bad");
        await(() -> "FAILED".equals(state(id)));
        assertTrue(((String) job(id).get("ferror")).contains("参数错误：bad"));
        assertThrows(IscBizException.class, () -> JobEngine.submit("kd.none.NoSuchFactory", "x", "y"));
    }

    @Test
    void monitorResetsInterruptedJob() throws Exception {
        Timestamp old = new Timestamp(System.currentTimeMillis() - 3600 * 1000L);
        CoreTests.update("INSERT INTO t_isc_job_inst (fid, fstate, ftype, ftitle, fparam_tag, fscheduled_time, fcreator, fheartbeat)"
                + " VALUES (?,?,?,?,?,?,?,?)", 7001L, "RUNNING", TestJobFactory.class.getName(), "中断作业", "again", old, 0L, old);
        new JobMonitor().run();
        await(() -> "COMPLETED".equals(state(7001L)));
        assertEquals("完成：again", job(7001L).get("fsummary"));
    }
}
