/*
 * Declares three abstract methods that build query text as a String from a filter Map or from a
 * field and value, without running it.
 */
package com.fe.db;

import java.util.Map;

public abstract class ConstructQueryDB extends SuperDB {
    public abstract String constructDateInputQuery(Map filterSettings);
    public abstract String constructRecentQuery(String field, String value);
    public abstract String constructQueueHistoryQuery(Map filterSettings);
}
