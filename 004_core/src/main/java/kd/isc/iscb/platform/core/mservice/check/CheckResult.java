/*
 * The outcome of a check: a success flag and an optional message. The no-argument constructor
 * means success with no message.
 */
package kd.isc.iscb.platform.core.mservice.check;

public class CheckResult {

	private final boolean success;
	private final String message;

	public CheckResult() {
		this(true, null);
	}

	public CheckResult(boolean success, String message) {
		this.success = success;
		this.message = message;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getMessage() {
		return message;
	}
}
