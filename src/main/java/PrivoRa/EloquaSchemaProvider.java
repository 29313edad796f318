package PrivoRa;

/**
 * Describes the columns of one table. Each column is one row: its values are set on the session
 * and then committed. Rows appear in commit order: fixed columns first, then the fields returned
 * by the service, then table-specific extras.
 */
public class EloquaSchemaProvider extends EloquaExportQuery implements Operation, ResultListener {
	/**
	 * Each entry is internal column name, column and select name, and type. The standard-field
	 * loop in executeOperation reads index 1 as column name and index 0 as internal name.
	 */
	private static final String[][] contactFields = new String[][] { { "AccountName", "AccountName", "string" },
			{ "BouncebackDate", "BouncebackDate", "string" }, { "IsBounceback", "IsBounceback", "boolean" },
			{ "IsSubscribed", "IsSubscribed", "boolean" }, { "SubscriptionDate", "SubscriptionDate", "datetime" },
			{ "UnsubscriptionDate", "UnsubscriptionDate", "datetime" }, { "CreatedAt", "CreatedAt", "datetime" },
			{ "CreatedBy", "CreatedBy", "string" }, { "AccessedAt", "AccessedAt", "datetime" },
			{ "CurrentStatus", "CurrentStatus", "string" }, { "Depth", "Depth", "string" },
			{ "UpdatedAt", "UpdatedAt", "datetime" }, { "UpdatedBy", "UpdatedBy", "string" } };

	/**
	 * Index 1 is matched case-insensitively against a field's internal name in addResultRow, and
	 * index 0 replaces it. For example, C_EmailAddress becomes the internal column EmailAddress.
	 */
	private static final String[][] contactFieldMap = new String[][] { { "PostalCode", "C_Zip_Postal", "string" },
			{ "Province", "C_State_Prov", "string" }, { "EmailAddress", "C_EmailAddress", "string" },
			{ "FirstName", "C_FirstName", "string" }, { "LastName", "C_LastName", "string" },
			{ "AccountName", "C_Company", "string" }, { "Address1", "C_Address1", "string" },
			{ "Address2", "C_Address2", "string" }, { "Address3", "C_Address3", "string" },
			{ "City", "C_City", "string" }, { "Country", "C_Country", "string" },
			{ "MobilePhone", "C_MobilePhone", "string" }, { "BusinessPhone", "C_BusPhone", "string" },
			{ "Fax", "C_Fax", "string" }, { "Title", "C_Title", "string" },
			{ "SalesPerson", "C_SalesPerson", "string" } };

	// Define the standard fields that are present on an account table
	private static final String[][] accountFields = new String[][] { { "FolderId", "FolderId", "long" },
			{ "CreatedAt", "CreatedAt", "datetime" }, { "CreatedBy", "CreatedBy", "string" },
			{ "AccessedAt", "AccessedAt", "datetime" }, { "CurrentStatus", "CurrentStatus", "string" },
			{ "Depth", "Depth", "string" }, { "UpdatedAt", "UpdatedAt", "datetime" },
			{ "UpdatedBy", "UpdatedBy", "string" }, { "Permissions", "Permissions", "string" } };

	/*
	 * These fields are also present on an account, but are known under other
	 * names. Each entry is column name, field id and type.
	 */
	private static final String[][] accountFieldMap = new String[][] { { "Name", "M_CompanyName", "string" },
			{ "PostalCode", "M_Zip_Postal", "string" }, { "Province", "M_State_Prov", "string" },
			{ "Address1", "M_Address1", "string" }, { "Address2", "M_Address2", "string" },
			{ "Address3", "M_Address3", "string" }, { "City", "M_City", "string" },
			{ "Country", "M_Country", "string" }, { "BusinessPhone", "M_BusPhone", "string" } };

