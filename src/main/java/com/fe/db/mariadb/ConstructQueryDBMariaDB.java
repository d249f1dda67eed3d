/*
 * Builds MariaDB WHERE-clause fragments from a filter map. constructDateInputQuery chooses a date
 * condition by filtertype and hands preset period names to constructRecentQuery.
 * constructQueueHistoryQuery starts from that date condition and, when queryCheck is "true",
 * appends status, task and field filters that refer to table aliases a and b. Values taken from
 * the map pass through sqlLiteral before they are placed between single quotes. Column names such
 * as cdatefield are inserted as given. When no condition applies, the result is null.
 */
package com.fe.db.mariadb;

import com.fe.db.ConstructQueryDB;

import java.util.Map;

public class ConstructQueryDBMariaDB extends ConstructQueryDB {
    public ConstructQueryDBMariaDB() {
        super();
    }

    /**
     * Builds a date condition from the filter map.
     * <pre>
     *  Keys used:
     *  	filtertype ("daterange", "datefrom", "number", otherwise a recent period)
     *  	dobj1Success, dobj2Success, dobj1Sqldate, dobj2Sqldate
     *  	filtervalue, number
     *  	cdatefield
     * </pre>
     */
    public String constructDateInputQuery(Map filterSettings) {
        // A null map gives no condition. An unmatched filtervalue in any branch also leaves result
        // null, so callers must handle null.
        if (filterSettings == null)
            return null;

        String result = null;
        // A missing filtertype becomes the empty string, which matches none of the named types and
        // falls to the preset-period branch at the end.
        String filterType = (filterSettings.get("filtertype") == null ? "" : filterSettings.get("filtertype")
                .toString());
        if ("daterange".equals(filterType)) {

            // Every key read in this branch must be present, because toString is called on each
            // value directly.
            String dobj1Success = filterSettings.get("dobj1Success").toString();
            String dobj2Success = filterSettings.get("dobj2Success").toString();
            String cdatefield = filterSettings.get("cdatefield").toString();
            String dobj1Sqldate = filterSettings.get("dobj1Sqldate").toString();
            String dobj2Sqldate = filterSettings.get("dobj2Sqldate").toString();

            // The range is built only when both dates report the text "true". Otherwise result
            // stays null. Example: cdatefield f with dates x and y gives "f BETWEEN 'x' AND 'y'".
            if ("true".equals(dobj1Success) && "true".equals(dobj2Success))
                result = cdatefield + " BETWEEN '" + sqlLiteral(dobj1Sqldate) + "' AND '"
                        + sqlLiteral(dobj2Sqldate) + "'";
        } else if ("datefrom".equals(filterType)) {

            String dobj1Success = filterSettings.get("dobj1Success").toString();
            String cdatefield = filterSettings.get("cdatefield").toString();
            String dobj1Sqldate = filterSettings.get("dobj1Sqldate").toString();

            // The upper bound is the database clock through now(), so only the start date has to
            // be valid.
            if ("true".equals(dobj1Success))
                result = cdatefield + " BETWEEN '" + sqlLiteral(dobj1Sqldate) + "' AND now() ";
        } else if ("number".equals(filterType)) {

            String filtervalue = filterSettings.get("filtervalue").toString();
            // number is escaped here and later placed inside quotes as the interval count.
            // Example: filtervalue ndays, number 7 and cdatefield f give "f>=DATE_ADD(NOW(),
            // interval -'7' day)".
            String number = sqlLiteral(filterSettings.get("number").toString());
            String cdatefield = filterSettings.get("cdatefield").toString();

            // Any filtervalue other than the four unit names leaves result null.
            if ("ndays".equals(filtervalue))
                result = cdatefield + ">=DATE_ADD(NOW(), interval -'" + number + "' day)";
            else if ("nweeks".equals(filtervalue))
                result = cdatefield + ">=DATE_ADD(NOW(), interval -'" + number + "' week)";
            else if ("nmonths".equals(filtervalue))
                result = cdatefield + ">=DATE_ADD(NOW(), interval -'" + number + "' month)";
            else if ("nyears".equals(filtervalue))
                result = cdatefield + ">=DATE_ADD(NOW(), interval -'" + number + "' year)";

        } else {

            // In this branch filtervalue holds a preset name such as last1Day, which is passed on
            // to constructRecentQuery.
            Object filtervalueObj = filterSettings.get("filtervalue");
            String cdatefield = filterSettings.get("cdatefield").toString();

            // An empty filtervalue or an empty cdatefield yields null instead of a condition.
            if (filtervalueObj == null || "".equals(filtervalueObj.toString())
                    || cdatefield == null || "".equals(cdatefield.toString())) {
                result = null;
            } else {
                result = this.constructRecentQuery(cdatefield, filtervalueObj.toString());
            }

        }

        return result;
    }

