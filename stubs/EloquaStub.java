/*
 * Stands in for the Eloqua service, which can't be had here: a small working replacement, written from the
 * driver's own calls, for its tests and examples. It keeps everything in memory and serves, on 127.0.0.1
 * only, REST under /api/REST/2.0/, bulk under /api/bulk/2.0 and OAuth under /auth/oauth2/. Start it with
 *     java stubs/EloquaStub.java <port> [company user password clientId clientSecret]
 * or in-process with EloquaStub.start(port, ...) (port 0 takes a free port).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves an in-memory imitation of the marketing service's REST, bulk and OAuth endpoints to local
 * HTTP clients, seeded at construction with fixed contacts, assets, activities and a scoring
 * model. Every request passes through handle, which reads the body and then, holding the lock on
 * this instance, lets route pick rest, bulk or oauth by path prefix; answers other than 200 travel
 * back as thrown StatusAnswer objects, and any other runtime error becomes a 500. All state lives
 * in this instance's maps plus one id counter shared by every record kind, so ids never repeat
 * across collections. JSON is read and written by the small parser at the end, which keeps
 * strings, numbers and booleans as text.
 */
public class EloquaStub {
	static final String READ_ONLY = " id type createdat createdby updatedat updatedby accessedat currentstatus depth permissions submittedat ";
	static final ZoneId EASTERN = ZoneId.of("America/New_York");
	/** Contact, account and campaign fields the service keeps as top-level properties: internal name to property. */
	static final Map<String, String> ALIAS = new HashMap<>();

	final String company, user, password, clientId, clientSecret;
	final HttpServer server;
	int nextId = 1;
	final Map<String, RestCollection> collections = new LinkedHashMap<>();
	final RestCollection responses = new RestCollection("campaignResponses", "CampaignResponse", null);
	final Map<String, String> codes = new HashMap<>(), refreshTokens = new HashMap<>();
	String segment;
	final Map<String, Long> tokens = new HashMap<>();
	final Map<String, JsonRecord> subscriptions = new HashMap<>(), models = new LinkedHashMap<>(), defs = new LinkedHashMap<>(),
			syncs = new LinkedHashMap<>();
	final Map<String, List<Object>> staged = new HashMap<>(), syncRows = new HashMap<>(), syncLogs = new HashMap<>();

	/** A JSON object. */
	static final class JsonRecord extends LinkedHashMap<String, Object> {
		JsonRecord() {
		}

		JsonRecord(Map<String, Object> values) {
			super(values);
		}
	}

	/** One REST collection: records by id, created at base, listed at list, single records under item. */
	static final class RestCollection {
		final String base, type;
		String list, item;
		final List<String> props;
		String[] required = {};
		Supplier<List<Object>> fields = () -> null;
		final Map<String, JsonRecord> records = new LinkedHashMap<>();

		RestCollection(String base, String type, String props) {
			this.base = base;
			this.type = type;
			this.props = props == null ? null : List.of(props.split(" "));
			list = base.endsWith("y") ? base.replaceAll("y$", "ies") : base + "s";
			item = base + "/";
		}
	}

	/**
	 * A bulk field: "name[|internalName]|dataType|statement|flags|key", flags r(ead-only), n(ot null) and u(nique); the key is where
	 * its value lives in a record: a property, "#fieldId" or "@computed".
	 */
	static final class BulkField {
		final String name, internal, type, stmt, flags, key;

		BulkField(String row) {
			String[] parts = row.split("\\|");
			int i = parts.length - 5;
			name = parts[0];
			internal = parts[i];
			type = parts[i + 1];
			stmt = parts[i + 2];
			flags = parts[i + 3];
			key = parts[i + 4];
		}

		JsonRecord json(String uri) {
			return obj("name", name, "internalName", internal, "dataType", type, "statement", stmt, "hasReadOnlyConstraint",
					flags.contains("r"), "hasNotNullConstraint", flags.contains("n"), "hasUniquenessConstraint", flags.contains("u"), "uri", uri);
		}
	}

	/** An answer other than 200: status, JSON body (null for none) and an optional Location. */
	static final class StatusAnswer extends RuntimeException {
		final int code;
		final Object body;
		String location;

		StatusAnswer(int code, Object body) {
			super(null, null, false, false);
			this.code = code;
			this.body = body;
		}
	}

