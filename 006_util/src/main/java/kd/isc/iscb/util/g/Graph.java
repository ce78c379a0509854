package kd.isc.iscb.util.g;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Directed graph; an edge from a to b puts a before b in the topological order.
 */
public class Graph<T> {
    private final Map<T, Set<T>> edges = new LinkedHashMap<T, Set<T>>();

    public void addNode(T node) {
        // Keeps the existing edge set, so adding a node twice does not drop its edges.
        if (!edges.containsKey(node))
            edges.put(node, new LinkedHashSet<T>());
    }

    /**
     * Adds both nodes and an edge from a to b.
     */
    public void addEdge(T a, T b) {
        addNode(a);
        addNode(b);
        // A set, so a repeated edge is stored once and counts once toward in-degree.
        edges.get(a).add(b);
    }

    public Set<T> getNodes() {
        return edges.keySet();
    }

    public int getNodeCount() {
        return edges.size();
    }

    /**
     * Nodes in an order where every edge points forward; nodes on or behind a cycle are left out.
     */
    public List<T> topSort() {
        Map<T, Integer> inDegree = new LinkedHashMap<T, Integer>();
        for (T node : edges.keySet())
            inDegree.put(node, 0);
        for (Set<T> targets : edges.values())
            for (T to : targets)
                inDegree.put(to, inDegree.get(to) + 1);
        Deque<T> ready = new ArrayDeque<T>();
        // Starts from the sources in insertion order, and ready is first in, first out, so ties
        // keep insertion order.
        for (Map.Entry<T, Integer> e : inDegree.entrySet())
            if (e.getValue() == 0)
                ready.add(e.getKey());
        List<T> sorted = new ArrayList<T>(edges.size());
        // A node is emitted only once every edge into it has been consumed.
        while (!ready.isEmpty()) {
            T node = ready.poll();
            sorted.add(node);
            for (T to : edges.get(node)) {
                int d = inDegree.get(to) - 1;
                inDegree.put(to, d);
                if (d == 0)
                    ready.add(to);
            }
        }
        // Shorter than getNodeCount when there is a cycle: with a→b, b→c, c→b only a comes out; a
        // self-edge a→a keeps a out too.
        return sorted;
    }
}
