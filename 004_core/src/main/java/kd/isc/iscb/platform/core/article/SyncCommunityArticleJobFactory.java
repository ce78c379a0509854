/*
 * Restores a SyncCommunityArticleJob from the saved title and parameter string, unchanged.
 */
package kd.isc.iscb.platform.core.article;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;

public class SyncCommunityArticleJobFactory implements JobFactory {

    @Override
    public Job restore(String title, String param) {
        return new SyncCommunityArticleJob(title, param);
    }
}
