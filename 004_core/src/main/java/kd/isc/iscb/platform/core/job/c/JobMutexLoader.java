package kd.isc.iscb.platform.core.job.c;

import java.sql.Connection;
import java.sql.Types;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.db.tx.TX;
import kd.isc.iscb.platform.core.job.JobMutex;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.NetUtil;

/**
 * 加载本服务器的作业互斥量配置（互斥量 -> 线程数）
 */
public class JobMutexLoader implements Runnable {

    @Override
    public void run() {
        Map<Long, Integer> quotas = new HashMap<>();
        Connection cn = TX.getConnection("ISCB", false);
        try {
            for (DataRow row : DbUtil.executeList(cn, "SELECT fmutex_id, fthreads FROM t_isc_job_mutex WHERE fserver=?",
                    Collections.singletonList(NetUtil.getLocalAddress()), Collections.singletonList(Types.VARCHAR))) {
                quotas.put(D.l(row.get("fmutex_id")), D.i(row.get("fthreads")));
            }
        } finally {
            DbUtil.close(cn, true);
            // 加载失败也登记（空的）配置，互斥量不受限
            JobMutex.refresh(quotas);
        }
    }
}
