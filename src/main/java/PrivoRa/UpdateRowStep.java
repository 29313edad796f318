package PrivoRa;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This is the execution step for updating Eloqua Rows.
 *
 */
public class UpdateRowStep extends EloquaExportQuery implements Operation, ResultListener {
    /**
     * This variable is used to store the response for each request.
     */
    private Vector<RequestParams> pendingResponses = new Vector();

    /**
     * This method will return an empty string.
     *
     * @return the empty string.
     */
    @Override
    public String getDescription() {
        return "";
    }

    /**
     * this method will execute the update query for eloqua step.
     *
     * @param exportSession It is a session object that is used to process a method on Eloqua Rows.
     * @throws ServiceException This exception is thrown if a required argument is missing or the update fails.
     */
    @Override
    public void executeOperation(ExportSession exportSession) throws ServiceException {
        // Begin the export
        this.beginExport(exportSession);
        // ensure an id is supplied before allowing
        // the update to execute
        String id = findColumnValue(this.query, "id");
        // When the query criteria carry no id, the id from elementParams is used instead. The
        // query value wins if both are present.
        if (StringUtils.isEmpty(id)) {
            id = this.elementParams.get("id");
        }
        if (StringUtils.isEmpty(id)) {
            // Neither source supplied an id, so the update stops before any request is built.
            throw ServiceErrors.create("UpdateRow", "To update, you must specify a positive number for the row count.");
        }
        // if no element name was specified, throw an exception
        String elementName = exportSession.getColumnValue("elementName");
        if (StringUtils.isEmpty(elementName)) {
            throw ServiceErrors.create("UpdateRow", "You must specify an element name.");
        }
        try {
            // construct the full url from the element name and request type
            String strURL = this.buildEndpointUrl(elementName, "put");
            // initialize the element data
            Hashtable elementData = null;
            // Prefix checks ignore case. They run in this order, so a name matching the custom
            // object prefix never reaches the Event_ or definition branches.
            String restEntity = elementName;
            // reset entity names for update calls
            if (elementName.toLowerCase().startsWith(this.customObjectPrefix.toLowerCase())) restEntity = "CustomObjectData";
            else if (elementName.toLowerCase().startsWith("Event_".toLowerCase())) restEntity = "EventRegistrationData";
            else if (elementName.toLowerCase().startsWith("optionlistelement")) restEntity = "OptionListElement";
            else { // update a named Element definition
                // fetchObjectFields will throw an exception if it is unable to get the object's details
                boolean proceed = true;
                // an Event whose "name" property is supplied needs no definition lookup
                if (StringUtils.areEqual("Event", restEntity)) {
                    // The last "name" property wins, and property names are matched ignoring case.
                    // A non-empty value skips the definition lookup and leaves elementData null.
                    String eventName = "";
                    for (int i = 0; i < this.elementParams.count("propertyname"); i++) {
                        if (StringUtils.areEqual(this.elementParams.getAt("propertyname", i), "name")) eventName = this.elementParams.getAt("propertyvalue", i);
                    }
                    if (!StringUtils.isEmpty(eventName)) proceed = false;
                }

                if (proceed) {
                    // get the definition of the element if it exists
                    this.elementParams.set("url", strURL);
                    elementData = this.fetchObjectFields(elementName);
                    // externalassettypeid is taken out of the fetched fields so it is not sent
                    // back in the update body.
                    if (StringUtils.areEqual(elementName, "externalasset")) elementData.remove("externalassettypeid");
                }
            }
            String jsonData = "";
            if (StringUtils.areEqual("Event", restEntity)) {
                if (elementData != null) {
                    // This pair is only added when a definition was fetched. The id pair below is
                    // always added after it.
                    String strValue = elementData.get("name").toString();
                    this.elementParams.set("propertyname#", "name");
                    this.elementParams.set("propertyvalue#", strValue);
                }
                // we can use the properties JSON format here
                this.elementParams.set("propertyname#", "id");
                this.elementParams.set("propertyvalue#", id);
                jsonData = this.buildJsonProperties();
            } else if (StringUtils.areEqual("OptionListElement", restEntity)) jsonData = this.elementParams.get("uploadData");
            else jsonData = this.buildJsonBody(restEntity, elementData);
            // set the request url, type and body
            this.elementParams.set("url", strURL);
            this.elementParams.set("requesttype", "put");
            this.elementParams.set("postdata", jsonData);
            // This step is passed as the listener. finishRows expects at least one response to
            // have been collected through addResultRow by the time executeRequestWithOptions returns.
            exportSession.executeRequestWithOptions(new RestRequestStep(), this.elementParams, this);
            // indicate success
            this.finishRows();
        } catch (Exception ex) {
            // Every failure in the try block is rewrapped with this message, including
            // ServiceExceptions raised inside it.
            throw ServiceErrors.create("UpdateRow", "The entry could not be updated: {0}", ExceptionUtils.getMessage(ex));
        }
    }