	// Define the standard fields that are present on a campaign table
	private static final String[][] campaignFields = new String[][] { { "Name", "Name", "string" },
			{ "ActualCost", "ActualCost", "double" }, { "BudgetedCost", "BudgetedCost", "double" },
			{ "CrmId", "CrmId", "string" }, { "EndAt", "EndAt", "datetime" }, { "EndValues", "EndValues", "string" },
			{ "IsMemberAllowedReEntry", "IsMemberAllowedReEntry", "boolean" },
			{ "IsReadOnly", "IsReadOnly", "boolean" }, { "StartAt", "StartAt", "datetime" },
			{ "CreatedAt", "CreatedAt", "datetime" }, { "CreatedBy", "CreatedBy", "string" },
			{ "AccessedAt", "AccessedAt", "datetime" }, { "CurrentStatus", "CurrentStatus", "string" },
			{ "Depth", "Depth", "string" }, { "UpdatedAt", "UpdatedAt", "datetime" },
			{ "UpdatedBy", "UpdatedBy", "string" }, { "Permissions", "Permissions", "string" },
			{ "ScheduledFor", "ScheduledFor", "datetime" }, { "SourceTemplatedId", "SourceTemplatedId", "string" },
			{ "FolderId", "FolderId", "long" }, { "IsEmailMarketingCampaign", "IsEmailMarketingCampaign", "boolean" },
			{ "IsIncludedInROI", "IsIncludedInROI", "boolean" }, { "IsSyncedWithCRM", "IsSyncedWithCRM", "boolean" },
			{ "RunAsUserId", "RunAsUserId", "string" }, { "Type", "Type", "string" },
			{ "FirstActivation", "FirstActivation", "string" }, { "Description", "Description", "string" },
			{ "CampaignCategory", "CampaignCategory", "string" } };

	/*
	 * These fields are also present on a campaign, but are known under other
	 * names. Each entry is column name, field id and type.
	 */
	private static final String[][] campaignFieldMap = new String[][] { { "CampaignType", "Campaign Type", "string" },
			{ "Product", "Product", "string" }, { "Region", "Region", "string" } };

	// the standard fields and the aliased fields of the current table
	private String[][] fieldMap;
	/**
	 * executeOperation sets this in REST mode only and addResultRow reads it, so executeOperation must
	 * run before any column arrives.
	 */
	private String[][] fieldAliases;

	/**
	 * These three fields are set by executeOperation and read later by the addResultRow callbacks.
	 */
	private boolean bulkMode = false;
	private boolean useSimpleNames = false;
	private String tableName;

	@Override
	public String getDescription() {
		return "";
	}

