/*
 * Declares one running instance of a process element inside a flow runtime. It covers its id, its
 * parent and children, the prior node and transition, variables read or changed by name or by
 * Variable, and lifecycle control such as suspend, resume, terminate and stop.
 */
package kd.isc.iscb.util.flow.core;

import java.util.List;

import kd.isc.iscb.util.script.context.Context;

public interface Execution extends PropertyContainer, Context {
	String getId();

	ProcessElement getDefine();
	
	FlowRuntime getRuntime();
	Execution getParent();
	List<? extends Execution> getChildren();
	String getPriorId();
	String getPriorNodeId();

	String getTransitionId();
	
	/**
	 * Each variable operation comes in two forms, one taking a name and one taking a Variable
	 * object. find gives the Variable for a name.
	 */
	Object get(String name);
	Object get(Variable variable);
	void reset(Variable var);
	void reset(String varName);

	void clear(Variable variable);
	void clear(String name);
	boolean set(String name, Object value);
	void set(Variable var, Object value);

	Variable find(String name);
	DataArea getMemory();
	
	boolean isClosed();
	boolean isBeforePartiallyCompleted();
	boolean isStarted();
	boolean isAppStarted();
	void terminate();
	void suspend();
	void resume();

	boolean isInterrupted();
	boolean isHalted();
	void ignoreBiz();
	void completeBiz();
	void stop();
}