    /**
     * This method may be used to retrieve the field definition of an Element.
     *
     * @param eloquaElementName The name of an Element stored in Eloqua.
     * @return A Hashtable of the fields of the Element.
     * @throws ServiceException This exception is thrown when it fails to get a definition of the Element.
     */
    private Hashtable fetchObjectFields(String eloquaElementName) throws ServiceException {
        // initialize field values
        Hashtable<String, Object> oFields = new Hashtable();
        // initialize a request for retrieving the object definition
        RequestParams context = this.session.getHeaderRow();
        // The header row context receives the current element parameters, including the url set by
        // execute.
        StringUtils.mergeParams(this.elementParams, context, false);
        context.set("requesttype", "get");
        context.set("isUpdateElement", "true");
        // retrieve the entry content
        RequestParams[] result = this.session.fetchRows(new RestRequestStep(), context);
        // if nothing was retrieved, throw an error
        String jsonResponse = result[0].get("response");
        if (jsonResponse.length() == 0) {
            throw ServiceErrors.create("UpdateRow", "Failed to retrieve object '{0}'.", eloquaElementName);
        }
        // parse the JSON response for the supplied record
        JsonParser json_parser = new JsonParser();
        Vector json_nodes = json_parser.parse("/json", "json", jsonResponse, true);
        // Exclusions are compared with the normalized name before it is lowercased, and after any
        // parent prefix is added. So a nested "id" stored as parent_id is kept.
        ArrayList exclude = new ArrayList();
        exclude.add("id");
        exclude.add("type");
        exclude.add("permissions");
        exclude.add("fieldValues");
        this.flattenFields(json_nodes, oFields, exclude, "");
        // return the Element definition
        return oFields;
    }

    /**
     * This method iterates through a set of fields and builds a flattened representation of a JSON node and stores it into a hash table passed in.
     *
     * @param json_nodes Vector whose first JsonNode is flattened.
     * @param oFields Hashtable that receives the flattened fields.
     * @param exclude ArrayList of field names to skip.
     * @param flattenedName The flattened name of the parent node.
     */
    private void flattenFields(Vector<JsonNode> json_nodes, Hashtable oFields, ArrayList<String> exclude, String flattenedName) {
        // initialize objects needed to set field values
        Vector childNodes = json_nodes.get(0).children;
        // Only the first node of json_nodes is walked. A child with children recurses using its
        // own name as the prefix, not the full path, so c under b under a is stored as b_c.
        for (int c = 0; c < childNodes.size(); c++) {
            if (((JsonNode) childNodes.get(c)).children.size() > 0) {
                Vector temp = new Vector();
                temp.add(childNodes.get(c));
                this.flattenFields(temp, oFields, exclude, ((JsonNode) childNodes.get(c)).name);
            } else {
                // format field definition names
                String strName = "";
                if (!StringUtils.isEmpty(flattenedName)) strName = flattenedName + "_" + StringUtils.normalizeName(((JsonNode) childNodes.get(c)).name);
                else strName = StringUtils.normalizeName(((JsonNode) childNodes.get(c)).name);
                if (!exclude.contains(strName)) {
                    // Keys are lowercased, so a later field whose name differs only in case
                    // overwrites an earlier one.
                    oFields.put(strName.toLowerCase(), ((JsonNode) childNodes.get(c)).value);
                }
            }
        }
    }

    /**
     * This method will collect a response and store it in pendingResponses.
     *
     * @param newParams This is the new RequestParams to add to the pendingResponses.
     * @throws ServiceException Declared by the listener interface.
     */
    @Override
    public void addResultRow(RequestParams newParams) throws ServiceException {
        this.pendingResponses.add(newParams);
    }

    /**
     * This method will process the first response inside the pendingResponses.
     *
     * @throws Exception If no response was received.
     */
    private void finishRows() throws Exception {
        // validate that the response is not empty
        if (this.pendingResponses.size() == 0) {
            // No response was collected from the submitted request, so nothing is committed.
            throw ServiceErrors.create("UpdateRow", "Response is empty");
        }
        // set the @affectedrows column value for tracking purposes
        this.session.setColumnValue("@affectedrows", "1");
        this.session.commit();
        // try to extract the id value
        String id = this.pendingResponses.get(0).get("id");
        if (!StringUtils.isEmpty(id)) {
            this.session.setColumnValue("id", id);
            this.session.commit();
        }
    }
}
