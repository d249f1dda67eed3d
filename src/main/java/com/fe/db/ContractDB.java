/*
 * Abstract contract-table operations. Every method except the last takes the Connection as an
 * argument instead of using the inherited connection(), so the caller picks the connection and any
 * transaction around it. Records travel as raw Vectors, table creation takes a count of decimal
 * digits, and getContractTitles is overloaded with an optional where-condition string.
 */
package com.fe.db;

import java.sql.Connection;
import java.util.List;
import java.util.Vector;

public abstract class ContractDB extends SuperDB {
    public abstract void updateRecords(Connection connection, Vector records) throws Exception;

    public abstract void addRecords(Connection connection, Vector records) throws Exception;

    public abstract void createTable(Connection connection, int decimalDigits) throws Exception;

    public abstract void updateSValRecords(Connection connection, Vector records) throws Exception;

    public abstract void addSValRecords(Connection connection, Vector records) throws Exception;

    public abstract void createSValTable(Connection connection, int decimalDigits) throws Exception;

    public abstract int checkSValueField(Connection connection) throws Exception;

    public abstract int countRecords(Connection connection) throws Exception;

    public abstract boolean checkSValueFieldTypeExist(Connection connection) throws Exception;

    public abstract List getContractTitles(Connection connection) throws Exception;

    public abstract List getContractTitles(Connection connection, String whereCondition) throws Exception;

    public abstract void updateMasterTable(Connection connection, String commodity, String fieldOriginal) throws Exception;

    /**
     * Takes no Connection and returns a String built from its arguments.
     */
    public abstract String generateSQLXLQueryPlainQuery(String tableName, int monthCount, List contractTitles);
}