	@Override
	public void executeOperation(ExportSession session) throws ServiceException {
		// prepare the export before processing.
		beginExport(session);

		// A missing tableName makes the prefix checks below throw.
		this.tableName = this.elementParams.get("tableName");
		this.bulkMode = this.resolveBulkApiFlag(this.elementParams, this.tableName);
		this.useSimpleNames = StringUtils.parseBoolean(this.elementParams.get("_usesimplenames"), false);

		// check whether the table is a custom object, form or event and get its ID if so.
		String elementName;
		// Prefixes are compared case-insensitively, so "form_x" counts as a form.
		boolean isCustomObject = this.tableName.toLowerCase().startsWith(super.customObjectPrefix.toLowerCase());
		boolean isForm = this.tableName.toLowerCase().startsWith("Form_".toLowerCase());
		boolean isEvent = this.tableName.toLowerCase().startsWith("Event_".toLowerCase());
		if (isCustomObject || isForm || isEvent) {
			// Stored as tableId in the request parameters before the request is built.
			this.elementParams.set("tableId", this.lookupTableId(this.tableName));
		}

		// In bulk mode fieldMap and fieldAliases are left as they are, and forms and unlisted
		// tables are rejected.
		if (this.bulkMode) {
			// When using Bulk API, get the system fields for contacts and accounts
			if (this.tableName.equalsIgnoreCase("Contact")) {
				elementName = "Contact";
			} else if (this.tableName.equalsIgnoreCase("Account")) {
				elementName = "Account";
			} else if (this.tableName.equalsIgnoreCase(EloquaConstants.ENTITY_NAME)) {
				elementName = EloquaConstants.ENTITY_NAME;
			} else if (isCustomObject || isEvent) {
				elementName = this.tableName;
			} else if (isForm) {
				throw ServiceErrors.create("BulkListColumns",
						"The form table is not available in Bulk Mode. Set the Use Bulk Mode property to Auto or False.");
			} else {
				throw ServiceErrors.create("BulkListColumns",
						"The {0} table is not available in Bulk Mode. Set the UseBulkMode property to Auto or False.",
						this.tableName);
			}

		} else {
			// When using REST API, get the system fields for contacts, accounts, and campaigns
			if (this.tableName.equalsIgnoreCase("Contact") || this.tableName.equalsIgnoreCase("ContactSegmentData")) {
				// ContactSegmentData shares the contact field set.
				elementName = "ContactField";
				fieldMap = contactFields;
				fieldAliases = contactFieldMap;
			} else if (this.tableName.equalsIgnoreCase("Account")) {
				elementName = "AccountField";
				fieldMap = accountFields;
				fieldAliases = accountFieldMap;
			} else if (this.tableName.equalsIgnoreCase("Campaign")) {
				elementName = "CampaignField";
				fieldMap = campaignFields;
				fieldAliases = campaignFieldMap;
			} else if (isCustomObject || isForm || isEvent) {
				elementName = this.tableName;
				// A null map skips the standard-field loop. An empty alias list still sends each
				// column through the naming and type-mapping branch of addResultRow, with no
				// alias ever matching.
				fieldMap = null;
				fieldAliases = new String[][] {};
			} else {
				throw ServiceErrors.create("ListColumns", "The schema for the table {0} could not be loaded.", this.tableName);
			}
		}
		
		if (StringUtils.isEmpty(elementName)) {
			throw ServiceErrors.create("ListColumns", "You must specify an element name.");
		}

		// request complete element details.
		this.elementParams.set("depth", "complete");
		this.elementParams.set("PageSize", null);

		// The bulk lead score columns and the REST synthetic ID key are committed before any
		// service field, so they come first.
		if (this.bulkMode) {
			if (this.tableName.equalsIgnoreCase("Contact")) {
				addLeadScoreColumns(this.tableName);
			}
		} else {
			// add an ID column.
			this.session.setColumnValue("columnname", "ID");
			this.session.setColumnValue("internalcolumnname", "id");
			this.session.setColumnValue("isKey", "true");
			this.session.setColumnValue("IsReadOnly", "true");
			this.session.setColumnValue("IsNullable", "true");
			this.session.setColumnValue("DataTypeName", "long");
			this.session.setColumnValue("TableName", this.tableName);
			this.session.setColumnValue("BaseCatalogName", "Contoso");
			this.session.setColumnValue("BaseSchemaName", "OracleEloqua");
			this.session.commit();

			// If we're dealing with a custom object table, then also add the system
			// columns that are present on all custom object tables.
			if (isCustomObject) {
				addSystemColumns(this.tableName);
			}
		}

		// add standard fields
		if (!this.bulkMode && fieldMap != null) {
			for (int i = 0; i < fieldMap.length; i++) {
				this.session.setColumnValue("columnname", fieldMap[i][1]);
				this.session.setColumnValue("internalcolumnname", fieldMap[i][0]);
				this.session.setColumnValue("IsReadOnly", "false");
				this.session.setColumnValue("IsNullable", "true");
				this.session.setColumnValue("DataTypeName", fieldMap[i][2]);
				this.session.setColumnValue("selectcolumnname", fieldMap[i][1]);
				this.session.setColumnValue("TableName", this.tableName);
				this.session.setColumnValue("BaseCatalogName", "Contoso");
				this.session.setColumnValue("BaseSchemaName", "OracleEloqua");
				this.session.commit();
			}
		}

		String url;

		if (this.bulkMode) {
			// Bulk mode uses the unrewritten element name, so custom objects and events keep their
			// own table name in the URL.
			url = this.elementParams.get("bulkUrl")+this.bulkEndpointFor(elementName)+"fields";
		} else {
			// Only custom object, form and event tables reach here with the table name, so they
			// are mapped to a generic element. Forms request the Form element itself.
			if (elementName.toLowerCase().startsWith(super.customObjectPrefix.toLowerCase())) {
				elementName = "CustomObjectField";
			} else if (elementName.toLowerCase().startsWith("Form_".toLowerCase())) {
				elementName = "Form";
			} else if (elementName.toLowerCase().startsWith("Event_".toLowerCase())) {
				elementName = "EventField";
			}

			url = this.buildEndpointUrl(elementName, "get");
		}

		this.elementParams.set("url", url);
		this.elementParams.set("requesttype", "get");
		// The same '#' key is set once per path, covering the elements, fields and items arrays
		// that the different endpoints return.
		this.elementParams.set("repeatelementxpath#", "/json/elements");
		this.elementParams.set("repeatelementxpath#", "/json/fields");
		this.elementParams.set("repeatelementxpath#", "/json/items");
		// This object is passed as the listener, so each returned field is described after the
		// fixed columns committed above.
		session.executeRequestWithOptions(new JsonResultReader(), this.elementParams, this);
		
		// External ID pseudo-columns come last, after all fetched fields.
		if (this.bulkMode) {
			this.addExternalIdColumns(this.tableName);
		}
		
		// Forms reach here only in REST mode, because bulk mode rejects them earlier.
		if (this.tableName.toLowerCase().startsWith("Form_".toLowerCase())) {
			this.addSubmittedAtColumn(this.tableName);
		}
	}

