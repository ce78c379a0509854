/*
 * Scheduled task entry that builds a community-article sync job with a fixed title and param and
 * runs it synchronously, ignoring the request context and the parameter map.
 */
package kd.isc.iscb.platform.core.article;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;

/**
 * @Description 集成平台-社区集成云帖子定时任务类
 */
public class IscSyncCommunityArticleTimerTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        SyncCommunityArticleJob syncJob = new SyncCommunityArticleJob("同步集成云帖子", "sync_isc_article");
        syncJob.run();
    }
}
