package kd.isc.iscb.util.flow.core;

/**
 * The service that runs flow instances.
 */
public interface EnactmentService {
}
