/*
 * Plain bean describing one configurable form field: an id, a label, a type, its options, the
 * table it belongs to and an initial drop-down value. The public constants are the known type
 * strings, and setFieldtype stores any string without checking it against them.
 */
package com.fe.data;

import com.fe.scheduler.pluggin.SchedulerBloombergPlugin;

public class FlexiField {
    public static final String TYPE_TEXTBOX 				= "textbox";
    public static final String TYPE_DROP_DOWNLIST			= "dropdown";
    public static final String TYPE_CHECKBOX				= "checkbox";
    public static final String TYPE_RADIO					= "radio";
    public static final String TYPE_FREETEXT				= "textarea";
    public static final String TYPE_HIDDENFIED    			= "hidden";
    public static final String TYPE_RSCRIPTEDITOR 			= "rscript";
    public static final String TYPE_RSCRIPTEDITOR_PARAM     = "rscript_param";
    public static final String TYPE_RHINOSCRIPTEDITOR 		= "rhinoscript";
    /**
     * Unlike the other constants, this one is copied from SchedulerBloombergPlugin.PLUGGIN_IN, so
     * it follows that class's value and ties this data class to it.
     */
    public static final String TYPE_BLOOMBERG_PLUGGIN 		= SchedulerBloombergPlugin.PLUGGIN_IN;

    /**
     * Primitive long, so an unset id reads as 0 rather than null.
     */
    private long id;
    private String fieldlabel;
    private String fieldtype;
    private String fieldoptions;
    private String tablename;
    private String dropdowninitial;



    public String getDropdowninitial() {
		return dropdowninitial;
	}
	public void setDropdowninitial(String dropdowninitial) {
		this.dropdowninitial = dropdowninitial;
	}
	public long getId() {
        return id;
    }
    public void setId(long id) {
        this.id = id;
    }
    public String getFieldlabel() {
        return fieldlabel;
    }
    public void setFieldlabel(String fieldlabel) {
        this.fieldlabel = fieldlabel;
    }
    public String getFieldtype() {
        return fieldtype;
    }
    public void setFieldtype(String fieldtype) {
        this.fieldtype = fieldtype;
    }
    public String getFieldoptions() {
        return fieldoptions;
    }
    public void setFieldoptions(String fieldoptions) {
        this.fieldoptions = fieldoptions;
    }
	public void setTablename(String tablename) {
		this.tablename = tablename;
	}
	public String getTablename() {
		return tablename;
	}
}
