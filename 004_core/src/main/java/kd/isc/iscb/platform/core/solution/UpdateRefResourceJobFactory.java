/*
 * Turns a stored title and parameter string back into an UpdateRefResourceJob by passing both
 * unchanged to its constructor.
 */
package kd.isc.iscb.platform.core.solution;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;

public class UpdateRefResourceJobFactory implements JobFactory {

    @Override
    public Job restore(String title, String param) {
        return new UpdateRefResourceJob(title, param);
    }
}
