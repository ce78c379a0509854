/*
 * Maps each entry point a traced call can come from to the TraceType recorded for it;
 * TraceStack.trace stores the name of that type, so Front is stored as FRONT and OpenAPI as OAPI.
 */
package kd.isc.iscb.platform.core.trace;

public enum Caller {


    Front {
        @Override
        public TraceType getType() {
            return TraceType.FRONT;
        }
    },
    Event {
        @Override
        public TraceType getType() {
            return TraceType.EVENT;
        }
    },
    OpenAPI {
        @Override
        public TraceType getType() {
            return TraceType.OAPI;
        }
    },
    MicroSVC {
        @Override
        public TraceType getType() {
            return TraceType.MSVC;
        }
    },
    Timer {
        @Override
        public TraceType getType() {
            return TraceType.TIMER;
        }
    },
    UnitTest {
        @Override
        public TraceType getType() {
            return TraceType.UNIT;
        }
    };

    /**
     * Abstract, so every constant must supply its own mapping to a TraceType.
     */
    public abstract TraceType getType();
}