	public static void main(String[] args) throws IOException {
		EloquaStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8099, args.length > 1 ? List.of(args).subList(1, args.length)
				.toArray(new String[0]) : new String[0]);
		System.out.println("Eloqua stand-in on http://127.0.0.1:" + stub.port() + " as " + stub.company + "\\" + stub.user + ":"
				+ stub.password);
	}

	/** Starts the stand-in on 127.0.0.1:port (0 = a free port); conf may give company, user, password, client id and secret. */
	public static EloquaStub start(int port, String... conf) throws IOException {
		return new EloquaStub(port, conf);
	}

	EloquaStub(int port, String[] conf) throws IOException {
		company = conf.length > 0 ? conf[0] : "TestCompany";
		user = conf.length > 1 ? conf[1] : "TestUser";
		password = conf.length > 2 ? conf[2] : "TestPassword";
		clientId = conf.length > 3 ? conf[3] : "test-client";
		clientSecret = conf.length > 4 ? conf[4] : "test-secret";
		seed();
		// Serves plain HTTP on the loopback address only, whereas the real service answers only
		// over HTTPS.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	// start-up configuration

	String id() {
		return String.valueOf(nextId++);
	}

	static String now() {
		return Instant.now().toString();
	}

	static String secs() {
		return String.valueOf(System.currentTimeMillis() / 1000);
	}

	RestCollection addCollection(String base, String type, String props, String... required) {
		RestCollection c = new RestCollection(base, type, props);
		c.required = required;
		collections.put(base, c);
		return c;
	}

	/** Field definitions from "id|name|internalName|dataType[|property]" rows. */
	static List<Object> fields(String type, String... rows) {
		List<Object> l = new ArrayList<>();
		for (String row : rows) {
			String[] f = row.split("\\|");
			l.add(obj("type", type, "id", f[0], "name", f[1], type.equals("FormField") ? "htmlName" : "internalName", f[2], "dataType", f[3]));
			if (f.length > 4)
				ALIAS.put(f[2].toLowerCase(), f[4]);
		}
		return l;
	}

	Supplier<List<Object>> fieldCollection(String base, String type, String... rows) {
		RestCollection collection = addCollection(base, type, null);
		for (Object f : fields(type, rows))
			collection.records.put(str(object(f).get("id")), object(f));
		return () -> new ArrayList<>(collection.records.values());
	}

	void seed() {
		addCollection("data/contact", "Contact", "emailAddress firstName lastName accountName address1 city province postalCode "
				+ "country businessPhone mobilePhone title salesPerson isSubscribed isBounceback bouncebackDate subscriptionDate "
				+ "unsubscriptionDate accountId", "emailAddress").fields = fieldCollection("assets/contact/field", "ContactField",
						"100001|Email Address|C_EmailAddress|text|emailAddress", "100002|First Name|C_FirstName|text|firstName",
						"100003|Last Name|C_LastName|text|lastName", "100004|Company|C_Company|text|accountName",
						"100005|Address 1|C_Address1|text|address1", "100008|City|C_City|text|city",
						"100009|State or Province|C_State_Prov|text|province", "100010|Zip or Postal Code|C_Zip_Postal|text|postalCode",
						"100011|Country|C_Country|text|country", "100012|Business Phone|C_BusPhone|text|businessPhone",
						"100013|Mobile Phone|C_MobilePhone|text|mobilePhone", "100015|Title|C_Title|text|title",
						"100016|Salesperson|C_SalesPerson|text|salesPerson", "100017|Lead Source|C_Lead_Source1|text",
						"100019|Date of Birth|C_Birth_Date1|date", "100020|Annual Revenue|C_Annual_Revenue1|number");
		addCollection("data/account", "Account", "name address1 city province postalCode country businessPhone", "name").fields =
				fieldCollection("assets/account/field", "AccountField", "100101|Company Name|M_CompanyName|text|name",
						"100102|Address 1|M_Address1|text|address1", "100105|City|M_City|text|city",
						"100106|State or Province|M_State_Prov|text|province", "100107|Zip or Postal Code|M_Zip_Postal|text|postalCode",
						"100108|Country|M_Country|text|country", "100109|Business Phone|M_BusPhone|text|businessPhone",
						"100111|Employees|M_Employees1|number");
		addCollection("assets/campaign", "Campaign", "name description startAt endAt campaignType product region elements", "name").fields =
				fieldCollection("assets/campaign/field", "CampaignField", "100201|Campaign Type|Campaign Type|text|campaignType",
						"100202|Product|Product|text|product", "100203|Region|Region|text|region");
		addCollection("assets/customObject", "CustomObject", "name description fields uniqueCodeFieldId displayNameFieldId", "name");
		addCollection("assets/form", "Form", "name description htmlName elements processingSteps", "name");
		addCollection("assets/eventRegistration", "EventRegistration", "name description fields emailAddressFieldId", "name");
		addCollection("assets/email", "Email", "name subject htmlContent emailGroupId senderName senderEmail replyToEmail plainText folderId",
				"name");
		// Posting a deployment here only stores the record and sends no mail, whereas a deployment
		// posted to the service sends the email.
		addCollection("assets/email/deployment", "EmailDeployment", null);
		addCollection("assets/email/group", "EmailGroup", "name description", "name");
		addCollection("assets/external", "ExternalAsset", "name description externalAssetTypeId folderId", "name");
		addCollection("assets/optionList", "OptionList", "name description elements", "name");
		addCollection("assets/contact/list", "ContactList", null, "name");
		addCollection("assets/landingPage", "LandingPage", null);
		addCollection("data/visitor", "Visitor", null);
		addCollection("data/activity", "ExternalActivity", "activityType name contactId campaignId assetType assetName activityDate",
				"contactId", "activityType");

		create("assets/customObject", obj("name", "Orders", "uniqueCodeFieldId", "201", "fields", fields("CustomObjectField",
				"201|Order Number|Order_Number1|text", "202|Email Address|Email_Address1|text", "203|Amount|Amount1|number",
				"204|Order Date|Order_Date1|date")));
		create("assets/form", obj("name", "Signup", "htmlName", "signup", "elements", fields("FormField", "301|First Name|firstName|text",
				"302|Email Address|emailAddress|text", "303|Comments|comments|text"), "processingSteps", List.of(obj("type",
						"FormStepCreateUpdateContactFromFormField", "id", "311", "name", "Update contact", "execute", "always"))));
		create("assets/eventRegistration", obj("name", "Webinar", "emailAddressFieldId", "401", "fields", fields("EventRegistrationField",
				"401|Email Address|Email_Address1|text", "402|Session|Session1|text", "403|Attended|Attended1|text")));
		String group = create("assets/email/group", obj("name", "Newsletter")), model = id();
		List<Object> scores = new ArrayList<>();
		for (String s : List.of("Rating", "ProfileScore", "EngagementScore"))
			scores.add(obj("name", s, "statement", "{{Contact.LeadScore.Model[" + model + "]." + s + "}}"));
		models.put(model, obj("uri", "/contacts/scoring/models/" + model, "id", model, "name", "Default Model", "status", "Active", "fields",
				scores));
		create("assets/optionList", obj("name", "Regions", "elements", List.of(obj("type", "Option", "displayName", "North", "value", "N"),
				obj("type", "Option", "displayName", "South", "value", "S"))));
		segment = id();
		String contact = create("data/contact", obj("emailAddress", "seed@example.com", "firstName", "Sam", "lastName", "Seed", "city",
				"Boston", "country", "US"));
		String email = create("assets/email", obj("name", "Launch Email", "subject", "Welcome", "emailGroupId", group, "htmlContent",
				obj("type", "RawHtmlContent", "html", "<p>Welcome</p>")));
		create("assets/email/deployment", obj("name", "Launch Email deployment", "emailId", email, "contactId", contact, "sentAt",
				"1705312800", "status", "normal"));
		String campaign = id();
		collections.get("assets/campaign").records.put(campaign, stamp(obj("name", "Spring Launch", "elements", List.of(obj("type",
				"CampaignSegment", "id", id(), "name", "Everyone", "segmentId", segment), obj("type", "CampaignEmail", "id", id(), "name",
						"Launch Email", "emailId", email))), "Campaign", campaign));
		for (String a : List.of("EmailSend|1705312800|Email|Launch Email", "EmailOpen|1705316400|Email|Launch Email", "EmailClickthrough|"
				+ "1705320000|Email|Launch Email", "FormSubmit|1705406400|Form|Signup", "CampaignMembership|1705309200|Campaign|Spring Launch")) {
			String[] f = a.split("\\|");
			String activity = id();
			collections.get("data/activity").records.put(activity, stamp(obj("activityType", f[0], "activityDate", f[1], "contactId", contact,
					"assetType", f[2], "assetName", f[3], "campaignId", campaign), "Activity", activity));
		}
		create("assets/landingPage", obj("name", "Launch Page"));
		String visitor = id();
		collections.get("data/visitor").records.put(visitor, stamp(obj("visitorId", visitor, "contactId", contact), "Visitor", visitor));
		String response = id();
		responses.records.put(response, stamp(obj("contactId", contact, "campaignId", campaign, "status", "Responded"), "CampaignResponse",
				response));
	}

	String create(String base, JsonRecord body) {
		return (String) post(collections.get(base), body).get("id");
	}

	static JsonRecord stamp(JsonRecord record, String type, String id) {
		JsonRecord stamped = obj("type", type, "id", id, "createdAt", secs(), "updatedAt", secs());
		stamped.putAll(record);
		return stamped;
	}

	// HTTP

	void handle(HttpExchange exchange) throws IOException {
		int code = 200;
		Object body;
		String location = null;
		try {
			String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			synchronized (this) {
				body = route(exchange.getRequestMethod(), URLDecoder.decode(exchange.getRequestURI().getRawPath(), StandardCharsets.UTF_8),
						query(exchange.getRequestURI().getRawQuery()), text, exchange.getRequestHeaders().getFirst("Authorization"));
			}
		} catch (StatusAnswer e) {
			code = e.code;
			body = e.body;
			location = e.location;
		} catch (RuntimeException e) {
			code = 500;
			body = error("Error", String.valueOf(e));
		}
		byte[] out = body == null ? new byte[0] : json(body).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		if (location != null)
			exchange.getResponseHeaders().set("Location", location);
		exchange.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
		exchange.getResponseBody().write(out);
		exchange.close();
	}

	static Map<String, String> query(String raw) {
		Map<String, String> parameters = new HashMap<>();
		for (String pair : raw == null ? new String[0] : raw.split("&"))
			if (pair.indexOf('=') > 0)
				parameters.put(URLDecoder.decode(pair.substring(0, pair.indexOf('=')), StandardCharsets.UTF_8).toLowerCase(),
						URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
		return parameters;
	}

	Object route(String method, String path, Map<String, String> parameters, String text, String auth) {
		if (path.startsWith("/auth/oauth2/"))
			return oauth(method, path.substring(13), parameters, text, auth);
		if (!path.startsWith("/api/REST/2.0/") && !path.startsWith("/api/bulk/2.0/"))
			throw noSuch(method, path);
		if (!authorized(auth))
			throw new StatusAnswer(401, error("Unauthorized", "The credentials or the access token are not valid."));
		Object body = text.isBlank() ? null : parse(text);
		return path.startsWith("/api/REST/") ? rest(method, path.substring(14), parameters, body)
				: bulk(method, path.substring(13), parameters, body);
	}

	/** Basic Company\User:Password as started, or a Bearer token issued here and not expired. */
	boolean authorized(String auth) {
		if (auth != null && auth.startsWith("Bearer "))
			return tokens.getOrDefault(auth.substring(7).trim(), 0L) > System.currentTimeMillis();
		return auth != null && auth.equals(basic(company + "\\" + user, password));
	}

	static String basic(String name, String secret) {
		return "Basic " + Base64.getEncoder().encodeToString((name + ":" + secret).getBytes(StandardCharsets.UTF_8));
	}

	static List<Object> error(String type, String message) {
		return List.of(obj("type", type, "message", message));
	}

	static StatusAnswer invalid(String property, String requirement) {
		return new StatusAnswer(400, List.of(obj("type", "ObjectValidationError", "property", property, "requirement", obj("type",
				requirement))));
	}

	static StatusAnswer notFound(String what) {
		return new StatusAnswer(404, error("ObjectNotFoundError", what + " was not found."));
	}

	static StatusAnswer noSuch(String method, String path) {
		return new StatusAnswer(404, error("NotFound", "No such endpoint: " + method + " " + path));
	}

	// REST

	Object rest(String method, String path, Map<String, String> parameters, Object body) {
		RestCollection contacts = collections.get("data/contact"), activities = collections.get("data/activity");
		Matcher matcher;
		if ((matcher = match("data/contact/(\\d+)/email/group(s|/(\\d+))/subscription", path)).matches()) {
			RestCollection groups = collections.get("assets/email/group");
			record(contacts, matcher.group(1));
			List<JsonRecord> l = new ArrayList<>();
			for (String g : groups.records.keySet())
				l.add(subscription(matcher.group(1), g));
			if (matcher.group(3) == null)
				return page(l, parameters, false);
			record(groups, matcher.group(3));
			if (method.equals("PUT")) {
				String s = str(object(body).get("isSubscribed")).toLowerCase();
				if (!s.matches("true|false"))
					throw invalid("isSubscribed", "BooleanRequirement");
				subscribe(matcher.group(1), matcher.group(3), s);
			}
			return subscription(matcher.group(1), matcher.group(3));
		}
		if ((matcher = match("data/activities/contact/(\\d+)/(automation/)?(\\w+)", path)).matches() && method.equals("GET")) {
			record(contacts, matcher.group(1));
			String t = matcher.group(3);
			long from = num(parameters.get("startat"), 0), to = num(parameters.get("endat"), Long.MAX_VALUE);
			List<JsonRecord> l = new ArrayList<>();
			for (JsonRecord a : activities.records.values()) {
				boolean kind = "ExternalActivity".equals(a.get("type")) ? t.equalsIgnoreCase("externalActivity")
						: t.equalsIgnoreCase(str(a.get("activityType"))) || t.equalsIgnoreCase("Email" + a.get("activityType"));
				long at = num(str(a.get("activityDate")), 0);
				if (kind && matcher.group(1).equals(a.get("contactId")) && at >= from && at <= to) {
					JsonRecord o = new JsonRecord(a);
					o.put("contact", a.get("contactId"));
					l.add(o);
				}
			}
			return page(l, parameters, false).get("elements");
		}
		// Only the one seeded segment id exists, and every stored contact is its member; the
		// service instead selects a segment's contacts by the criteria set up in it.
		if ((matcher = match("data/contacts/segment/(\\d+)", path)).matches() && method.equals("GET")) {
			if (!matcher.group(1).equals(segment))
				throw notFound("Segment " + matcher.group(1));
			return list(contacts, contacts.records.values(), parameters);
		}
		if ((matcher = match("data/contacts/campaign/element/(\\d+)", path)).matches() && method.equals("GET")) {
			// The members of a campaign element are the contacts with a membership activity in its campaign.
			String campaign = null;
			for (JsonRecord c : collections.get("assets/campaign").records.values())
				for (Object e : list(c.get("elements")))
					if (matcher.group(1).equals(object(e).get("id")))
						campaign = str(c.get("id"));
			if (campaign == null)
				throw notFound("Campaign element " + matcher.group(1));
			Map<String, JsonRecord> members = new LinkedHashMap<>();
			for (JsonRecord a : activities.records.values())
				if ("CampaignMembership".equals(a.get("activityType")) && campaign.equals(a.get("campaignId"))
						&& contacts.records.containsKey(str(a.get("contactId"))))
					members.put(str(a.get("contactId")), contacts.records.get(str(a.get("contactId"))));
			return list(contacts, members.values(), parameters);
		}
		for (RestCollection c : collections.values()) {
			if (path.equals(c.list) && method.equals("GET"))
				return list(c, c.records.values(), parameters);
			if (path.equals(c.base) && method.equals("POST"))
				throw new StatusAnswer(201, post(c, object(body)));
		}
		for (RestCollection c : collections.values())
			if (path.startsWith(c.item) && path.indexOf('/', c.item.length()) < 0) {
				String id = path.substring(c.item.length());
				JsonRecord r = record(c, id);
				if (method.equals("GET"))
					return depth(r, parameters.get("depth"));
				if (method.equals("DELETE")) {
					c.records.remove(id);
					collections.values().removeIf(d -> d.base.matches("data/(customObject|eventRegistration|form)/" + id + "(/instance)?"));
					return null;
				}
				if (method.equals("PUT")) {
					JsonRecord updated = new JsonRecord(r);
					apply(c, updated, object(body));
					updated.put("updatedAt", secs());
					check(c, updated);
					c.records.put(id, updated);
					return updated;
				}
			}
		throw noSuch(method, path);
	}

	static Matcher match(String regex, String text) {
		return Pattern.compile(regex).matcher(text);
	}

	static JsonRecord record(RestCollection collection, String id) {
		JsonRecord r = collection.records.get(id);
		if (r == null)
			throw notFound(collection.type + " " + id);
		return r;
	}

	JsonRecord subscription(String contact, String group) {
		JsonRecord s = subscriptions.getOrDefault(contact + "/" + group, obj("isSubscribed", "false"));
		return obj("type", "EmailGroupSubscription", "contactId", contact, "emailGroup", obj("type", "EmailGroup", "id", group, "name",
				collections.get("assets/email/group").records.get(group).get("name")), "isSubscribed", s.get("isSubscribed"), "updatedAt",
				s.get("updatedAt"));
	}

	void subscribe(String contact, String group, String status) {
		subscriptions.put(contact + "/" + group, obj("isSubscribed", status, "updatedAt", secs()));
	}

	/** Creates a record of collection from body; a new custom object, form or event registration also opens its data collection. */
	JsonRecord post(RestCollection collection, JsonRecord body) {
		String id = id();
		JsonRecord r = stamp(new JsonRecord(), collection.type, id);
		if (collection.type.equals("FormData"))
			r.put("submittedAt", r.get("createdAt"));
		apply(collection, r, body);
		check(collection, r);
		collection.records.put(id, r);
		Supplier<List<Object>> fields = () -> list(collection.records.getOrDefault(id, r).get(collection.type.equals("Form") ? "elements"
				: "fields"));
		if (collection.type.equals("CustomObject"))
			addCollection("data/customObject/" + id + "/instance", "CustomObjectData",
					"contactId accountId name uniqueCode isMapped").fields = fields;
		if (collection.type.equals("EventRegistration"))
			addCollection("data/eventRegistration/" + id + "/instance", "EventRegistrationData",
					"contactId name uniqueCode").fields = fields;
		if (collection.type.equals("Form")) {
			RestCollection d = addCollection("data/form/" + id, "FormData", "contactId");
			d.list = d.base;
			d.item = d.base + "/datarow/";
			d.fields = fields;
		}
		return r;
	}

	/** Copies the writable properties of body into record: names in any case, read-only and unknown ones ignored. */
	void apply(RestCollection collection, JsonRecord record, JsonRecord body) {
		body.forEach((k, v) -> {
			if (k.equalsIgnoreCase("fieldValues")) {
				List<Object> fieldValues = new ArrayList<>(list(record.get("fieldValues")));
				for (Object o : list(v)) {
					String id = str(object(o).get("id"));
					fieldValues.removeIf(f -> object(f).get("id").equals(id));
					if (object(o).get("value") != null)
						fieldValues.add(obj("type", "FieldValue", "id", id, "value", object(o).get("value")));
				}
				record.put("fieldValues", fieldValues);
			} else if (!READ_ONLY.contains(" " + k.toLowerCase() + " "))
				for (String property : collection.props == null ? List.of(k) : collection.props)
					if (property.equalsIgnoreCase(k))
						record.put(property, v);
		});
		for (String k : List.of("fields", "elements"))
			if (collection.type.matches("CustomObject|Form|EventRegistration"))
				for (Object o : list(record.get(k))) {
					object(o).computeIfAbsent("id", n -> id());
					if (k.equals("fields"))
						object(o).putIfAbsent("internalName", str(object(o).get("name")).replaceAll("\\W", "_") + "1");
				}
	}

	/** The service's checks of a record before it is stored. */
	void check(RestCollection collection, JsonRecord record) {
		for (String property : collection.required)
			if (str(record.get(property)).isEmpty())
				throw invalid(property, "NotNullRequirement");
		List<Object> fields = collection.fields.get();
		for (Object o : list(record.get("fieldValues")))
			if (fields == null || fields.stream().noneMatch(f -> object(f).get("id").equals(object(o).get("id"))))
				throw invalid("fieldValues", "FieldExistsRequirement");
		if (collection.type.equals("Contact")) {
			String email = str(record.get("emailAddress"));
			if (!email.matches("[^@\\s]+@[^@\\s]+"))
				throw invalid("emailAddress", "EmailAddressRequirement");
			for (JsonRecord o : collection.records.values())
				if (!o.get("id").equals(record.get("id")) && email.equalsIgnoreCase(str(o.get("emailAddress"))))
					throw invalid("emailAddress", "UniquenessRequirement");
			record.put("name", email);
		}
		if (collection.type.equals("ExternalActivity")
				&& !collections.get("data/contact").records.containsKey(str(record.get("contactId"))))
			throw invalid("contactId", "ContactExistsRequirement");
		if (collection.type.equals("OptionList"))
			for (Object o : list(record.get("elements")))
				if (str(object(o).get("displayName")).isEmpty() || object(o).get("value") == null)
					throw invalid("elements", "OptionRequirement");
	}

	/** A list answer with search, lastUpdatedAt, startAt/endAt (on submittedAt), orderBy/sort, depth, count and page applied. */
	Object list(RestCollection collection, Collection<JsonRecord> all, Map<String, String> parameters) {
		String search = parameters.getOrDefault("search", "").trim();
		List<String[]> terms = search.startsWith("{") ? List.of() : terms(search);
		List<Object> ids = search.startsWith("{") ? list(object(parse(search)).get("ids")) : null;
		long updated = num(parameters.get("lastupdatedat"), 0), from = num(parameters.get("startat"), 0),
				to = num(parameters.get("endat"), Long.MAX_VALUE);
		List<JsonRecord> l = new ArrayList<>();
		for (JsonRecord r : all) {
			long submitted = num(str(r.get("submittedAt")), 0);
			if (num(str(r.get("updatedAt")), 0) >= updated && (r.get("submittedAt") == null || submitted >= from && submitted < to)
					&& (ids == null || ids.stream().anyMatch(i -> str(i).equals(r.get("id")))) && matches(collection, r, terms))
				l.add(r);
		}
		String order = parameters.getOrDefault("orderby", parameters.get("sort"));
		if (order != null && !order.isBlank()) {
			String[] o = order.trim().split("\\s+(?=(?i)(asc|desc)$)");
			int sign = o.length > 1 && o[1].equalsIgnoreCase("desc") ? -1 : 1;
			l.sort((a, b) -> sign * compare(value(collection, a, o[0]), value(collection, b, o[0])));
		}
		l.replaceAll(r -> depth(r, parameters.get("depth")));
		return page(l, parameters, false);
	}

	/** A REST page (elements, page, pageSize, total) or, with bulk, bulk items (items, totalResults, limit, offset, count, hasMore). */
	static JsonRecord page(List<?> all, Map<String, String> parameters, boolean bulk) {
		int limit = (int) Math.max(1, Math.min(num(parameters.get(bulk ? "limit" : "count"), 1000), bulk ? 50000 : 1000));
		int pageNumber = (int) Math.max(num(parameters.get("page"), 1), 1),
				offset = bulk ? (int) Math.max(0, num(parameters.get("offset"), 0)) : (pageNumber - 1) * limit;
		List<?> l = new ArrayList<>(all.subList(Math.min(offset, all.size()), Math.min(all.size(), offset + limit)));
		return bulk ? obj("items", l, "totalResults", all.size(), "limit", limit, "offset", offset, "count", l.size(), "hasMore",
				offset + l.size() < all.size()) : obj("elements", l, "page", pageNumber, "pageSize", limit, "total", all.size());
	}

	static JsonRecord depth(JsonRecord record, String depth) {
		if (depth == null || depth.equalsIgnoreCase("complete"))
			return record;
		JsonRecord o = new JsonRecord(record);
		o.entrySet().removeIf(e -> depth.equalsIgnoreCase("minimal") ? !e.getKey().matches("type|id|name|createdAt|updatedAt")
				: e.getValue() instanceof List);
		return o;
	}

	/** The terms of a search: name, operator and quoted value, written one after the other. */
	static List<String[]> terms(String text) {
		List<String[]> l = new ArrayList<>();
		int[] at = { 0 };
		for (skip(text, at); at[0] < text.length(); skip(text, at)) {
			int start = at[0];
			while (at[0] < text.length() && "=!<>~".indexOf(text.charAt(at[0])) < 0)
				at[0]++;
			String name = text.substring(start, at[0]).trim(), op = operator(text, at);
			if (name.isEmpty() || op == null || !text.startsWith("'", at[0]))
				throw invalid("search", "SearchSyntaxRequirement");
			l.add(new String[] { name, op, quoted(text, at) });
		}
		return l;
	}

	static String operator(String text, int[] at) {
		for (String op : new String[] { ">=", "<=", "!=", "=", ">", "<", "~" })
			if (text.startsWith(op, at[0])) {
				at[0] += op.length();
				return op;
			}
		return null;
	}

	/** A '...' value: \x stands for x and '' for '. */
	static String quoted(String text, int[] at) {
		StringBuilder b = new StringBuilder();
		for (int i = at[0] + 1; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (ch == '\'' && !text.startsWith("''", i)) {
				at[0] = i + 1;
				return b.toString();
			}
			b.append((ch == '\\' && i + 1 < text.length()) || ch == '\'' ? text.charAt(++i) : ch);
		}
		throw invalid("search", "QuoteRequirement");
	}

	/**
	 * All terms must hold; several '=' terms on one name (an IN list) hold when one of them does. As the driver writes them, the
	 * dates of a data/ search are Eastern and the others UTC.
	 */
	boolean matches(RestCollection collection, JsonRecord record, List<String[]> terms) {
		Map<String, Boolean> eq = new HashMap<>();
		for (String[] t : terms) {
			boolean ok = test(value(collection, record, t[0]), t[1], t[2], collection.base.startsWith("data/") ? EASTERN : ZoneOffset.UTC);
			if (t[1].equals("="))
				eq.merge(t[0].toLowerCase(), ok, Boolean::logicalOr);
			else if (!ok)
				return false;
		}
		return !eq.containsValue(false);
	}

	/** A named value of a REST record: a top-level property, or a field by id, name or internal name. */
	static String value(RestCollection collection, JsonRecord record, String name) {
		for (Map.Entry<String, Object> e : record.entrySet())
			if (e.getKey().equalsIgnoreCase(name) && !(e.getValue() instanceof Map || e.getValue() instanceof List))
				return str(e.getValue());
		List<Object> fields = collection.fields.get();
		for (Object o : fields == null ? List.of() : fields)
			for (String k : List.of("id", "name", "internalName", "htmlName"))
				if (name.equalsIgnoreCase(str(object(o).get(k)))) {
					String prop = ALIAS.get(str(object(o).get("internalName")).toLowerCase());
					return prop != null ? str(record.get(prop)) : fieldValue(record, str(object(o).get("id")));
				}
		return fieldValue(record, name);
	}

	static String fieldValue(JsonRecord record, String id) {
		for (Object o : list(record.get("fieldValues")))
			if (id.equals(object(o).get("id")))
				return str(object(o).get("value"));
		return null;
	}

	/** Compares a stored value with a filter value; datetime text is read in zone when the stored value is Unix seconds. */
	static boolean test(String actual, String op, String expected, ZoneId zone) {
		if (expected.equals("NULL"))
			return op.equals("=") == (actual == null || actual.isEmpty());
		if (op.equals("~"))
			return actual != null && Pattern.compile(Pattern.quote(expected).replace("*", "\\E.*\\Q").replace("%", "\\E.*\\Q"),
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL)
					.matcher(actual).matches();
		if (actual != null && actual.matches("-?\\d+") && epoch(expected, zone) != null)
			expected = epoch(expected, zone).toString();
		int comparison = compare(actual == null ? "" : actual, expected);
		if (op.equals("="))
			return comparison == 0;
		if (op.equals("!="))
			return comparison != 0;
		if (op.equals(">"))
			return comparison > 0;
		if (op.equals("<"))
			return comparison < 0;
		if (op.equals(">="))
			return comparison >= 0;
		return comparison <= 0;
	}

	static int compare(String left, String right) {
		if (left == null)
			return right == null ? 0 : -1;
		if (right == null)
			return 1;
		try {
			return Double.compare(Double.parseDouble(left), Double.parseDouble(right));
		} catch (NumberFormatException e) {
			return left.compareToIgnoreCase(right);
		}
	}

	/** Unix seconds of a "yyyy-MM-dd[ HH:mm:ss]" text in zone; null when it is no such text. */
	static Long epoch(String text, ZoneId zone) {
		try {
			return text.length() == 10 ? LocalDate.parse(text).atStartOfDay(zone).toEpochSecond()
					: LocalDateTime.parse(text.replace(' ', 'T').replaceAll("(\\.\\d+)?Z?$", "")).atZone(zone).toEpochSecond();
		} catch (RuntimeException e) {
			return null;
		}
	}

	// bulk

	Object bulk(String method, String path, Map<String, String> parameters, Object body) {
		Matcher matcher;
		if (path.equals("/contacts/scoring/models") && method.equals("GET")) {
			List<String[]> t = terms(parameters.getOrDefault("q", ""));
			List<Object> l = new ArrayList<>(models.values());
			l.removeIf(s -> !t.stream().allMatch(term -> test(str(object(s).get(term[0])), term[1], term[2], ZoneOffset.UTC)));
			return page(l, parameters, true);
		}
		// The sync runs to completion inside this request, so the 201 answer already carries
		// success, warning or error. The service instead queues a sync and answers with a pending
		// status that clients poll until the sync ends.
		if (path.equals("/syncs") && method.equals("POST"))
			throw new StatusAnswer(201, sync(str(object(body).get("syncedInstanceUri"))));
		if ((matcher = match("/syncs/(\\d+)(/data|/logs)?", path)).matches() && method.equals("GET")) {
			String uri = "/syncs/" + matcher.group(1);
			if (!syncs.containsKey(uri))
				throw notFound("Sync " + uri);
			if (matcher.group(2) == null)
				return syncs.get(uri);
			return page((matcher.group(2).equals("/data") ? syncRows : syncLogs).get(uri), parameters, true);
		}
		matcher = match("/(contacts|accounts|activities|campaignResponses|customObjects/\\d+|events/\\d+)/(fields|exports|imports)(/\\d+)?(/data)?",
				path);
		if (!matcher.matches())
			throw noSuch(method, path);
		String entity = matcher.group(1), kind = matcher.group(2),
				uri = matcher.group(3) == null ? null : "/" + entity + "/" + kind + matcher.group(3);
		List<BulkField> fields = bulkFields(entity);
		List<Object> l = new ArrayList<>();
		if (uri == null && method.equals("GET")) {
			for (BulkField f : kind.equals("fields") ? fields : List.<BulkField>of())
				l.add(f.json("/" + entity + "/fields/" + f.internal));
			for (Map.Entry<String, JsonRecord> d : defs.entrySet())
				if (d.getKey().startsWith("/" + entity + "/" + kind + "/"))
					l.add(d.getValue());
			return page(l, parameters, true);
		}
		if (uri == null && method.equals("POST") && !kind.equals("fields"))
			throw new StatusAnswer(201, define(entity, kind, object(body)));
		if (uri == null || !defs.containsKey(uri))
			throw notFound("Definition " + path);
		if (matcher.group(4) != null && kind.equals("imports") && method.equals("POST")) {
			if (!(body instanceof List))
				throw invalid("data", "ArrayRequirement");
			for (Object row : list(body))
				l.add(object(row));
			staged.computeIfAbsent(uri, k -> new ArrayList<>()).addAll(l);
			throw new StatusAnswer(204, null);
		}
		if (matcher.group(4) == null && method.equals("GET"))
			return defs.get(uri);
		if (matcher.group(4) == null && method.equals("DELETE")) {
			defs.remove(uri);
			staged.remove(uri);
			throw new StatusAnswer(204, null);
		}
		throw noSuch(method, path);
	}

	/** Creates an export or import definition after checking its fields, filter and actions. */
	JsonRecord define(String entity, String kind, JsonRecord definition) {
		JsonRecord fields = object(definition.get("fields"));
		if (str(definition.get("name")).isEmpty() || fields.isEmpty())
			throw invalid(fields.isEmpty() ? "fields" : "name", "NotNullRequirement");
		for (Object s : fields.values())
			if (bulkField(entity, str(s)) == null)
				throw invalid("fields", "StatementRequirement");
		if (kind.equals("exports"))
			filter(entity, str(definition.get("filter")));
		else {
			String id = str(definition.get("identifierFieldName"));
			if (!id.isEmpty() && !fields.containsKey(id))
				throw invalid("identifierFieldName", "FieldRequirement");
			for (Object a : list(definition.get("syncActions"))) {
				Matcher matcher = match("\\{\\{EmailGroup\\[(\\d+)]}}", str(object(a).get("destination")));
				if (!matcher.matches() || !collections.get("assets/email/group").records.containsKey(matcher.group(1))
						|| !str(object(a).get("status")).matches("subscribed|unsubscribed"))
					throw invalid("syncActions", "SyncActionRequirement");
			}
			if (entity.equals("campaignResponses") && str(definition.get("serviceInstanceId")).isEmpty())
				throw invalid("serviceInstanceId", "NotNullRequirement");
			String target = str(definition.get("mapDataCardsEntityType")).equalsIgnoreCase("Company") ? "accounts" : "contacts";
			if (Boolean.parseBoolean(str(definition.get("mapDataCards")))
					&& (!entity.startsWith("customObjects/") || bulkField(target, str(definition.get("mapDataCardsEntityField"))) == null))
				throw invalid("mapDataCardsEntityField", "StatementRequirement");
		}
		String uri = "/" + entity + "/" + kind + "/" + id();
		JsonRecord def = new JsonRecord(definition);
		def.putAll(obj("uri", uri, "createdBy", user, "createdAt", now()));
		defs.put(uri, def);
		return def;
	}

	/** Runs a sync at once: an export takes its rows, an import upserts the rows staged for it. */
	JsonRecord sync(String instance) {
		JsonRecord definition = defs.get(instance);
		if (definition == null)
			throw invalid("syncedInstanceUri", "ExistsRequirement");
		String uri = "/syncs/" + id(), entity = instance.replaceAll("^/|/(exports|imports)/\\d+$", ""), status = "success";
		List<Object> rows = new ArrayList<>(), logs = new ArrayList<>();
		try {
			if (instance.contains("/exports/")) {
				Predicate<JsonRecord> filter = filter(entity, str(definition.get("filter")));
				for (JsonRecord r : entityCollection(entity).records.values())
					if (filter.test(r)) {
						JsonRecord row = new JsonRecord();
						object(definition.get("fields")).forEach((k, s) -> row.put(k, bulkValue(r, bulkField(entity, str(s)))));
						rows.add(row);
					}
				logs.add(log("information", "RowsExported", "Exported " + rows.size() + " rows.", rows.size()));
			} else {
				List<Object> data = staged.getOrDefault(instance, List.of());
				staged.remove(instance);
				int ok = importRows(entity, definition, data, logs);
				logs.add(log("information", "RowsImported", "Imported " + ok + " of " + data.size() + " rows.", ok));
				if (ok == data.size())
					status = "success";
				else if (ok > 0)
					status = "warning";
				else
					status = "error";
			}
		} catch (StatusAnswer e) {
			logs.add(log("error", "SyncFailed", json(e.body), 0));
			status = "error";
		}
		syncRows.put(uri, rows);
		syncLogs.put(uri, logs);
		syncs.put(uri, obj("uri", uri, "syncedInstanceUri", instance, "status", status, "createdAt", now(), "createdBy", user,
				"syncEndedAt", now()));
		return syncs.get(uri);
	}

	static JsonRecord log(String severity, String code, String message, int count) {
		return obj("severity", severity, "statusCode", code, "message", message, "count", count, "createdAt", now());
	}

	/** Upserts rows on the identifier field, then runs the sync actions and the data-card mapping; rejected rows are logged first. */
	int importRows(String entity, JsonRecord definition, List<Object> data, List<Object> logs) {
		RestCollection c = entityCollection(entity);
		JsonRecord fields = object(definition.get("fields"));
		String idName = str(definition.get("identifierFieldName"));
		BulkField key = idName.isEmpty() ? null : bulkField(entity, str(fields.get(idName)));
		int ok = 0;
		for (int i = 0; i < data.size(); i++) {
			JsonRecord row = object(data.get(i)), existing = null;
			try {
				String v = str(row.get(idName));
				if (key != null && v.isEmpty())
					throw invalid(idName, "NotNullRequirement");
				for (JsonRecord e : key == null ? List.<JsonRecord>of() : c.records.values())
					if (v.equalsIgnoreCase(str(bulkValue(e, key))))
						existing = e;
				if (key != null && existing == null && key.key.equals("id"))
					throw invalid(idName, "ExistsRequirement");
				JsonRecord upserted = existing == null ? stamp(new JsonRecord(), c.type, id()) : new JsonRecord(existing);
				for (Map.Entry<String, Object> f : fields.entrySet()) {
					BulkField b = bulkField(entity, str(f.getValue()));
					String k = b.key.equals("@type") ? "activityType" : b.key, s = str(row.get(f.getKey()));
					if (b.flags.contains("r") || k.startsWith("@") || !row.containsKey(f.getKey()))
						continue;
					Object value = null;
					if (!s.isEmpty())
						value = b.type.equals("date") && epoch(s, ZoneOffset.UTC) != null ? epoch(s, ZoneOffset.UTC).toString() : s;
					if (k.startsWith("#"))
						apply(c, upserted, obj("fieldValues", List.of(obj("id", k.substring(1), "value", value))));
					else
						upserted.put(k, value);
				}
				if (entity.equals("campaignResponses"))
					upserted.put("serviceInstanceId", definition.get("serviceInstanceId"));
				upserted.put("updatedAt", secs());
				check(c, upserted);
				c.records.put(str(upserted.get("id")), upserted);
				for (Object a : list(definition.get("syncActions")))
					subscribe(str(upserted.get("id")), str(object(a).get("destination")).replaceAll("\\D", ""),
							String.valueOf(object(a).get("status").equals("subscribed")));
				if (Boolean.parseBoolean(str(definition.get("mapDataCards"))))
					mapDataCard(entity, definition, upserted);
				ok++;
			} catch (StatusAnswer e) {
				logs.add(log("warning", "RowRejected", "Row " + (i + 1) + ": " + json(e.body), 1));
			}
		}
		return ok;
	}

	/** Links a custom object record to the contact or company whose entity field equals the record's source field. */
	void mapDataCard(String entity, JsonRecord definition, JsonRecord record) {
		boolean company = str(definition.get("mapDataCardsEntityType")).equalsIgnoreCase("Company"),
				exact = Boolean.parseBoolean(str(definition.get("mapDataCardsCaseSensitiveMatch")));
		String target = company ? "accounts" : "contacts", source = "";
		for (BulkField f : bulkFields(entity))
			if (f.internal.equalsIgnoreCase(str(definition.get("mapDataCardsSourceField"))))
				source = str(bulkValue(record, f));
		BulkField field = bulkField(target, str(definition.get("mapDataCardsEntityField")));
		record.put("isMapped", "false");
		for (JsonRecord e : entityCollection(target).records.values()) {
			String v = str(bulkValue(e, field));
			if (!source.isEmpty() && (exact ? v.equals(source) : v.equalsIgnoreCase(source))) {
				record.put(company ? "accountId" : "contactId", e.get("id"));
				record.put("isMapped", "true");
			}
		}
	}

	RestCollection entityCollection(String entity) {
		String base;
		if (entity.equals("contacts"))
			base = "data/contact";
		else if (entity.equals("accounts"))
			base = "data/account";
		else if (entity.equals("activities"))
			base = "data/activity";
		else
			base = entity.replaceAll("customObjects/(\\d+)", "data/customObject/$1/instance").replaceAll("events/(\\d+)",
					"data/eventRegistration/$1/instance");
		RestCollection c = entity.equals("campaignResponses") ? responses : collections.get(base);
		if (c == null)
			throw notFound("Entity " + entity);
		return c;
	}

	/** The bulk fields of an entity, from the service's field definitions. */
	List<BulkField> bulkFields(String entity) {
		Matcher matcher = match("(customObjects|events)/(\\d+)", entity);
		String prefix;
		if (matcher.matches())
			prefix = (matcher.group(1).equals("events") ? "Event[" : "CustomObject[") + matcher.group(2) + "]";
		else if (entity.equals("contacts"))
			prefix = "Contact";
		else if (entity.equals("accounts"))
			prefix = "Account";
		else if (entity.equals("activities"))
			prefix = "Activity";
		else
			prefix = "CampaignResponse";
		List<String> rows = new ArrayList<>(List.of("Id|" + prefix.replaceAll("\\[.*", "") + "ID|number|{{" + prefix + ".Id}}|"
				+ (prefix.equals("CampaignResponse") ? "" : "r") + "nu|id"));
		if (entity.equals("activities"))
			rows.addAll(List.of("ActivityType|text|{{Activity.Type}}|n|@type", "ActivityDate|date|{{Activity.CreatedAt}}||activityDate",
					"ContactId|number|{{Activity.Contact.Id}}||contactId", "AssetType|text|{{Activity.Asset.Type}}||assetType",
					"AssetName|text|{{Activity.Asset.Name}}||assetName", "CampaignId|number|{{Activity.Campaign.Id}}||campaignId"));
		else if (entity.equals("campaignResponses"))
			rows.addAll(List.of("ContactId|number|{{CampaignResponse.Contact.Id}}|n|contactId", "CampaignId|number|"
					+ "{{CampaignResponse.Campaign.Id}}|n|campaignId", "Status|text|{{CampaignResponse.Field(Status)}}||status"));
		else if (matcher.matches()) {
			JsonRecord def = record(collections.get(matcher.group(1).equals("events") ? "assets/eventRegistration" : "assets/customObject"),
					matcher.group(2));
			rows.add("ContactId|number|{{" + prefix + ".Contact.Id}}|r|contactId");
			for (Object o : list(def.get("fields"))) {
				JsonRecord f = object(o);
				boolean unique = f.get("id").equals(def.get("uniqueCodeFieldId")) || f.get("id").equals(def.get("emailAddressFieldId"));
				rows.add(f.get("name") + "|" + f.get("internalName") + "|" + f.get("dataType") + "|{{" + prefix + ".Field("
						+ f.get("internalName") + ")}}|" + (unique ? "u" : "") + "|#" + f.get("id"));
			}
		} else
			for (JsonRecord f : collections.get(entity.equals("contacts") ? "assets/contact/field" : "assets/account/field").records
					.values()) {
				String internal = str(f.get("internalName"));
				rows.add(f.get("name") + "|" + internal + "|" + f.get("dataType") + "|{{" + prefix + ".Field(" + internal + ")}}|"
						+ (internal.matches("C_EmailAddress|M_CompanyName") ? "nu" : "") + "|"
						+ ALIAS.getOrDefault(internal.toLowerCase(), "#" + f.get("id")));
			}
		if (!entity.equals("activities"))
			rows.addAll(List.of("CreatedAt|date|{{" + prefix + ".CreatedAt}}|r|createdAt", "UpdatedAt|date|{{" + prefix
					+ ".UpdatedAt}}|r|updatedAt"));
		return rows.stream().map(BulkField::new).toList();
	}

	/** The bulk field with this statement, a lead score of a known model included; null when there is none. */
	BulkField bulkField(String entity, String stmt) {
		Matcher matcher = match("\\{\\{Contact\\.LeadScore\\.Model\\[(\\d+)]\\.(Rating|ProfileScore|EngagementScore)}}", stmt);
		if (entity.equals("contacts") && matcher.matches() && models.containsKey(matcher.group(1)))
			return new BulkField(matcher.group(2) + "|" + (matcher.group(2).equals("Rating") ? "text" : "number") + "|" + stmt + "|r|@"
					+ matcher.group(2));
		for (BulkField f : bulkFields(entity))
			if (f.stmt.equalsIgnoreCase(stmt))
				return f;
		return null;
	}

	/** A record's value for a bulk field, datetimes as "yyyy-MM-dd HH:mm:ss" (UTC). */
	Object bulkValue(JsonRecord record, BulkField field) {
		String v = null;
		if (field.key.startsWith("#"))
			v = fieldValue(record, field.key.substring(1));
		else if (record.get(field.key) != null)
			v = str(record.get(field.key));
		if (field.key.equals("@type"))
			v = "ExternalActivity".equals(record.get("type")) ? "ExternalActivity" : str(record.get("activityType"));
		else if (field.key.startsWith("@")) {
			// The scoring model's rule: profile from filled profile fields, engagement from the contact's activities.
			int profile = 0, engagement = 0;
			// Every model scores by this one fixed rule: 20 points for each of these five fields
			// that is filled, and 20 per activity of the contact, capped at 100. The service
			// instead scores each model by the criteria set up in that model.
			for (String k : List.of("emailAddress", "firstName", "lastName", "title", "accountName"))
				profile += str(record.get(k)).isEmpty() ? 0 : 20;
			for (JsonRecord a : collections.get("data/activity").records.values())
				engagement = Math.min(100, engagement + (record.get("id").equals(a.get("contactId")) ? 20 : 0));
			if (field.key.equals("@ProfileScore"))
				v = "" + profile;
			else if (field.key.equals("@EngagementScore"))
				v = "" + engagement;
			else
				v = "DCBAA".charAt(profile / 25) + "" + "43211".charAt(engagement / 25);
		}
		return v != null && field.type.equals("date") && v.matches("\\d+") ? LocalDateTime.ofEpochSecond(Long.parseLong(v), 0,
				ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) : v;
	}

	/** Parses a bulk filter: '{{statement}}' operator 'value' terms joined by AND and OR, with parentheses. */
	Predicate<JsonRecord> filter(String entity, String text) {
		int[] at = { 0 };
		Predicate<JsonRecord> predicate = text.isBlank() ? r -> true : chain(entity, text, at, false);
		skip(text, at);
		if (at[0] < text.length())
			throw invalid("filter", "FilterSyntaxRequirement");
		return predicate;
	}

	Predicate<JsonRecord> chain(String entity, String text, int[] at, boolean and) {
		Predicate<JsonRecord> predicate = and ? term(entity, text, at) : chain(entity, text, at, true);
		while (word(text, at, and ? "AND" : "OR"))
			predicate = and ? predicate.and(term(entity, text, at)) : predicate.or(chain(entity, text, at, true));
		return predicate;
	}

	Predicate<JsonRecord> term(String entity, String text, int[] at) {
		skip(text, at);
		if (text.startsWith("(", at[0])) {
			at[0]++;
			Predicate<JsonRecord> predicate = chain(entity, text, at, false);
			skip(text, at);
			if (!text.startsWith(")", at[0]++))
				throw invalid("filter", "FilterSyntaxRequirement");
			return predicate;
		}
		boolean quote = text.startsWith("'", at[0]);
		BulkField field = quote ? bulkField(entity, quoted(text, at)) : null;
		skip(text, at);
		String op = operator(text, at);
		skip(text, at);
		if (field == null || op == null || !text.startsWith("'", at[0]))
			throw invalid("filter", field == null && quote ? "StatementRequirement" : "FilterSyntaxRequirement");
		String v = quoted(text, at);
		return r -> {
			Object raw = field.key.matches("[@#].*") ? bulkValue(r, field) : r.get(field.key);
			return test(raw == null ? null : str(raw), op, v, ZoneOffset.UTC);
		};
	}

	static void skip(String text, int[] at) {
		while (at[0] < text.length() && Character.isWhitespace(text.charAt(at[0])))
			at[0]++;
	}

	static boolean word(String text, int[] at, String expected) {
		skip(text, at);
		boolean found = text.regionMatches(true, at[0], expected, 0, expected.length())
				&& !text.substring(at[0] + expected.length()).matches("(?s)\\w.*");
		at[0] += found ? expected.length() : 0;
		return found;
	}

	// OAuth

	Object oauth(String method, String path, Map<String, String> parameters, String text, String auth) {
		// A valid request is answered at once with a redirect carrying a fresh code, with no
		// sign-in or consent page, whereas the service makes the user log in and approve the
		// client first.
		if (path.equals("authorize") && method.equals("GET")) {
			String redirect = parameters.getOrDefault("redirect_uri", "");
			if (!clientId.equals(parameters.get("client_id")) || !"code".equals(parameters.get("response_type")) || redirect.isEmpty())
				throw new StatusAnswer(400, obj("error", "invalid_request"));
			String code = UUID.randomUUID().toString();
			codes.put(code, redirect);
			StatusAnswer e = new StatusAnswer(302, null);
			e.location = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code + (parameters.get("state") == null ? ""
					: "&state=" + URLEncoder.encode(parameters.get("state"), StandardCharsets.UTF_8));
			throw e;
		}
		if (!path.equals("token") || !method.equals("POST"))
			throw noSuch(method, "/auth/oauth2/" + path);
		if (!basic(clientId, clientSecret).equals(auth))
			throw new StatusAnswer(401, obj("error", "invalid_client"));
		Map<String, String> form = new HashMap<>();
		if (text.trim().startsWith("{"))
			object(parse(text)).forEach((k, v) -> form.put(k, str(v)));
		else
			form.putAll(query(text));
		String grant = str(form.get("grant_type")), redirect = codes.remove(str(form.get("code")));
		if (!grant.matches("authorization_code|refresh_token"))
			throw new StatusAnswer(400, obj("error", "unsupported_grant_type"));
		if (grant.equals("authorization_code") ? redirect == null || !redirect.equals(form.getOrDefault("redirect_uri", redirect))
				: !refreshTokens.containsKey(str(form.get("refresh_token"))))
			throw new StatusAnswer(400, obj("error", "invalid_grant"));
		tokens.remove(refreshTokens.remove(str(form.get("refresh_token"))));
		String access = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
		tokens.put(access, System.currentTimeMillis() + 28800 * 1000L);
		refreshTokens.put(refresh, access);
		return obj("access_token", access, "token_type", "bearer", "expires_in", 28800, "refresh_token", refresh);
	}

	// JSON (strings, numbers and booleans are read as text)

	static JsonRecord obj(Object... keysAndValues) {
		JsonRecord record = new JsonRecord();
		for (int i = 0; i < keysAndValues.length; i += 2)
			record.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return record;
	}

	@SuppressWarnings("unchecked")
	static JsonRecord object(Object value) {
		if (value != null && !(value instanceof Map))
			throw invalid("body", "ObjectRequirement");
		return value == null ? new JsonRecord() : (JsonRecord) value;
	}

	@SuppressWarnings("unchecked")
	static List<Object> list(Object value) {
		return value instanceof List ? (List<Object>) value : List.of();
	}

	static String str(Object value) {
		if (value == null)
			return "";
		return value instanceof Map || value instanceof List ? json(value) : value.toString();
	}

	static long num(String text, long fallback) {
		try {
			return Long.parseLong(text.trim());
		} catch (RuntimeException e) {
			return fallback;
		}
	}

	static String json(Object value) {
		StringBuilder b = new StringBuilder();
		write(b, value);
		return b.toString();
	}

	static void write(StringBuilder builder, Object value) {
		if (value == null || value instanceof Number || value instanceof Boolean)
			builder.append(value);
		else if (value instanceof Map || value instanceof List) {
			boolean map = value instanceof Map;
			builder.append(map ? '{' : '[');
			for (Object e : map ? ((Map<?, ?>) value).entrySet() : (List<?>) value) {
				if (builder.charAt(builder.length() - 1) != (map ? '{' : '['))
					builder.append(',');
				write(builder, map ? ((Map.Entry<?, ?>) e).getKey() : e);
				if (map)
					write(builder.append(':'), ((Map.Entry<?, ?>) e).getValue());
			}
			builder.append(map ? '}' : ']');
		} else {
			builder.append('"');
			for (char c : value.toString().toCharArray())
				if (c == '"' || c == '\\')
					builder.append("\\" + c);
				else if (c < 0x20)
					builder.append(String.format("\\u%04x", (int) c));
				else
					builder.append(String.valueOf(c));
			builder.append('"');
		}
	}

	static Object parse(String text) {
		int[] at = { 0 };
		try {
			Object o = value(text, at);
			skip(text, at);
			if (at[0] == text.length())
				return o;
		} catch (RuntimeException e) {
			// answered below
		}
		throw invalid("body", "JsonRequirement");
	}

	static Object value(String text, int[] at) {
		skip(text, at);
		char c = text.charAt(at[0]);
		if (c == '{' || c == '[') {
			JsonRecord map = new JsonRecord();
			List<Object> l = new ArrayList<>();
			char end = c == '{' ? '}' : ']';
			at[0]++;
			skip(text, at);
			if (text.charAt(at[0]) == end && ++at[0] > 0)
				return c == '{' ? map : l;
			while (true) {
				if (c == '[')
					l.add(value(text, at));
				else {
					String k = (String) value(text, at);
					skip(text, at);
					if (text.charAt(at[0]++) != ':')
						throw new IllegalArgumentException();
					map.put(k, value(text, at));
				}
				skip(text, at);
				char n = text.charAt(at[0]++);
				if (n == end)
					return c == '{' ? map : l;
				if (n != ',')
					throw new IllegalArgumentException();
			}
		}
		if (c == '"') {
			StringBuilder b = new StringBuilder();
			for (at[0]++; text.charAt(at[0]) != '"'; at[0]++) {
				char ch = text.charAt(at[0]);
				if (ch == '\\') {
					ch = text.charAt(++at[0]);
					if (ch == 'u') {
						ch = (char) Integer.parseInt(text.substring(at[0] + 1, at[0] + 5), 16);
						at[0] += 4;
					} else if ("bfnrt".indexOf(ch) >= 0)
						ch = "\b\f\n\r\t".charAt("bfnrt".indexOf(ch));
				}
				b.append(ch);
			}
			at[0]++;
			return b.toString();
		}
		int start = at[0];
		while (at[0] < text.length() && ",}] \t\r\n".indexOf(text.charAt(at[0])) < 0)
			at[0]++;
		String t = text.substring(start, at[0]);
		if (!t.matches("null|true|false|-?\\d+(\\.\\d+)?([eE][-+]?\\d+)?"))
			throw new IllegalArgumentException();
		return t.equals("null") ? null : t;
	}
}