    /**
     * Maps a preset name to a condition that compares field with NOW() moved back by a fixed
     * interval. Null or empty inputs and unknown names give null. Example: field f with value
     * last3Month gives "f>=DATE_ADD(NOW(), interval -3 month)".
     */
    public String constructRecentQuery(String field, String value) {
        String result = null;
        if (field == null || "".equals(field))
            return null;
        if (value == null || "".equals(value))
            return null;
        // Names are compared exactly and case-sensitively, and the first match ends the chain.
        if ("last1Hour".equals(value))
            result = field + ">=DATE_ADD(NOW(), interval -1 hour)";
        else if ("last2Hour".equals(value))
            result = field + ">=DATE_ADD(NOW(), interval -2 hour)";
        else if ("last5Hour".equals(value))
            result = field + ">=DATE_ADD(NOW(), interval -5 hour)";
        else if ("last10Hour".equals(value))
            result = field + ">=DATE_ADD(NOW(), interval -10 hour)";
        else if ("last1Day".equals(value))
            result = field + ">=DATE_ADD(NOW(), interval -1 day)";
        else if ("last2Day".equals(value))
            result = field + ">=DATE_ADD(NOW(), interval -2 day)";
        else if ("last3Day".equals(value))
            result = field + ">=DATE_ADD(NOW(), interval -3 day)";
        else if ("last1Week".equals(value))
            result = field + ">=DATE_ADD(NOW(), interval -1 week)";
        else if ("last10Week".equals(value))
            result = field + ">=DATE_ADD(NOW(), interval -10 week)";
        else if ("last1Month".equals(value))
            result = field + ">=DATE_ADD(NOW(), interval -1 month)";
        else if ("last2Month".equals(value))
            result = field + ">=DATE_ADD(NOW(), interval -2 month)";
        else if ("last3Month".equals(value))
            result = field + ">=DATE_ADD(NOW(), interval -3 month)";
        else if ("last6Month".equals(value))
            result = field + ">=DATE_ADD(NOW(), interval -6 month)";
        else if ("last12Month".equals(value))
            result = field + ">=DATE_ADD(NOW(), interval -12 month)";
        else if ("last18Month".equals(value))
            result = field + ">=DATE_ADD(NOW(), interval -18 month)";
        else if ("last24Month".equals(value))
            result = field + ">=DATE_ADD(NOW(), interval -24 month)";
        else if ("last3Year".equals(value))
            result = field + ">=DATE_ADD(NOW(), interval -3 year)";
        else if ("last4Year".equals(value))
            result = field + ">=DATE_ADD(NOW(), interval -4 year)";
        else if ("last5Year".equals(value))
            result = field + ">=DATE_ADD(NOW(), interval -5 year)";
        else if ("last10Year".equals(value))
            // always trigger_datetime only
            result = "trigger_datetime" + ">=DATE_ADD(NOW(), interval -10 year)";

        return result;
    }

