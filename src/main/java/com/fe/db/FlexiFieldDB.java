/*
 * Abstract storage for FlexiField definitions grouped by table name, and for their values on a
 * record picked by a key field and key value. Field ids are long, like FlexiField.getId, and
 * values are read and saved as Maps.
 */
package com.fe.db;

import com.fe.data.FlexiField;

import java.util.List;
import java.util.Map;
import java.util.Vector;

public abstract class FlexiFieldDB extends SuperDB {

    public abstract List getFlexiFields(String tableName) throws Exception;

    public abstract void addFlexiField(FlexiField field) throws Exception;

    public abstract void updateFlexiField(long fieldId, FlexiField field) throws Exception;

    public abstract void deleteFlexiField(long pk) throws Exception;

    public abstract Map getFlexiFieldData(String tableName, String keyField, String keyValue) throws Exception;

    public abstract Vector<Map> getFlexiFieldData4LuceneToken(String tableName, String keyField, String keyValue) throws Exception;

    public abstract void saveFlexiFieldData(String tableName, String keyField, String keyValue, Map data) throws Exception;

    public abstract void updateFlexiFieldOrder(long fieldId, int order) throws Exception;
}
