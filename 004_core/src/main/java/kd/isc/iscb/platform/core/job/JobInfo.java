package kd.isc.iscb.platform.core.job;

public class JobInfo {

	private final long id;
	private final JobState state;
	private final String title;
	private final JobFactory factory;

	public JobInfo(long id, JobState state, String title, JobFactory factory) {
		this.id = id;
		this.state = state;
		this.title = title;
		this.factory = factory;
	}

	@Override
	public String toString() {
		return title + "(" + id + ", " + state + ", " + factory.getClass().getName() + ")";
	}
}