    /**
     * Returns the date condition as it stands unless queryCheck is "true". The queryCheck key must
     * be present, since toString is called on it. The extra filters assume the caller's query
     * defines aliases a and b.
     */
    public String constructQueueHistoryQuery(Map filterSettings) {
        
        if (filterSettings==null) return null;
        
        String sql = null;

        // This may be null. Only the queryCheck branch replaces null with 1=1.
        sql = this.constructDateInputQuery(filterSettings);
        String statfilter = (filterSettings.get("statfilter") == null ? "" : filterSettings
                .get("statfilter").toString());
        String scd_typefilter = (filterSettings.get("scd_typefilter") == null ? "" : filterSettings
                .get("scd_typefilter").toString());

        // finally here we wil sart to append all the required sql
        if("true".equals(filterSettings.get("queryCheck").toString())){
            // without a date part the filters below follow a condition true for every row
            if (sql == null)
                sql = "1=1";

            // "{null}" matches rows with no status, and "#success" matches every row not marked
            // success, including null. Any other value is an exact match. Example: with no date
            // part, statfilter failed and scd_typefilter t1 give "1=1 AND a.status='failed' AND
            // b.taskuid='t1'".
            if (!"".equals(statfilter)) {
                if ("{null}".equals(statfilter))
                    sql += " AND a.status IS NULL";
                else if ("#success".equals(statfilter))
                    sql += " AND (a.status<>'success' OR a.status IS NULL )";
                else
                    sql += " AND a.status='" + sqlLiteral(statfilter) + "'";
            }

            sql += (("".equals(scd_typefilter)) ? "" : " AND b.taskuid='" + sqlLiteral(scd_typefilter) + "'");
            String fld1 = (filterSettings.get("fld1") == null ? "" : filterSettings.get("fld1").toString());
            String scd_filterfieldval = (filterSettings.get("scd_filterfieldval") == null ? ""
                    : filterSettings.get("scd_filterfieldval").toString());

            String cond = "";
            // fld1 chooses the column that the free-text scd_filterfieldval filters on. tag is
            // excluded here because it reads scd_filterddval further down.
            if (!"".equals(fld1) && !"tag".equals(fld1) && !"".equals(scd_filterfieldval)) {
                String value = !"".equals(scd_filterfieldval) ? scd_filterfieldval : "";
                // The value matches anywhere in b.name. A % or _ inside it still acts as a LIKE
                // wildcard, because sqlLiteral escapes only quotes and backslashes.
                if ("".equals(cond) && "name".equals(fld1))
                    cond = " b.name LIKE '%" + sqlLiteral(value) + "%' ";
                if ("".equals(cond) && "scheduler_id".equals(fld1))
                    cond = " a.scheduler_id='" + sqlLiteral(value) + "'";
                sql += (("".equals(cond)) ? "" : " AND " + cond + " ");
            }

            String scd_filterddval = (filterSettings.get("scd_filterddval") == null ? ""
                    : filterSettings.get("scd_filterddval").toString());

            // host and tag take their value from scd_filterddval instead. Because fld1 holds a
            // single value, at most one of the three field blocks adds a condition.
            if ("host".equals(fld1) && !"".equals(scd_filterddval)) {
                cond = " a.host='" + sqlLiteral(scd_filterddval) + "'";
                sql += (("".equals(cond)) ? "" : " AND " + cond + " ");
            }

            if ("tag".equals(fld1) && !"".equals(scd_filterddval)) {
                String value = (filterSettings.get("scd_filterddval") == null ? ""
                        : filterSettings.get("scd_filterddval").toString());
                // Keeps only rows whose scheduler_id is listed in scheduler_tags under the given
                // tag_id.
                cond = " a.scheduler_id IN(SELECT scheduler_id from scheduler_tags where tag_id='"
                        + sqlLiteral(value) + "') ";
                sql += (("".equals(cond)) ? "" : " AND " + cond + " ");
            }

        }
        return sql;
    }

    /**
     * Prepares a value for use between single quotes by doubling backslashes and single quotes.
     * Example: O'B\x becomes O''B\\x. A null value throws NullPointerException.
     */
    private static String sqlLiteral(String value) {
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
