package kd.isc.iscb.util.flow.core;

/**
 * The events of a node execution a listener can be bound to; the address is the base of the
 * command labels of the listeners bound to the event.
 */
public enum Event {
    /**
     * Addresses are 10000 apart: the third listener on Closed gets label 10000 + 2 + 250000 =
     * 260002.
     */
    Started(0),
    Closed(10000),
    Terminated(20000),
    Failed(30000);

    private final int address;

    Event(int address) {
        this.address = address;
    }

    public int getAddress() {
        return address;
    }
}
