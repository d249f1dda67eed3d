/*
 * Declares a single abstract method that returns a List and may throw.
 */
package com.fe.db;

import java.util.List;

public abstract class DBManagerDB extends SuperDB {

    public abstract List listDBGroups() throws Exception;
}
