package kd.isc.iscb.util.flow.core.i.model;

/**
 * A routing or behaviour pattern of a node. Patterns without parameters are singletons, so a node
 * holds each of them at most once.
 */
public interface Pattern {
}
