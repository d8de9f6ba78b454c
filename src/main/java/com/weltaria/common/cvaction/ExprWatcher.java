package com.weltaria.common.cvaction;

import java.util.Collections;
import java.util.LinkedList;

/**
 * The queue of watch expressions ("cmd://watch/?expr=..."), taken one at a time by
 * CvActionHandler.processWatchQueue after a load.
 */
public class ExprWatcher {

    private final LinkedList<String> queue = new LinkedList<String>();

    public void addExpr(String expr) {
        queue.add(expr);
    }

    /**
     * Removes every queued copy of expr.
     */
    public void removeExpr(String expr) {
        queue.removeAll(Collections.singleton(expr));
    }

    public boolean hasPending() {
        return !queue.isEmpty();
    }

    public String peekExpr() {
        return queue.peek();
    }

    public String popExpr() {
        return queue.poll();
    }
}
