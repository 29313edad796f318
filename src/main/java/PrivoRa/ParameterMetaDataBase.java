/*
 * Answers JDBC parameter-metadata questions for a list of query parameters by looking up each
 * parameter's name among the table columns. Every per-parameter getter goes through
 * getParameterField, which first checks that the index lies in 1..getParameterCount and then
 * returns the matching Column or null. When the column is null, the getters fall back to type 12
 * (java.sql.Types.VARCHAR), precision and scale 0, and unknown nullability.
 */
package PrivoRa;

import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.util.List;

public abstract  class ParameterMetaDataBase  {

	
			private ColumnList tableColumns;
			private List<QueryParameter> parameters;
			private boolean closed = false;
			
			public ParameterMetaDataBase(List<QueryParameter> parameters, ColumnList tableColumns) {
				this.parameters = parameters;
				this.tableColumns = tableColumns;
			}
			public int getParameterCount() throws SQLException {
				// A null parameter list counts as zero parameters, so every index then fails
				// checkIndex.
				if (this.parameters != null) {
					return this.parameters.size();
				}

				return 0;
			}

			public String getParameterClassName(int param) throws SQLException {
				Column column = this.getParameterField(param);
				if (column != null) {
					return TypeMapper.getJavaClassName(column.getDataType());
				}

				return TypeMapper.getJavaClassName(12);
			}

			/**
			 * Every parameter is reported as an input parameter.
			 */
			public int getParameterMode(int param) throws SQLException  {
				return ParameterMetaData.parameterModeIn;
			}

			public int getParameterType(int param) throws SQLException  {
				Column column = this.getParameterField(param);
				if (column != null) {
					return column.getDataType();
				}

				return 12;
			}

			public String getParameterTypeName(int param) throws SQLException  {
				int columnType = 12;

				Column column = this.getParameterField(param);
				if (column != null) {
					columnType = column.getDataType();
				}

				try {
					return SqlTypeNames.getName(columnType);
				} catch (Exception ex) {
					throw ServiceErrors.wrap(ex);
				}
			}

			public int getPrecision(int param) throws SQLException  {
				Column column = this.getParameterField(param);
				if (column != null) {
					return column.getPrecision();
				}

				return 0;
			}

			public int getScale(int param) throws SQLException  {
				Column column = this.getParameterField(param);
				if (column != null) {
					return column.getScale();
				}

				return 0;
			}

			public int isNullable(int param) throws SQLException  {
				Column column = this.getParameterField(param);
				if (column != null) {
					if (column.isNullable()) {
						return ParameterMetaData.parameterNullable;
					} else {
						return ParameterMetaData.parameterNoNulls;
					}
				}

				return ParameterMetaData.parameterNullableUnknown;
			}

			/**
			 * The answer is false for every parameter, whatever its column type.
			 */
			public boolean isSigned(int param) throws SQLException  {
				return false;
			}

			public boolean isWrapperFor(Class<?> iface) throws SQLException  {
				return false;
			}

			public <T> T unwrap(Class<T> iface) throws SQLException  {
				return null;
			}

			void checkIndex(int param) throws SQLException {
				int parameterCount = this.getParameterCount();
				// With two parameters, indexes 1 and 2 pass, while 0 and 3 throw.
				if ((param < 1) || (param > parameterCount)) {
					throw ServiceErrors.create(ServiceErrors.format("Index [{0}] in the parameter metadata is out of range.", new Object[] { Integer.valueOf(param) }));
				}
			}

			private Column getParameterField(int param) throws SQLException {
				this.checkIndex(param);

				// The index is checked before these null checks, so an out-of-range index throws
				// even when no columns are known.
				if ((this.parameters == null) || (this.tableColumns == null)) {
					return null;
				}

				// JDBC indexes are 1-based, so parameter 1 is element 0 of the list.
				String name = this.parameters.get(param - 1).getName();

				// Checking hasColumn first makes an unknown name yield null and the default
				// answers instead of an error.
				if (this.tableColumns.hasColumn(name)) {
					try {
						return this.tableColumns.getColumn(name);
					} catch (Exception ex) {
						throw ServiceErrors.wrap(ex);
					}
				}

				return null;
			}
}