	/**
	 * Add the SubmittedAt column of a form table.
	 * 
	 * @param tableName
	 * @throws ServiceException
	 */
	private void addSubmittedAtColumn(String tableName) throws ServiceException {
		// A read-only, non-nullable timestamp column.
		session.setColumnValue("columnname", "SubmittedAt");
		session.setColumnValue("internalcolumnname", "SubmittedAt");
		session.setColumnValue("isKey", "false");
		session.setColumnValue("IsReadOnly", "true");
		session.setColumnValue("IsNullable", "false");
		session.setColumnValue("DataTypeName", "timestamp");
		session.setColumnValue("TableName", tableName);
		session.setColumnValue("BaseCatalogName", "Contoso");
		session.setColumnValue("BaseSchemaName", "OracleEloqua");
		session.commit();
	}

	/**
	 * Add the lead score columns of a contact, which are only available when a
	 * lead scoring name is used as a filter.
	 * 
	 * @param tableName
	 * @throws ServiceException
	 */
	private void addLeadScoreColumns(String tableName) throws ServiceException {
		// Add the columns
		session.setColumnValue("columnname", "Rating");
		session.setColumnValue("isKey", "false");
		session.setColumnValue("IsReadOnly", "true");
		session.setColumnValue("IsNullable", "true");
		session.setColumnValue("DataTypeName", "String");
		session.setColumnValue("statement", "");
		session.setColumnValue("internalcolumnname", "Rating");
		session.setColumnValue("Description", "The column is only available when using LeadScoringName in where clause with bulk api.");
		session.setColumnValue("TableName", tableName);
		session.setColumnValue("BaseCatalogName", "Contoso");
		session.setColumnValue("BaseSchemaName", "OracleEloqua");
		session.commit();

		session.setColumnValue("columnname", "ProfileScore");
		session.setColumnValue("isKey", "false");
		session.setColumnValue("IsReadOnly", "true");
		session.setColumnValue("IsNullable", "true");
		session.setColumnValue("DataTypeName", "double");
		session.setColumnValue("statement", "");
		session.setColumnValue("internalcolumnname", "ProfileScore");
		session.setColumnValue("Description", "The column is only available when using LeadScoringName in where clause with bulk api.");
		session.setColumnValue("TableName", tableName);
		session.setColumnValue("BaseCatalogName", "Contoso");
		session.setColumnValue("BaseSchemaName", "OracleEloqua");
		session.commit();

		session.setColumnValue("columnname", "EngagementScore");
		session.setColumnValue("isKey", "false");
		session.setColumnValue("IsReadOnly", "true");
		session.setColumnValue("IsNullable", "true");
		session.setColumnValue("DataTypeName", "double");
		session.setColumnValue("statement", "");
		session.setColumnValue("internalcolumnname", "EngagementScore");
		session.setColumnValue("Description", "The column is only available when using LeadScoringName in where clause with bulk api.");
		session.setColumnValue("TableName", tableName);
		session.setColumnValue("BaseCatalogName", "Contoso");
		session.setColumnValue("BaseSchemaName", "OracleEloqua");
		session.commit();
	}

