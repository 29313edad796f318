/*
 * Ties the JDBC ParameterMetaData interface to the base class and passes the statement's
 * parameters and table columns straight through.
 */
package PrivoRa;

import java.sql.ParameterMetaData;
import java.util.List;

/**
 * The ParameterMetaData of a prepared statement; the base class answers every call.
 */
class QueryParameterMetaData extends ParameterMetaDataBase implements ParameterMetaData {
	QueryParameterMetaData(List<QueryParameter> parameters, ColumnList tableColumns) {
		super(parameters, tableColumns);
	}
}
