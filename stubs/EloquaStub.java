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

public class EloquaStub {
	static final String READ_ONLY = " id type createdat createdby updatedat updatedby accessedat currentstatus depth permissions submittedat ";
	static final ZoneId EASTERN = ZoneId.of("America/New_York");
	/** Contact, account and campaign fields the service keeps as top-level properties: internal name to property. */
	static final Map<String, String> ALIAS = new HashMap<>();

	final String company, user, password, clientId, clientSecret;
	final HttpServer server;
	int nextId = 1;
	final Map<String, Coll> colls = new LinkedHashMap<>();
	final Coll responses = new Coll("campaignResponses", "CampaignResponse", null);
	final Map<String, String> codes = new HashMap<>(), refreshTokens = new HashMap<>();
	String segment;
	final Map<String, Long> tokens = new HashMap<>();
	final Map<String, Rec> subs = new HashMap<>(), models = new LinkedHashMap<>(), defs = new LinkedHashMap<>(),
			syncs = new LinkedHashMap<>();
	final Map<String, List<Object>> staged = new HashMap<>(), syncRows = new HashMap<>(), syncLogs = new HashMap<>();

	/** A JSON object. */
	static final class Rec extends LinkedHashMap<String, Object> {
		Rec() {
		}

		Rec(Map<String, Object> m) {
			super(m);
		}
	}

	/** One REST collection: records by id, created at base, listed at list, single records under item. */
	static final class Coll {
		final String base, type;
		String list, item;
		final List<String> props;
		String[] required = {};
		Supplier<List<Object>> fields = () -> null;
		final Map<String, Rec> recs = new LinkedHashMap<>();

		Coll(String base, String type, String props) {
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
	static final class BF {
		final String name, internal, type, stmt, flags, key;

		BF(String row) {
			String[] f = row.split("\\|");
			int i = f.length - 5;
			name = f[0];
			internal = f[i];
			type = f[i + 1];
			stmt = f[i + 2];
			flags = f[i + 3];
			key = f[i + 4];
		}

		Rec json(String uri) {
			return obj("name", name, "internalName", internal, "dataType", type, "statement", stmt, "hasReadOnlyConstraint",
					flags.contains("r"), "hasNotNullConstraint", flags.contains("n"), "hasUniquenessConstraint", flags.contains("u"), "uri", uri);
		}
	}

	/** An answer other than 200: status, JSON body (null for none) and an optional Location. */
	static final class Err extends RuntimeException {
		final int code;
		final Object body;
		String location;

		Err(int code, Object body) {
			super(null, null, false, false);
			this.code = code;
			this.body = body;
		}
	}

	public static void main(String[] args) throws IOException {
		EloquaStub s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8099, args.length > 1 ? List.of(args).subList(1, args.length)
				.toArray(new String[0]) : new String[0]);
		System.out.println("Eloqua stand-in on http://127.0.0.1:" + s.port() + " as " + s.company + "\\" + s.user + ":" + s.password);
	}

	/** Starts the stand-in on 127.0.0.1:port (0 = a free port); conf may give company, user, password, client id and secret. */
	public static EloquaStub start(int port, String... conf) throws IOException {
		return new EloquaStub(port, conf);
	}