	/**
	 * Adds the system columns that are present on all custom object tables.
	 * 
	 * @param tableName The name of the custom object table to add the columns to.
	 * @throws ServiceException
	 */
	private void addSystemColumns(String tableName) throws ServiceException {
		session.setColumnValue("columnname", "ContactID");
		session.setColumnValue("internalcolumnname", "ContactID");
		session.setColumnValue("isKey", "false");
		session.setColumnValue("IsReadOnly", "true");
		session.setColumnValue("IsNullable", "false");
		session.setColumnValue("DataTypeName", "long");
		session.setColumnValue("TableName", tableName);
		session.setColumnValue("BaseCatalogName", "Contoso");
		session.setColumnValue("BaseSchemaName", "OracleEloqua");
		session.commit();

		session.setColumnValue("columnname", "CreatedAt");
		session.setColumnValue("internalcolumnname", "CreatedAt");
		session.setColumnValue("isKey", "false");
		session.setColumnValue("IsReadOnly", "true");
		session.setColumnValue("IsNullable", "false");
		session.setColumnValue("DataTypeName", "timestamp");
		session.setColumnValue("TableName", tableName);
		session.setColumnValue("BaseCatalogName", "Contoso");
		session.setColumnValue("BaseSchemaName", "OracleEloqua");
		session.commit();

		session.setColumnValue("columnname", "UpdatedAt");
		session.setColumnValue("internalcolumnname", "UpdatedAt");
		session.setColumnValue("isKey", "false");
		session.setColumnValue("IsReadOnly", "true");
		session.setColumnValue("IsNullable", "false");
		session.setColumnValue("DataTypeName", "timestamp");
		session.setColumnValue("TableName", tableName);
		session.setColumnValue("BaseCatalogName", "Contoso");
		session.setColumnValue("BaseSchemaName", "OracleEloqua");
		session.commit();

		session.setColumnValue("columnname", "UniqueCode");
		session.setColumnValue("internalcolumnname", "UniqueCode");
		session.setColumnValue("isKey", "false");
		session.setColumnValue("IsReadOnly", "true");
		session.setColumnValue("IsNullable", "false");
		session.setColumnValue("DataTypeName", "varchar");
		session.setColumnValue("TableName", tableName);
		session.setColumnValue("BaseCatalogName", "Contoso");
		session.setColumnValue("BaseSchemaName", "OracleEloqua");
		session.commit();

		session.setColumnValue("columnname", "IsMapped");
		session.setColumnValue("internalcolumnname", "IsMapped");
		session.setColumnValue("isKey", "false");
		session.setColumnValue("IsReadOnly", "true");
		session.setColumnValue("IsNullable", "false");
		session.setColumnValue("DataTypeName", "bool");
		session.setColumnValue("TableName", tableName);
		session.setColumnValue("BaseCatalogName", "Contoso");
		session.setColumnValue("BaseSchemaName", "OracleEloqua");
		session.commit();
	}

