package kd.isc.iscb.platform.core.sf;

import kd.isc.iscb.util.flow.core.Flow;

/**
 * Builds the runnable flow of a service flow definition (isc_service_flow or its released copy).
 */
public class ServiceFlowParser {
    public static Flow getFlow(long defId) {
        throw new UnsupportedOperationException("[flows]");
    }

    /**
     * The starter of the flow's start node; an event-started flow gives an
     * EventStarterParser.EventStarter.
     */
    public static Object getStarter(Flow flow) {
        throw new UnsupportedOperationException("[flows]");
    }
}