	EloquaStub(int port, String[] c) throws IOException {
		company = c.length > 0 ? c[0] : "TestCompany";
		user = c.length > 1 ? c[1] : "TestUser";
		password = c.length > 2 ? c[2] : "TestPassword";
		clientId = c.length > 3 ? c[3] : "test-client";
		clientSecret = c.length > 4 ? c[4] : "test-secret";
		seed();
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

	Coll coll(String base, String type, String props, String... required) {
		Coll c = new Coll(base, type, props);
		c.required = required;
		colls.put(base, c);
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

	Supplier<List<Object>> fieldColl(String base, String type, String... rows) {
		Coll c = coll(base, type, null);
		for (Object f : fields(type, rows))
			c.recs.put(str(object(f).get("id")), object(f));
		return () -> new ArrayList<>(c.recs.values());
	}

	void seed() {
		coll("data/contact", "Contact", "emailAddress firstName lastName accountName address1 city province postalCode "
				+ "country businessPhone mobilePhone title salesPerson isSubscribed isBounceback bouncebackDate subscriptionDate "
				+ "unsubscriptionDate accountId", "emailAddress").fields = fieldColl("assets/contact/field", "ContactField",
						"100001|Email Address|C_EmailAddress|text|emailAddress", "100002|First Name|C_FirstName|text|firstName",
						"100003|Last Name|C_LastName|text|lastName", "100004|Company|C_Company|text|accountName",
						"100005|Address 1|C_Address1|text|address1", "100008|City|C_City|text|city",
						"100009|State or Province|C_State_Prov|text|province", "100010|Zip or Postal Code|C_Zip_Postal|text|postalCode",
						"100011|Country|C_Country|text|country", "100012|Business Phone|C_BusPhone|text|businessPhone",
						"100013|Mobile Phone|C_MobilePhone|text|mobilePhone", "100015|Title|C_Title|text|title",
						"100016|Salesperson|C_SalesPerson|text|salesPerson", "100017|Lead Source|C_Lead_Source1|text",
						"100019|Date of Birth|C_Birth_Date1|date", "100020|Annual Revenue|C_Annual_Revenue1|number");
		coll("data/account", "Account", "name address1 city province postalCode country businessPhone", "name").fields =
				fieldColl("assets/account/field", "AccountField", "100101|Company Name|M_CompanyName|text|name",
						"100102|Address 1|M_Address1|text|address1", "100105|City|M_City|text|city",
						"100106|State or Province|M_State_Prov|text|province", "100107|Zip or Postal Code|M_Zip_Postal|text|postalCode",
						"100108|Country|M_Country|text|country", "100109|Business Phone|M_BusPhone|text|businessPhone",
						"100111|Employees|M_Employees1|number");
		coll("assets/campaign", "Campaign", "name description startAt endAt campaignType product region elements", "name").fields =
				fieldColl("assets/campaign/field", "CampaignField", "100201|Campaign Type|Campaign Type|text|campaignType", "100202|Product|Product|text|product",
						"100203|Region|Region|text|region");
		coll("assets/customObject", "CustomObject", "name description fields uniqueCodeFieldId displayNameFieldId", "name");
		coll("assets/form", "Form", "name description htmlName elements processingSteps", "name");
		coll("assets/eventRegistration", "EventRegistration", "name description fields emailAddressFieldId", "name");
		coll("assets/email", "Email", "name subject htmlContent emailGroupId senderName senderEmail replyToEmail plainText folderId", "name");
		coll("assets/email/deployment", "EmailDeployment", null);
		coll("assets/email/group", "EmailGroup", "name description", "name");
		coll("assets/external", "ExternalAsset", "name description externalAssetTypeId folderId", "name");
		coll("assets/optionList", "OptionList", "name description elements", "name");
		coll("assets/contact/list", "ContactList", null, "name");
		coll("assets/landingPage", "LandingPage", null);
		coll("data/visitor", "Visitor", null);
		coll("data/activity", "ExternalActivity", "activityType name contactId campaignId assetType assetName activityDate", "contactId",
				"activityType");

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
		colls.get("assets/campaign").recs.put(campaign, stamp(obj("name", "Spring Launch", "elements", List.of(obj("type",
				"CampaignSegment", "id", id(), "name", "Everyone", "segmentId", segment), obj("type", "CampaignEmail", "id", id(), "name",
						"Launch Email", "emailId", email))), "Campaign", campaign));
		for (String a : List.of("EmailSend|1705312800|Email|Launch Email", "EmailOpen|1705316400|Email|Launch Email", "EmailClickthrough|"
				+ "1705320000|Email|Launch Email", "FormSubmit|1705406400|Form|Signup", "CampaignMembership|1705309200|Campaign|Spring Launch")) {
			String[] f = a.split("\\|");
			String aid = id();
			colls.get("data/activity").recs.put(aid, stamp(obj("activityType", f[0], "activityDate", f[1], "contactId", contact,
					"assetType", f[2], "assetName", f[3], "campaignId", campaign), "Activity", aid));
		}
		create("assets/landingPage", obj("name", "Launch Page"));
		String visitor = id();
		colls.get("data/visitor").recs.put(visitor, stamp(obj("visitorId", visitor, "contactId", contact), "Visitor", visitor));
		String response = id();
		responses.recs.put(response, stamp(obj("contactId", contact, "campaignId", campaign, "status", "Responded"), "CampaignResponse",
				response));
	}

	String create(String base, Rec body) {
		return (String) post(colls.get(base), body).get("id");
	}

	static Rec stamp(Rec r, String type, String id) {
		Rec m = obj("type", type, "id", id, "createdAt", secs(), "updatedAt", secs());
		m.putAll(r);
		return m;
	}

	// HTTP

	void handle(HttpExchange ex) throws IOException {
		int code = 200;
		Object body;
		String location = null;
		try {
			String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			synchronized (this) {
				body = route(ex.getRequestMethod(), URLDecoder.decode(ex.getRequestURI().getRawPath(), StandardCharsets.UTF_8),
						query(ex.getRequestURI().getRawQuery()), text, ex.getRequestHeaders().getFirst("Authorization"));
			}
		} catch (Err e) {
			code = e.code;
			body = e.body;
			location = e.location;
		} catch (RuntimeException e) {
			code = 500;
			body = error("Error", String.valueOf(e));
		}
		byte[] out = body == null ? new byte[0] : json(body).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		if (location != null)
			ex.getResponseHeaders().set("Location", location);
		ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		for (String p : raw == null ? new String[0] : raw.split("&"))
			if (p.indexOf('=') > 0)
				q.put(URLDecoder.decode(p.substring(0, p.indexOf('=')), StandardCharsets.UTF_8).toLowerCase(),
						URLDecoder.decode(p.substring(p.indexOf('=') + 1), StandardCharsets.UTF_8));
		return q;
	}

	Object route(String m, String path, Map<String, String> q, String text, String auth) {
		if (path.startsWith("/auth/oauth2/"))
			return oauth(m, path.substring(13), q, text, auth);
		if (!path.startsWith("/api/REST/2.0/") && !path.startsWith("/api/bulk/2.0/"))
			throw noSuch(m, path);
		if (!authorized(auth))
			throw new Err(401, error("Unauthorized", "The credentials or the access token are not valid."));
		Object body = text.isBlank() ? null : parse(text);
		return path.startsWith("/api/REST/") ? rest(m, path.substring(14), q, body) : bulk(m, path.substring(13), q, body);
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

	static Err invalid(String property, String requirement) {
		return new Err(400, List.of(obj("type", "ObjectValidationError", "property", property, "requirement", obj("type", requirement))));
	}

	static Err notFound(String what) {
		return new Err(404, error("ObjectNotFoundError", what + " was not found."));
	}

	static Err noSuch(String m, String p) {
		return new Err(404, error("NotFound", "No such endpoint: " + m + " " + p));
	}

	// REST

	Object rest(String m, String p, Map<String, String> q, Object body) {
		Coll contacts = colls.get("data/contact"), activities = colls.get("data/activity");
		Matcher x;
		if ((x = match("data/contact/(\\d+)/email/group(s|/(\\d+))/subscription", p)).matches()) {
			Coll groups = colls.get("assets/email/group");
			record(contacts, x.group(1));
			List<Rec> l = new ArrayList<>();
			for (String g : groups.recs.keySet())
				l.add(subscription(x.group(1), g));
			if (x.group(3) == null)
				return page(l, q, false);
			record(groups, x.group(3));
			if (m.equals("PUT")) {
				String s = str(object(body).get("isSubscribed")).toLowerCase();
				if (!s.matches("true|false"))
					throw invalid("isSubscribed", "BooleanRequirement");
				subscribe(x.group(1), x.group(3), s);
			}
			return subscription(x.group(1), x.group(3));
		}
		if ((x = match("data/activities/contact/(\\d+)/(automation/)?(\\w+)", p)).matches() && m.equals("GET")) {
			record(contacts, x.group(1));
			String t = x.group(3);
			long from = num(q.get("startat"), 0), to = num(q.get("endat"), Long.MAX_VALUE);
			List<Rec> l = new ArrayList<>();
			for (Rec a : activities.recs.values()) {
				boolean kind = "ExternalActivity".equals(a.get("type")) ? t.equalsIgnoreCase("externalActivity")
						: t.equalsIgnoreCase(str(a.get("activityType"))) || t.equalsIgnoreCase("Email" + a.get("activityType"));
				long at = num(str(a.get("activityDate")), 0);
				if (kind && x.group(1).equals(a.get("contactId")) && at >= from && at <= to) {
					Rec o = new Rec(a);
					o.put("contact", a.get("contactId"));
					l.add(o);
				}
			}
			return page(l, q, false).get("elements");
		}
		if ((x = match("data/contacts/segment/(\\d+)", p)).matches() && m.equals("GET")) {
			if (!x.group(1).equals(segment))
				throw notFound("Segment " + x.group(1));
			return list(contacts, contacts.recs.values(), q);
		}
		if ((x = match("data/contacts/campaign/element/(\\d+)", p)).matches() && m.equals("GET")) {
			// The members of a campaign element are the contacts with a membership activity in its campaign.
			String campaign = null;
			for (Rec c : colls.get("assets/campaign").recs.values())
				for (Object e : list(c.get("elements")))
					if (x.group(1).equals(object(e).get("id")))
						campaign = str(c.get("id"));
			if (campaign == null)
				throw notFound("Campaign element " + x.group(1));
			Map<String, Rec> members = new LinkedHashMap<>();
			for (Rec a : activities.recs.values())
				if ("CampaignMembership".equals(a.get("activityType")) && campaign.equals(a.get("campaignId"))
						&& contacts.recs.containsKey(str(a.get("contactId"))))
					members.put(str(a.get("contactId")), contacts.recs.get(str(a.get("contactId"))));
			return list(contacts, members.values(), q);
		}
		for (Coll c : colls.values()) {
			if (p.equals(c.list) && m.equals("GET"))
				return list(c, c.recs.values(), q);
			if (p.equals(c.base) && m.equals("POST"))
				throw new Err(201, post(c, object(body)));
		}
		for (Coll c : colls.values())
			if (p.startsWith(c.item) && p.indexOf('/', c.item.length()) < 0) {
				String id = p.substring(c.item.length());
				Rec r = record(c, id);
				if (m.equals("GET"))
					return depth(r, q.get("depth"));
				if (m.equals("DELETE")) {
					c.recs.remove(id);
					colls.values().removeIf(d -> d.base.matches("data/(customObject|eventRegistration|form)/" + id + "(/instance)?"));
					return null;
				}
				if (m.equals("PUT")) {
					Rec n = new Rec(r);
					apply(c, n, object(body));
					n.put("updatedAt", secs());
					check(c, n);
					c.recs.put(id, n);
					return n;
				}
			}
		throw noSuch(m, p);
	}

	static Matcher match(String regex, String s) {
		return Pattern.compile(regex).matcher(s);
	}

	static Rec record(Coll c, String id) {
		Rec r = c.recs.get(id);
		if (r == null)
			throw notFound(c.type + " " + id);
		return r;
	}

	Rec subscription(String contact, String group) {
		Rec s = subs.getOrDefault(contact + "/" + group, obj("isSubscribed", "false"));
		return obj("type", "EmailGroupSubscription", "contactId", contact, "emailGroup", obj("type", "EmailGroup", "id", group, "name",
				colls.get("assets/email/group").recs.get(group).get("name")), "isSubscribed", s.get("isSubscribed"), "updatedAt",
				s.get("updatedAt"));
	}

	void subscribe(String contact, String group, String status) {
		subs.put(contact + "/" + group, obj("isSubscribed", status, "updatedAt", secs()));
	}

	/** Creates a record of c from body; a new custom object, form or event registration also opens its data collection. */
	Rec post(Coll c, Rec body) {
		String id = id();
		Rec r = stamp(new Rec(), c.type, id);
		if (c.type.equals("FormData"))
			r.put("submittedAt", r.get("createdAt"));
		apply(c, r, body);
		check(c, r);
		c.recs.put(id, r);
		Supplier<List<Object>> fields = () -> list(c.recs.getOrDefault(id, r).get(c.type.equals("Form") ? "elements" : "fields"));
		if (c.type.equals("CustomObject"))
			coll("data/customObject/" + id + "/instance", "CustomObjectData", "contactId accountId name uniqueCode isMapped").fields = fields;
		if (c.type.equals("EventRegistration"))
			coll("data/eventRegistration/" + id + "/instance", "EventRegistrationData", "contactId name uniqueCode").fields = fields;
		if (c.type.equals("Form")) {
			Coll d = coll("data/form/" + id, "FormData", "contactId");
			d.list = d.base;
			d.item = d.base + "/datarow/";
			d.fields = fields;
		}
		return r;
	}

	/** Copies the writable properties of body into r: names in any case, read-only and unknown ones ignored. */
	void apply(Coll c, Rec r, Rec body) {
		body.forEach((k, v) -> {
			if (k.equalsIgnoreCase("fieldValues")) {
				List<Object> fv = new ArrayList<>(list(r.get("fieldValues")));
				for (Object o : list(v)) {
					String id = str(object(o).get("id"));
					fv.removeIf(f -> object(f).get("id").equals(id));
					if (object(o).get("value") != null)
						fv.add(obj("type", "FieldValue", "id", id, "value", object(o).get("value")));
				}
				r.put("fieldValues", fv);
			} else if (!READ_ONLY.contains(" " + k.toLowerCase() + " "))
				for (String p : c.props == null ? List.of(k) : c.props)
					if (p.equalsIgnoreCase(k))
						r.put(p, v);
		});
		for (String k : List.of("fields", "elements"))
			if (c.type.matches("CustomObject|Form|EventRegistration"))
				for (Object o : list(r.get(k))) {
					object(o).computeIfAbsent("id", n -> id());
					if (k.equals("fields"))
						object(o).putIfAbsent("internalName", str(object(o).get("name")).replaceAll("\\W", "_") + "1");
				}
	}

	/** The service's checks of a record before it is stored. */
	void check(Coll c, Rec r) {
		for (String q : c.required)
			if (str(r.get(q)).isEmpty())
				throw invalid(q, "NotNullRequirement");
		List<Object> fields = c.fields.get();
		for (Object o : list(r.get("fieldValues")))
			if (fields == null || fields.stream().noneMatch(f -> object(f).get("id").equals(object(o).get("id"))))
				throw invalid("fieldValues", "FieldExistsRequirement");
		if (c.type.equals("Contact")) {
			String email = str(r.get("emailAddress"));
			if (!email.matches("[^@\\s]+@[^@\\s]+"))
				throw invalid("emailAddress", "EmailAddressRequirement");
			for (Rec o : c.recs.values())
				if (!o.get("id").equals(r.get("id")) && email.equalsIgnoreCase(str(o.get("emailAddress"))))
					throw invalid("emailAddress", "UniquenessRequirement");
			r.put("name", email);
		}
		if (c.type.equals("ExternalActivity") && !colls.get("data/contact").recs.containsKey(str(r.get("contactId"))))
			throw invalid("contactId", "ContactExistsRequirement");
		if (c.type.equals("OptionList"))
			for (Object o : list(r.get("elements")))
				if (str(object(o).get("displayName")).isEmpty() || object(o).get("value") == null)
					throw invalid("elements", "OptionRequirement");
	}

	/** A list answer with search, lastUpdatedAt, startAt/endAt (on submittedAt), orderBy/sort, depth, count and page applied. */
	Object list(Coll c, Collection<Rec> all, Map<String, String> q) {
		String search = q.getOrDefault("search", "").trim();
		List<String[]> terms = search.startsWith("{") ? List.of() : terms(search);
		List<Object> ids = search.startsWith("{") ? list(object(parse(search)).get("ids")) : null;
		long updated = num(q.get("lastupdatedat"), 0), from = num(q.get("startat"), 0), to = num(q.get("endat"), Long.MAX_VALUE);
		List<Rec> l = new ArrayList<>();
		for (Rec r : all) {
			long submitted = num(str(r.get("submittedAt")), 0);
			if (num(str(r.get("updatedAt")), 0) >= updated && (r.get("submittedAt") == null || submitted >= from && submitted < to)
					&& (ids == null || ids.stream().anyMatch(i -> str(i).equals(r.get("id")))) && matches(c, r, terms))
				l.add(r);
		}
		String order = q.getOrDefault("orderby", q.get("sort"));
		if (order != null && !order.isBlank()) {
			String[] o = order.trim().split("\\s+(?=(?i)(asc|desc)$)");
			int sign = o.length > 1 && o[1].equalsIgnoreCase("desc") ? -1 : 1;
			l.sort((a, b) -> sign * compare(value(c, a, o[0]), value(c, b, o[0])));
		}
		l.replaceAll(r -> depth(r, q.get("depth")));
		return page(l, q, false);
	}

	/** A REST page (elements, page, pageSize, total) or, with bulk, bulk items (items, totalResults, limit, offset, count, hasMore). */
	static Rec page(List<?> all, Map<String, String> q, boolean bulk) {
		int limit = (int) Math.max(1, Math.min(num(q.get(bulk ? "limit" : "count"), 1000), bulk ? 50000 : 1000));
		int pg = (int) Math.max(num(q.get("page"), 1), 1), offset = bulk ? (int) Math.max(0, num(q.get("offset"), 0)) : (pg - 1) * limit;
		List<?> l = new ArrayList<>(all.subList(Math.min(offset, all.size()), Math.min(all.size(), offset + limit)));
		return bulk ? obj("items", l, "totalResults", all.size(), "limit", limit, "offset", offset, "count", l.size(), "hasMore",
				offset + l.size() < all.size()) : obj("elements", l, "page", pg, "pageSize", limit, "total", all.size());
	}

	static Rec depth(Rec r, String depth) {
		if (depth == null || depth.equalsIgnoreCase("complete"))
			return r;
		Rec o = new Rec(r);
		o.entrySet().removeIf(e -> depth.equalsIgnoreCase("minimal") ? !e.getKey().matches("type|id|name|createdAt|updatedAt")
				: e.getValue() instanceof List);
		return o;
	}

	/** The terms of a search: name, operator and quoted value, written one after the other. */
	static List<String[]> terms(String s) {
		List<String[]> l = new ArrayList<>();
		int[] at = { 0 };
		for (skip(s, at); at[0] < s.length(); skip(s, at)) {
			int start = at[0];
			while (at[0] < s.length() && "=!<>~".indexOf(s.charAt(at[0])) < 0)
				at[0]++;
			String name = s.substring(start, at[0]).trim(), op = operator(s, at);
			if (name.isEmpty() || op == null || !s.startsWith("'", at[0]))
				throw invalid("search", "SearchSyntaxRequirement");
			l.add(new String[] { name, op, quoted(s, at) });
		}
		return l;
	}

	static String operator(String s, int[] at) {
		for (String op : new String[] { ">=", "<=", "!=", "=", ">", "<", "~" })
			if (s.startsWith(op, at[0])) {
				at[0] += op.length();
				return op;
			}
		return null;
	}

	/** A '...' value: \x stands for x and '' for '. */
	static String quoted(String s, int[] at) {
		StringBuilder b = new StringBuilder();
		for (int i = at[0] + 1; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch == '\'' && !s.startsWith("''", i)) {
				at[0] = i + 1;
				return b.toString();
			}
			b.append((ch == '\\' && i + 1 < s.length()) || ch == '\'' ? s.charAt(++i) : ch);
		}
		throw invalid("search", "QuoteRequirement");
	}

	/**
	 * All terms must hold; several '=' terms on one name (an IN list) hold when one of them does. As the driver writes them, the
	 * dates of a data/ search are Eastern and the others UTC.
	 */
	boolean matches(Coll c, Rec r, List<String[]> terms) {
		Map<String, Boolean> eq = new HashMap<>();
		for (String[] t : terms) {
			boolean ok = test(value(c, r, t[0]), t[1], t[2], c.base.startsWith("data/") ? EASTERN : ZoneOffset.UTC);
			if (t[1].equals("="))
				eq.merge(t[0].toLowerCase(), ok, Boolean::logicalOr);
			else if (!ok)
				return false;
		}
		return !eq.containsValue(false);
	}

	/** A named value of a REST record: a top-level property, or a field by id, name or internal name. */
	static String value(Coll c, Rec r, String name) {
		for (Map.Entry<String, Object> e : r.entrySet())
			if (e.getKey().equalsIgnoreCase(name) && !(e.getValue() instanceof Map || e.getValue() instanceof List))
				return str(e.getValue());
		List<Object> fields = c.fields.get();
		for (Object o : fields == null ? List.of() : fields)
			for (String k : List.of("id", "name", "internalName", "htmlName"))
				if (name.equalsIgnoreCase(str(object(o).get(k)))) {
					String prop = ALIAS.get(str(object(o).get("internalName")).toLowerCase());
					return prop != null ? str(r.get(prop)) : fieldValue(r, str(object(o).get("id")));
				}
		return fieldValue(r, name);
	}

	static String fieldValue(Rec r, String id) {
		for (Object o : list(r.get("fieldValues")))
			if (id.equals(object(o).get("id")))
				return str(object(o).get("value"));
		return null;
	}

	/** Compares a stored value with a filter value; datetime text is read in zone when the stored value is Unix seconds. */
	static boolean test(String a, String op, String v, ZoneId zone) {
		if (v.equals("NULL"))
			return op.equals("=") == (a == null || a.isEmpty());
		if (op.equals("~"))
			return a != null && Pattern.compile(Pattern.quote(v).replace("*", "\\E.*\\Q").replace("%", "\\E.*\\Q"),
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL)
					.matcher(a).matches();
		if (a != null && a.matches("-?\\d+") && epoch(v, zone) != null)
			v = epoch(v, zone).toString();
		int c = compare(a == null ? "" : a, v);
		return op.equals("=") ? c == 0 : op.equals("!=") ? c != 0 : op.equals(">") ? c > 0 : op.equals("<") ? c < 0 : op.equals(">=")
				? c >= 0 : c <= 0;
	}

	static int compare(String a, String b) {
		if (a == null || b == null)
			return a == null ? (b == null ? 0 : -1) : 1;
		try {
			return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
		} catch (NumberFormatException e) {
			return a.compareToIgnoreCase(b);
		}
	}

	/** Unix seconds of a "yyyy-MM-dd[ HH:mm:ss]" text in zone; null when it is no such text. */
	static Long epoch(String v, ZoneId zone) {
		try {
			return v.length() == 10 ? LocalDate.parse(v).atStartOfDay(zone).toEpochSecond()
					: LocalDateTime.parse(v.replace(' ', 'T').replaceAll("(\\.\\d+)?Z?$", "")).atZone(zone).toEpochSecond();
		} catch (RuntimeException e) {
			return null;
		}
	}

	// bulk

	Object bulk(String m, String p, Map<String, String> q, Object body) {
		Matcher x;
		if (p.equals("/contacts/scoring/models") && m.equals("GET")) {
			List<String[]> t = terms(q.getOrDefault("q", ""));
			List<Object> l = new ArrayList<>(models.values());
			l.removeIf(s -> !t.stream().allMatch(term -> test(str(object(s).get(term[0])), term[1], term[2], ZoneOffset.UTC)));
			return page(l, q, true);
		}
		if (p.equals("/syncs") && m.equals("POST"))
			throw new Err(201, sync(str(object(body).get("syncedInstanceUri"))));
		if ((x = match("/syncs/(\\d+)(/data|/logs)?", p)).matches() && m.equals("GET")) {
			String uri = "/syncs/" + x.group(1);
			if (!syncs.containsKey(uri))
				throw notFound("Sync " + uri);
			return x.group(2) == null ? syncs.get(uri) : page((x.group(2).equals("/data") ? syncRows : syncLogs).get(uri), q, true);
		}
		x = match("/(contacts|accounts|activities|campaignResponses|customObjects/\\d+|events/\\d+)/(fields|exports|imports)(/\\d+)?(/data)?", p);
		if (!x.matches())
			throw noSuch(m, p);
		String entity = x.group(1), kind = x.group(2), uri = x.group(3) == null ? null : "/" + entity + "/" + kind + x.group(3);
		List<BF> fields = bfields(entity);
		List<Object> l = new ArrayList<>();
		if (uri == null && m.equals("GET")) {
			for (BF f : kind.equals("fields") ? fields : List.<BF>of())
				l.add(f.json("/" + entity + "/fields/" + f.internal));
			for (Map.Entry<String, Rec> d : defs.entrySet())
				if (d.getKey().startsWith("/" + entity + "/" + kind + "/"))
					l.add(d.getValue());
			return page(l, q, true);
		}
		if (uri == null && m.equals("POST") && !kind.equals("fields"))
			throw new Err(201, define(entity, kind, object(body)));
		if (uri == null || !defs.containsKey(uri))
			throw notFound("Definition " + p);
		if (x.group(4) != null && kind.equals("imports") && m.equals("POST")) {
			if (!(body instanceof List))
				throw invalid("data", "ArrayRequirement");
			for (Object row : list(body))
				l.add(object(row));
			staged.computeIfAbsent(uri, k -> new ArrayList<>()).addAll(l);
			throw new Err(204, null);
		}
		if (x.group(4) == null && m.equals("GET"))
			return defs.get(uri);
		if (x.group(4) == null && m.equals("DELETE")) {
			defs.remove(uri);
			staged.remove(uri);
			throw new Err(204, null);
		}
		throw noSuch(m, p);
	}

	/** Creates an export or import definition after checking its fields, filter and actions. */
	Rec define(String entity, String kind, Rec d) {
		Rec fields = object(d.get("fields"));
		if (str(d.get("name")).isEmpty() || fields.isEmpty())
			throw invalid(fields.isEmpty() ? "fields" : "name", "NotNullRequirement");
		for (Object s : fields.values())
			if (bfield(entity, str(s)) == null)
				throw invalid("fields", "StatementRequirement");
		if (kind.equals("exports"))
			filter(entity, str(d.get("filter")));
		else {
			String id = str(d.get("identifierFieldName"));
			if (!id.isEmpty() && !fields.containsKey(id))
				throw invalid("identifierFieldName", "FieldRequirement");
			for (Object a : list(d.get("syncActions"))) {
				Matcher g = match("\\{\\{EmailGroup\\[(\\d+)]}}", str(object(a).get("destination")));
				if (!g.matches() || !colls.get("assets/email/group").recs.containsKey(g.group(1))
						|| !str(object(a).get("status")).matches("subscribed|unsubscribed"))
					throw invalid("syncActions", "SyncActionRequirement");
			}
			if (entity.equals("campaignResponses") && str(d.get("serviceInstanceId")).isEmpty())
				throw invalid("serviceInstanceId", "NotNullRequirement");
			String target = str(d.get("mapDataCardsEntityType")).equalsIgnoreCase("Company") ? "accounts" : "contacts";
			if (Boolean.parseBoolean(str(d.get("mapDataCards")))
					&& (!entity.startsWith("customObjects/") || bfield(target, str(d.get("mapDataCardsEntityField"))) == null))
				throw invalid("mapDataCardsEntityField", "StatementRequirement");
		}
		String uri = "/" + entity + "/" + kind + "/" + id();
		Rec def = new Rec(d);
		def.putAll(obj("uri", uri, "createdBy", user, "createdAt", now()));
		defs.put(uri, def);
		return def;
	}

	/** Runs a sync at once: an export takes its rows, an import upserts the rows staged for it. */
	Rec sync(String instance) {
		Rec d = defs.get(instance);
		if (d == null)
			throw invalid("syncedInstanceUri", "ExistsRequirement");
		String uri = "/syncs/" + id(), entity = instance.replaceAll("^/|/(exports|imports)/\\d+$", ""), status = "success";
		List<Object> rows = new ArrayList<>(), logs = new ArrayList<>();
		try {
			if (instance.contains("/exports/")) {
				Predicate<Rec> filter = filter(entity, str(d.get("filter")));
				for (Rec r : records(entity).recs.values())
					if (filter.test(r)) {
						Rec row = new Rec();
						object(d.get("fields")).forEach((k, s) -> row.put(k, bvalue(r, bfield(entity, str(s)))));
						rows.add(row);
					}
				logs.add(log("information", "RowsExported", "Exported " + rows.size() + " rows.", rows.size()));
			} else {
				List<Object> data = staged.getOrDefault(instance, List.of());
				staged.remove(instance);
				int ok = importRows(entity, d, data, logs);
				logs.add(log("information", "RowsImported", "Imported " + ok + " of " + data.size() + " rows.", ok));
				status = ok == data.size() ? "success" : ok > 0 ? "warning" : "error";
			}
		} catch (Err e) {
			logs.add(log("error", "SyncFailed", json(e.body), 0));
			status = "error";
		}
		syncRows.put(uri, rows);
		syncLogs.put(uri, logs);
		syncs.put(uri, obj("uri", uri, "syncedInstanceUri", instance, "status", status, "createdAt", now(), "createdBy", user,
				"syncEndedAt", now()));
		return syncs.get(uri);
	}

	static Rec log(String severity, String code, String message, int count) {
		return obj("severity", severity, "statusCode", code, "message", message, "count", count, "createdAt", now());
	}

	/** Upserts rows on the identifier field, then runs the sync actions and the data-card mapping; rejected rows are logged first. */
	int importRows(String entity, Rec d, List<Object> data, List<Object> logs) {
		Coll c = records(entity);
		Rec fields = object(d.get("fields"));
		String idName = str(d.get("identifierFieldName"));
		BF key = idName.isEmpty() ? null : bfield(entity, str(fields.get(idName)));
		int ok = 0;
		for (int i = 0; i < data.size(); i++) {
			Rec row = object(data.get(i)), r = null;
			try {
				String v = str(row.get(idName));
				if (key != null && v.isEmpty())
					throw invalid(idName, "NotNullRequirement");
				for (Rec e : key == null ? List.<Rec>of() : c.recs.values())
					if (v.equalsIgnoreCase(str(bvalue(e, key))))
						r = e;
				if (key != null && r == null && key.key.equals("id"))
					throw invalid(idName, "ExistsRequirement");
				Rec n = r == null ? stamp(new Rec(), c.type, id()) : new Rec(r);
				for (Map.Entry<String, Object> f : fields.entrySet()) {
					BF b = bfield(entity, str(f.getValue()));
					String k = b.key.equals("@type") ? "activityType" : b.key, s = str(row.get(f.getKey()));
					if (b.flags.contains("r") || k.startsWith("@") || !row.containsKey(f.getKey()))
						continue;
					Object value = s.isEmpty() ? null : b.type.equals("date") && epoch(s, ZoneOffset.UTC) != null
							? epoch(s, ZoneOffset.UTC).toString() : s;
					if (k.startsWith("#"))
						apply(c, n, obj("fieldValues", List.of(obj("id", k.substring(1), "value", value))));
					else
						n.put(k, value);
				}
				if (entity.equals("campaignResponses"))
					n.put("serviceInstanceId", d.get("serviceInstanceId"));
				n.put("updatedAt", secs());
				check(c, n);
				c.recs.put(str(n.get("id")), n);
				for (Object a : list(d.get("syncActions")))
					subscribe(str(n.get("id")), str(object(a).get("destination")).replaceAll("\\D", ""),
							String.valueOf(object(a).get("status").equals("subscribed")));
				if (Boolean.parseBoolean(str(d.get("mapDataCards"))))
					mapDataCard(entity, d, n);
				ok++;
			} catch (Err e) {
				logs.add(log("warning", "RowRejected", "Row " + (i + 1) + ": " + json(e.body), 1));
			}
		}
		return ok;
	}

	/** Links a custom object record to the contact or company whose entity field equals the record's source field. */
	void mapDataCard(String entity, Rec d, Rec r) {
		boolean company = str(d.get("mapDataCardsEntityType")).equalsIgnoreCase("Company"), exact = Boolean.parseBoolean(str(d.get(
				"mapDataCardsCaseSensitiveMatch")));
		String target = company ? "accounts" : "contacts", source = "";
		for (BF f : bfields(entity))
			if (f.internal.equalsIgnoreCase(str(d.get("mapDataCardsSourceField"))))
				source = str(bvalue(r, f));
		BF field = bfield(target, str(d.get("mapDataCardsEntityField")));
		r.put("isMapped", "false");
		for (Rec e : records(target).recs.values()) {
			String v = str(bvalue(e, field));
			if (!source.isEmpty() && (exact ? v.equals(source) : v.equalsIgnoreCase(source))) {
				r.put(company ? "accountId" : "contactId", e.get("id"));
				r.put("isMapped", "true");
			}
		}
	}

	Coll records(String entity) {
		Coll c = entity.equals("campaignResponses") ? responses : colls.get(entity.equals("contacts") ? "data/contact"
				: entity.equals("accounts") ? "data/account" : entity.equals("activities") ? "data/activity"
						: entity.replaceAll("customObjects/(\\d+)", "data/customObject/$1/instance").replaceAll("events/(\\d+)",
								"data/eventRegistration/$1/instance"));
		if (c == null)
			throw notFound("Entity " + entity);
		return c;
	}

	/** The bulk fields of an entity, from the service's field definitions. */
	List<BF> bfields(String entity) {
		Matcher x = match("(customObjects|events)/(\\d+)", entity);
		String p = x.matches() ? (x.group(1).equals("events") ? "Event[" : "CustomObject[") + x.group(2) + "]" : entity.equals("contacts")
				? "Contact" : entity.equals("accounts") ? "Account" : entity.equals("activities") ? "Activity" : "CampaignResponse";
		String id = "Id|" + p.replaceAll("\\[.*", "") + "ID|number|{{" + p + ".Id}}|" + (p.equals("CampaignResponse") ? "" : "r") + "nu|id";
		List<String> rows = new ArrayList<>(List.of(id));
		if (entity.equals("activities"))
			rows.addAll(List.of("ActivityType|text|{{Activity.Type}}|n|@type", "ActivityDate|date|{{Activity.CreatedAt}}||activityDate",
					"ContactId|number|{{Activity.Contact.Id}}||contactId", "AssetType|text|{{Activity.Asset.Type}}||assetType",
					"AssetName|text|{{Activity.Asset.Name}}||assetName", "CampaignId|number|{{Activity.Campaign.Id}}||campaignId"));
		else if (entity.equals("campaignResponses"))
			rows.addAll(List.of("ContactId|number|{{CampaignResponse.Contact.Id}}|n|contactId", "CampaignId|number|"
					+ "{{CampaignResponse.Campaign.Id}}|n|campaignId", "Status|text|{{CampaignResponse.Field(Status)}}||status"));
		else if (x.matches()) {
			Rec def = record(colls.get(x.group(1).equals("events") ? "assets/eventRegistration" : "assets/customObject"), x.group(2));
			rows.add("ContactId|number|{{" + p + ".Contact.Id}}|r|contactId");
			for (Object o : list(def.get("fields"))) {
				Rec f = object(o);
				boolean unique = f.get("id").equals(def.get("uniqueCodeFieldId")) || f.get("id").equals(def.get("emailAddressFieldId"));
				rows.add(f.get("name") + "|" + f.get("internalName") + "|" + f.get("dataType") + "|{{" + p + ".Field(" + f.get("internalName")
						+ ")}}|" + (unique ? "u" : "") + "|#" + f.get("id"));
			}
		} else
			for (Rec f : colls.get(entity.equals("contacts") ? "assets/contact/field" : "assets/account/field").recs.values()) {
				String internal = str(f.get("internalName"));
				rows.add(f.get("name") + "|" + internal + "|" + f.get("dataType") + "|{{" + p + ".Field(" + internal + ")}}|"
						+ (internal.matches("C_EmailAddress|M_CompanyName") ? "nu" : "") + "|"
						+ ALIAS.getOrDefault(internal.toLowerCase(), "#" + f.get("id")));
			}
		if (!entity.equals("activities"))
			rows.addAll(List.of("CreatedAt|date|{{" + p + ".CreatedAt}}|r|createdAt", "UpdatedAt|date|{{" + p + ".UpdatedAt}}|r|updatedAt"));
		return rows.stream().map(BF::new).toList();
	}

	/** The bulk field with this statement, a lead score of a known model included; null when there is none. */
	BF bfield(String entity, String stmt) {
		Matcher x = match("\\{\\{Contact\\.LeadScore\\.Model\\[(\\d+)]\\.(Rating|ProfileScore|EngagementScore)}}", stmt);
		if (entity.equals("contacts") && x.matches() && models.containsKey(x.group(1)))
			return new BF(x.group(2) + "|" + (x.group(2).equals("Rating") ? "text" : "number") + "|" + stmt + "|r|@" + x.group(2));
		for (BF f : bfields(entity))
			if (f.stmt.equalsIgnoreCase(stmt))
				return f;
		return null;
	}

	/** A record's value for a bulk field, datetimes as "yyyy-MM-dd HH:mm:ss" (UTC). */
	Object bvalue(Rec r, BF f) {
		String v = f.key.startsWith("#") ? fieldValue(r, f.key.substring(1)) : r.get(f.key) == null ? null : str(r.get(f.key));
		if (f.key.equals("@type"))
			v = "ExternalActivity".equals(r.get("type")) ? "ExternalActivity" : str(r.get("activityType"));
		else if (f.key.startsWith("@")) {
			// The scoring model's rule: profile from filled profile fields, engagement from the contact's activities.
			int profile = 0, engagement = 0;
			for (String k : List.of("emailAddress", "firstName", "lastName", "title", "accountName"))
				profile += str(r.get(k)).isEmpty() ? 0 : 20;
			for (Rec a : colls.get("data/activity").recs.values())
				engagement = Math.min(100, engagement + (r.get("id").equals(a.get("contactId")) ? 20 : 0));
			v = f.key.equals("@ProfileScore") ? "" + profile : f.key.equals("@EngagementScore") ? "" + engagement
					: "DCBAA".charAt(profile / 25) + "" + "43211".charAt(engagement / 25);
		}
		return v != null && f.type.equals("date") && v.matches("\\d+") ? LocalDateTime.ofEpochSecond(Long.parseLong(v), 0, ZoneOffset.UTC)
				.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) : v;
	}

	/** Parses a bulk filter: '{{statement}}' operator 'value' terms joined by AND and OR, with parentheses. */
	Predicate<Rec> filter(String entity, String s) {
		int[] at = { 0 };
		Predicate<Rec> p = s.isBlank() ? r -> true : or(entity, s, at, false);
		skip(s, at);
		if (at[0] < s.length())
			throw invalid("filter", "FilterSyntaxRequirement");
		return p;
	}

	Predicate<Rec> or(String entity, String s, int[] at, boolean and) {
		Predicate<Rec> p = and ? term(entity, s, at) : or(entity, s, at, true);
		while (word(s, at, and ? "AND" : "OR"))
			p = and ? p.and(term(entity, s, at)) : p.or(or(entity, s, at, true));
		return p;
	}

	Predicate<Rec> term(String entity, String s, int[] at) {
		skip(s, at);
		if (s.startsWith("(", at[0])) {
			at[0]++;
			Predicate<Rec> p = or(entity, s, at, false);
			skip(s, at);
			if (!s.startsWith(")", at[0]++))
				throw invalid("filter", "FilterSyntaxRequirement");
			return p;
		}
		boolean quote = s.startsWith("'", at[0]);
		BF f = quote ? bfield(entity, quoted(s, at)) : null;
		skip(s, at);
		String op = operator(s, at);
		skip(s, at);
		if (f == null || op == null || !s.startsWith("'", at[0]))
			throw invalid("filter", f == null && quote ? "StatementRequirement" : "FilterSyntaxRequirement");
		String v = quoted(s, at);
		return r -> {
			Object raw = f.key.matches("[@#].*") ? bvalue(r, f) : r.get(f.key);
			return test(raw == null ? null : str(raw), op, v, ZoneOffset.UTC);
		};
	}

	static void skip(String s, int[] at) {
		while (at[0] < s.length() && Character.isWhitespace(s.charAt(at[0])))
			at[0]++;
	}

	static boolean word(String s, int[] at, String w) {
		skip(s, at);
		boolean found = s.regionMatches(true, at[0], w, 0, w.length()) && !s.substring(at[0] + w.length()).matches("(?s)\\w.*");
		at[0] += found ? w.length() : 0;
		return found;
	}

	// OAuth

	Object oauth(String m, String p, Map<String, String> q, String text, String auth) {
		if (p.equals("authorize") && m.equals("GET")) {
			String redirect = q.getOrDefault("redirect_uri", "");
			if (!clientId.equals(q.get("client_id")) || !"code".equals(q.get("response_type")) || redirect.isEmpty())
				throw new Err(400, obj("error", "invalid_request"));
			String code = UUID.randomUUID().toString();
			codes.put(code, redirect);
			Err e = new Err(302, null);
			e.location = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code + (q.get("state") == null ? "" : "&state="
					+ URLEncoder.encode(q.get("state"), StandardCharsets.UTF_8));
			throw e;
		}
		if (!p.equals("token") || !m.equals("POST"))
			throw noSuch(m, "/auth/oauth2/" + p);
		if (!basic(clientId, clientSecret).equals(auth))
			throw new Err(401, obj("error", "invalid_client"));
		Map<String, String> b = new HashMap<>();
		if (text.trim().startsWith("{"))
			object(parse(text)).forEach((k, v) -> b.put(k, str(v)));
		else
			b.putAll(query(text));
		String grant = str(b.get("grant_type")), redirect = codes.remove(str(b.get("code")));
		if (!grant.matches("authorization_code|refresh_token"))
			throw new Err(400, obj("error", "unsupported_grant_type"));
		if (grant.equals("authorization_code") ? redirect == null || !redirect.equals(b.getOrDefault("redirect_uri", redirect))
				: !refreshTokens.containsKey(str(b.get("refresh_token"))))
			throw new Err(400, obj("error", "invalid_grant"));
		tokens.remove(refreshTokens.remove(str(b.get("refresh_token"))));
		String access = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
		tokens.put(access, System.currentTimeMillis() + 28800 * 1000L);
		refreshTokens.put(refresh, access);
		return obj("access_token", access, "token_type", "bearer", "expires_in", 28800, "refresh_token", refresh);
	}

	// JSON (strings, numbers and booleans are read as text)

	static Rec obj(Object... kv) {
		Rec m = new Rec();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	@SuppressWarnings("unchecked")
	static Rec object(Object o) {
		if (o != null && !(o instanceof Map))
			throw invalid("body", "ObjectRequirement");
		return o == null ? new Rec() : (Rec) o;
	}

	@SuppressWarnings("unchecked")
	static List<Object> list(Object o) {
		return o instanceof List ? (List<Object>) o : List.of();
	}

	static String str(Object o) {
		return o == null ? "" : o instanceof Map || o instanceof List ? json(o) : o.toString();
	}

	static long num(String s, long def) {
		try {
			return Long.parseLong(s.trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	static String json(Object o) {
		StringBuilder b = new StringBuilder();
		write(b, o);
		return b.toString();
	}

	static void write(StringBuilder b, Object o) {
		if (o == null || o instanceof Number || o instanceof Boolean)
			b.append(o);
		else if (o instanceof Map || o instanceof List) {
			boolean map = o instanceof Map;
			b.append(map ? '{' : '[');
			for (Object e : map ? ((Map<?, ?>) o).entrySet() : (List<?>) o) {
				if (b.charAt(b.length() - 1) != (map ? '{' : '['))
					b.append(',');
				write(b, map ? ((Map.Entry<?, ?>) e).getKey() : e);
				if (map)
					write(b.append(':'), ((Map.Entry<?, ?>) e).getValue());
			}
			b.append(map ? '}' : ']');
		} else {
			b.append('"');
			for (char c : o.toString().toCharArray())
				b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
			b.append('"');
		}
	}

	static Object parse(String s) {
		int[] at = { 0 };
		try {
			Object o = value(s, at);
			skip(s, at);
			if (at[0] == s.length())
				return o;
		} catch (RuntimeException e) {
			// answered below
		}
		throw invalid("body", "JsonRequirement");
	}

	static Object value(String s, int[] at) {
		skip(s, at);
		char c = s.charAt(at[0]);
		if (c == '{' || c == '[') {
			Rec m = new Rec();
			List<Object> l = new ArrayList<>();
			char end = c == '{' ? '}' : ']';
			at[0]++;
			skip(s, at);
			if (s.charAt(at[0]) == end && ++at[0] > 0)
				return c == '{' ? m : l;
			while (true) {
				if (c == '[')
					l.add(value(s, at));
				else {
					String k = (String) value(s, at);
					skip(s, at);
					if (s.charAt(at[0]++) != ':')
						throw new IllegalArgumentException();
					m.put(k, value(s, at));
				}
				skip(s, at);
				char n = s.charAt(at[0]++);
				if (n == end)
					return c == '{' ? m : l;
				if (n != ',')
					throw new IllegalArgumentException();
			}
		}
		if (c == '"') {
			StringBuilder b = new StringBuilder();
			for (at[0]++; s.charAt(at[0]) != '"'; at[0]++) {
				char ch = s.charAt(at[0]);
				if (ch == '\\') {
					ch = s.charAt(++at[0]);
					if (ch == 'u') {
						ch = (char) Integer.parseInt(s.substring(at[0] + 1, at[0] + 5), 16);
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
		while (at[0] < s.length() && ",}] \t\r\n".indexOf(s.charAt(at[0])) < 0)
			at[0]++;
		String t = s.substring(start, at[0]);
		if (!t.matches("null|true|false|-?\\d+(\\.\\d+)?([eE][-+]?\\d+)?"))
			throw new IllegalArgumentException();
		return t.equals("null") ? null : t;
	}
}