	/**
	 * Adds the external ID column for the provided table.
	 * 
	 * @param tableName The name of the table to add the column to.
	 * @throws ServiceException
	 */
	private void addExternalIdColumns(String tableName) throws ServiceException {
		// These are input-only pseudo-columns used for inserts. A value in ExternalIDColumn turns
		// an INSERT into an upsert.
		session.setColumnValue("columnname", "ExternalIDColumn");
		session.setColumnValue("internalcolumnname", "ExternalIDColumn");
		session.setColumnValue("isKey", "false");
		session.setColumnValue("IsReadOnly", "false");
		session.setColumnValue("IsNullable", "false");
		session.setColumnValue("DataTypeName", "string");
		session.setColumnValue("IsPseudoColumn", "true");
		session.setColumnValue("Description", "Specifies the external Id column to use if performing an insert. If this value is specified, upsert will be used when the INSERT command is called.");
		session.setColumnValue("TableName", tableName);
		session.setColumnValue("BaseCatalogName", "Contoso");
		session.setColumnValue("BaseSchemaName", "OracleEloqua");
		session.setProperty("ExternalIdColumn", "ExternalIdColumn");
		session.commit();
		
		// Add the service instance id column for this table
		if (StringUtils.areEqual(tableName, EloquaConstants.ENTITY_NAME)) {
			session.setColumnValue("columnname", EloquaConstants.instanceIdColumn);
			session.setColumnValue("internalcolumnname", EloquaConstants.instanceIdColumn);
			session.setColumnValue("isKey", "false");
			session.setColumnValue("IsReadOnly", "false");
			session.setColumnValue("IsNullable", "false");
			session.setColumnValue("DataTypeName", "string");
			session.setColumnValue("IsPseudoColumn", "true");
			session.setColumnValue("Description", "Specifies the service instance id to use if performing an insert.");
			session.setColumnValue("TableName", tableName);
			session.setColumnValue("BaseCatalogName", "Contoso");
			session.setColumnValue("BaseSchemaName", "OracleEloqua");
			session.setProperty(EloquaConstants.instanceIdColumn, EloquaConstants.instanceIdColumn);
			session.commit();
		}
	}
	
