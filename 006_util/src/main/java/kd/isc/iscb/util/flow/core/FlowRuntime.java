/*
 * Declares a running flow instance: its State, the Flow it runs, and its counter, output and
 * error. It also has calls to start or steer it (execute, prepare, signal, inject, resume,
 * suspend, terminate, failed), lookup of executions by id or node, profile and logger level
 * settings, and a JSON map view.
 */
package kd.isc.iscb.util.flow.core;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.script.context.Context;

public interface FlowRuntime extends PropertyContainer, Context{

	State getState();
	String getId();
	Flow getFlow();
	
	boolean isClosed();
	boolean isInterrupted();
	boolean isStarted();
	boolean isRunning();
	
	boolean set(String name, Object value);
	
	void execute(Object... args);
	void prepare(Object[] params);
	void signal(String signalName);
	boolean prepare(String place, Object obj);
	boolean inject(String place, Object obj);

	void resume();
	List<?> getOutput();
	Execution getExecution(String id);
	void setProfile(Profile profile);
	Profile getProfile();
	int getCounter();
	boolean isSuspended();
	boolean isTerminated();

	void terminate();
	void suspend();
	void failed();
	EnactmentService getService();
	Execution getRootExecution();
	Map<String, Object> toJson();
	Throwable getError();
	Execution getLastExecution();
	List<Execution> findExecution(Node node);
	void setLoggerLevel(Logger.Level level);
	Logger.Level getLoggerLevel();
	boolean queueIsEmpty();
	void setStartup(String... vars);

	/**
	 * The six lifecycle values that getState returns. The boolean queries above are separate
	 * methods, and the implementation decides how they map onto these values.
	 */
	public enum State {
		Created,
		Running,
		Waiting,
		Suspended,
		Closed,
		Terminated
	}
}
