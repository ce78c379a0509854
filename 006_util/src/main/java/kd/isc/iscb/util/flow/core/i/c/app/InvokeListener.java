package kd.isc.iscb.util.flow.core.i.c.app;

import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.i.c.Command;
import kd.isc.iscb.util.flow.core.plugin.Listener;

/**
 * Calls a listener; the label is the event address plus the listener's index plus 250000.
 */
public class InvokeListener implements Command {
    /**
     * The label is fixed when the command is created. Example: listener 0 on Failed gets 30000 + 0
     * + 250000 = 280000.
     */
    private final int label;
    private final Listener listener;

    public InvokeListener(int label, Listener listener) {
        this.label = label;
        this.listener = listener;
    }

    public int getLabel() {
        return label;
    }

    public void execute(Execution e) {
        // Exceptions from the listener reach the caller unchanged.
        listener.handle(e);
    }
}