	/**
	 * Called once per field returned by the request in executeOperation. A field that returns early
	 * is never committed and gets no column.
	 */
	@Override
	public void addResultRow(RequestParams ep) throws ServiceException {
		if (this.bulkMode) {
			String statement = ep.get("statement");
			boolean useStatementName = statement.contains("CustomObject");
			String originalName = ep.get("name");
			String internalName = ep.get("internalName");

			String name = originalName;
			// A bulk field needs both a name and an internal name, or it is skipped.
			if (StringUtils.isEmpty(name) || StringUtils.isEmpty(internalName)) {
				// if either is empty, then do not process it
				return;
			}
			// pick the column name according to the configured naming mode
			if (StringUtils.areEqual("statement", displayColumnName) && !StringUtils.isEmpty(statement)) {
				name = statement;
			} else if (StringUtils.areEqual("internal", displayColumnName) && !StringUtils.isEmpty(internalName)) {
				name = internalName;
			}
			
			// Simplification runs after the naming mode is applied, so statement and internal
			// names are simplified too.
			if (this.useSimpleNames) {
				name = StringUtils.normalizeName(name);
			}

			String columnName = name;

			// The table name is read from the session's current column values. On the instance
			// table, the id column is renamed to the instance key column and flagged as key.
			String tableName = session.getColumnValue("tablename");
			if (StringUtils.areEqual(columnName, "id") && tableName.equalsIgnoreCase(EloquaConstants.ENTITY_NAME)) {
				columnName = EloquaConstants.instanceKeyColumn;
				ep.set(EloquaConstants.keyFlag, "true");
			}

			ep.set("columnname", columnName);
			ep.set("internalcolumnname", internalName);

			boolean hasReadOnlyConstraint = StringUtils.parseBoolean(ep.get("hasReadOnlyConstraint"), false);
			boolean hasNotNullConstraint = StringUtils.parseBoolean(ep.get("hasNotNullConstraint"), false);
			boolean hasUniquenessConstraint = StringUtils.parseBoolean(ep.get("hasUniquenessConstraint"), false);

			// The Email Address exception compares against the final column name, so it only
			// applies when the naming mode and simple names leave that name unchanged.
			if (hasUniquenessConstraint) {
				ep.set("isKey", "true");
				
				// The Email Address column of a contact is not reported as a key.
				if (StringUtils.areEqual("Contact", tableName) && StringUtils.areEqual("Email Address", columnName)) {
					ep.set("isKey", "false");
				}
			} else {
				ep.set("isKey", "false");
			}

			if (hasReadOnlyConstraint) {
				ep.set("IsReadOnly", "true");
			} else {
				ep.set("IsReadOnly", "false");
			}

			if (hasNotNullConstraint) {
				ep.set("isNullable", "false");
			} else {
				ep.set("isNullable", "true");
			}

			// dataType must be present here. Date types are checked first, so a date-typed Id
			// stays datetime.
			String type = ep.get("dataType");
			if (type.startsWith("date")) {
				ep.set("dataType", "datetime");
				ep.set("DataTypeName", "datetime");
			// the Id of contacts and accounts is reported as long
			} else if (StringUtils.areEqual("Id", columnName) && (StringUtils.areEqual("Contact", tableName) || StringUtils.areEqual("Account", tableName))) {
				ep.set("DataTypeName", "long");
			} else {
				type = toDataType(type);
				ep.set("DataTypeName", type);
			}

			// The table name comes from this.tableName, not from the session value read above.
			ep.set("TableName", this.tableName);
			ep.set("BaseCatalogName", "Contoso");
			ep.set("BaseSchemaName", "OracleEloqua");

			session.commit();
		} else {
			String originalName = ep.get("name");
			if (StringUtils.isEmpty(originalName)) {
				// if the name is empty, then do not process it
				return;
			}
			
			// describe the column when the table has an alias list
			if (this.fieldAliases != null) {
				String internalName = ep.get("internalname");
				String name = originalName;
				// If there is no internal name, the display name is used as both the internal name
				// and the select name.
				if (StringUtils.isEmpty(internalName)) {
					internalName = name;
				}
				ep.set("selectcolumnname", internalName);
				ep.set("internalcolumnname", ep.get("id"));

				boolean isSystemField = false;
				// check if it's a system field or not
				for (int i = 0; i < this.fieldAliases.length; i++) {
					if (internalName.equalsIgnoreCase(this.fieldAliases[i][1])) {
						isSystemField = true;
						internalName = this.fieldAliases[i][0];
						ep.set("selectcolumnname", this.fieldAliases[i][1]);
						ep.set("internalcolumnname", this.fieldAliases[i][0]);
						ep.set("DataTypeName", this.fieldAliases[i][2]);
					}
				}

				// if it's not a system field, then map its data type.
				if (!isSystemField) {
					String type = ep.get("dataType");
					// A missing type is passed to toDataType unchanged.
					if (!StringUtils.isEmpty(type) && type.startsWith("date")) {
						ep.set("dataType", "datetime");
						ep.set("DataTypeName", "datetime");
					} else {
						type = toDataType(type);
						ep.set("DataTypeName", type);
					}
				}

				// Display names are on unless the setting turns them off. When off, an aliased
				// field is named by its alias. For example, C_City is shown as City.
				boolean useDisplayName = StringUtils.parseBoolean(connection.getProperty("usedisplaynames"), true);
				String columnName = originalName;

				// use the display name unless display names are turned off.
				if (!useDisplayName) {
					columnName = internalName;
				}

				if (useSimpleNames) {
					columnName = StringUtils.normalizeName(columnName);
				}
				
				ep.set("columnname", columnName);
				ep.set("isCustomColumn", "true");
				// REST fields are always reported as nullable custom columns, and isKey is never
				// set here.
				ep.set("isNullable", "true");
			}
			
			ep.set("TableName", this.tableName);
			ep.set("BaseCatalogName", "Contoso");
			ep.set("BaseSchemaName", "OracleEloqua");

			session.commit();
		}
	}
}
