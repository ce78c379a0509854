package kd.isc.iscb.platform.core.dc.mq;

/**
 * One message to publish; the server records on it whether the publish succeeded.
 */
public class PublishedMessage {
	private final long id;
	private final byte[] data;
	private volatile boolean success;
	private volatile Throwable error;

	public PublishedMessage(long id, byte[] data) {
		this.id = id;
		this.data = data;
	}

	public long getId() {
		return id;
	}

	public byte[] getData() {
		return data;
	}

	public boolean isSuccess() {
		return success;
	}

	public Throwable getError() {
		return error;
	}

	public void setSuccess() {
		error = null;
		success = true;
	}

	public void setFailed(Throwable e) {
		success = false;
		error = e;
	}
}
