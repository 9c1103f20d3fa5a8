/*
 * PracticeServer: a stand-in for the dental practice's server and its card gateway, used by the tests
 * and by the start command. It is not part of the app.
 *
 * The app's JSONClient POSTs {"Service": ..., "Method": ..., "Param": {...}} to /api (payments to /secure;
 * either path takes any packet) and reads back a JSON object. This server answers from the practice data
 * file beside it (stubs/server/practice.json) and from what it has been sent:
 *   Clients/GetInformation   key lookup, practice selection, version comparison, patient ids per e-mail
 *   Emails/SendEmail         appends each e-mail as one JSON line to an outbox file
 *   Payments/...             a card gateway that charges nothing: Luhn and expiry checks, saved cards and
 *                            payment plans kept in memory per ClientID + Email + PIN (UserPass)
 * It also serves stubs/server/files/ under /files/. The app downloads every ...Url as it is, so the data file
 * gives each image its own file URL; a folder, or <folder>.zip, comes zipped on the fly: a form package is
 * PackageUrl + "/" + Package (/files/forms/newpatient), and PackageUrl itself (/files/forms) is common.zip.
 *
 * Standalone: java stubs/server/com/brineto/dental/server/PracticeServer.java [port [outbox]]
 * Tests:      PracticeServer s = PracticeServer.start(0); ... s.outbox(); s.reset(); s.stop();
 * JDK only (com.sun.net.httpserver), on 127.0.0.1. System properties: practice.dir (the folder holding
 * practice.json and files/), practice.outbox (the outbox file; default a new temp file).
 */
package com.brineto.dental.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static java.nio.charset.StandardCharsets.UTF_8;

public class PracticeServer {
	public static final int DEFAULT_PORT = 8089;

	/** GetInformation's lists and the name of each one's version in Versions. */
	static final String[][] LISTS = {
		{"ContactList", "contact"}, {"FacebookList", "facebook"}, {"FeedbackList", "feedback"},
		{"LocationList", "location"}, {"EducationList", "education"}, {"LinkList", "link"},
		{"DoctorList", "doctor"}, {"SpecialList", "special"}, {"SocialList", "social"},
		{"MenuList", "menu"}, {"FormList", "form"}, {"ContentList", "content"}, {"EmailList", "email"},
		{"PainTypeList", "pain_type"}, {"TreatmentList", "treatment"}, {"NoteTypeList", "note_type"},
		{"TreatmentNoteList", "treatment_note"}, {"QuickFillList", "quickfill"}, {"PushSpecialList", "push_special"}};
	static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("MM/dd/yyyy");

	private final HttpServer http;
	private final Path dir;
	private final Path outbox;
	private boolean verbose;
	private List<Object> practices;
	private final Map<String, Long> patientIDs = new LinkedHashMap<>();
	private final Map<String, Map<String, Object>> cards = new LinkedHashMap<>();
	private final Map<String, Map<String, Object>> plans = new LinkedHashMap<>();
	private final List<Map<String, Object>> charges = new ArrayList<>();
	private long nextPatientID, nextTransaction;

	private PracticeServer(int port, Path dir, Path outbox) throws IOException {
		this.dir = dir;
		this.outbox = outbox;
		reset();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/api", this::api);
		http.createContext("/secure", this::api);
		http.createContext("/files", this::files);
		http.start();
	}

	// ---------------------------------------------------------------------------------------------
	// Public API for tests and the start command
	// ---------------------------------------------------------------------------------------------

	/** Starts on 127.0.0.1:port (0 = any free port), data from stubs/server, outbox per practice.outbox or a temp file. */
	public static PracticeServer start(int port) throws IOException {
		String box = System.getProperty("practice.outbox");
		return start(port, findDir(), box == null ? null : Paths.get(box));
	}

	/** Starts with the given data folder (holding practice.json and files/) and outbox file (null = a new temp file). */
	public static PracticeServer start(int port, Path dir, Path outbox) throws IOException {
		if (outbox == null) {
			outbox = Files.createTempFile("practice-outbox", ".jsonl");
			outbox.toFile().deleteOnExit();
		}
		return new PracticeServer(port, dir, outbox);
	}

	public void stop() {
		http.stop(0);
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** "http://127.0.0.1:<port>"; the app's packets go to baseUrl() + "/api" and "/secure". */
	public String baseUrl() {
		return "http://127.0.0.1:" + port();
	}

	public Path outboxFile() {
		return outbox;
	}

	/** The e-mails sent so far, oldest first: To, ToName, From, FromName, FromPhone, Key, Subject, Data, EmailType, Time. */
	public synchronized List<Map<String, Object>> outbox() {
		try {
			return Files.readAllLines(outbox, UTF_8).stream().filter(l -> !l.isBlank())
					.map(l -> map(Json.parse(l))).collect(Collectors.toList());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The charges made so far: TransactionID, Type (single, quickpay, planpay), ClientID, Email, Amount, Card, Date. */
	public synchronized List<Map<String, Object>> charges() {
		return new ArrayList<>(charges);
	}

	/** Forgets patients, cards, plans and charges, empties the outbox and reloads practice.json. */
	public synchronized void reset() {
		try {
			practices = list(map(Json.parse(Files.readString(dir.resolve("practice.json"), UTF_8))).get("Practices"));
			Files.write(outbox, new byte[0]);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		patientIDs.clear();
		cards.clear();
		plans.clear();
		charges.clear();
		nextPatientID = 1001;
		nextTransaction = 500001;
	}

	/** Gives one list of the practices answering for this key a new version, as when the practice edits it; reset() undoes it. */
	public synchronized void setVersion(String key, String list, String version) {
		for (Object o : practices) {
			if (list(map(o).get("Keys")).contains(key)) map(map(o).get("Versions")).put(list, version);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		String box = args.length > 1 ? args[1] : System.getProperty("practice.outbox");
		PracticeServer s = start(port, findDir(), box == null ? null : Paths.get(box));
		s.verbose = true;
		System.out.println("Practice server on " + s.baseUrl() + " (data " + s.dir.toAbsolutePath()
				+ ", outbox " + s.outbox + ")");
	}

	/** practice.dir, or the first stubs/server (or the folder itself) holding practice.json, from here upwards. */
	static Path findDir() {
		String prop = System.getProperty("practice.dir");
		if (prop != null) return Paths.get(prop);
		for (Path p = Paths.get("").toAbsolutePath(); p != null; p = p.getParent()) {
			if (Files.exists(p.resolve("stubs/server/practice.json"))) return p.resolve("stubs/server");
			if (Files.exists(p.resolve("practice.json"))) return p;
		}
		throw new IllegalStateException("practice.json not found; set -Dpractice.dir");
	}

	// ---------------------------------------------------------------------------------------------
	// HTTP
	// ---------------------------------------------------------------------------------------------

	private void api(HttpExchange ex) throws IOException {
		int status = 200;
		Map<String, Object> reply;
		try {
			if (!"POST".equals(ex.getRequestMethod())) {
				status = 405;
				reply = fail("POST a JSON packet.");
			} else {
				String body = new String(ex.getRequestBody().readAllBytes(), UTF_8).trim();
				if (!body.startsWith("{") && body.contains("=")) {
					body = URLDecoder.decode(body.substring(body.indexOf('=') + 1), UTF_8);
				}
				Map<String, Object> packet = map(Json.parse(body));
				String host = ex.getRequestHeaders().getFirst("Host");
				reply = handle(str(packet, "Service"), str(packet, "Method"), map(packet.get("Param")),
						"http://" + (host == null ? "127.0.0.1:" + port() : host));
			}
		} catch (RuntimeException e) {
			status = 400;
			reply = fail("Bad packet: " + e.getMessage());
		}
		log("POST " + ex.getRequestURI().getPath() + " " + status + " " + reply.get("Message"));
		send(ex, status, "application/json; charset=utf-8", Json.write(reply).getBytes(UTF_8));
	}

	private void files(HttpExchange ex) throws IOException {
		Path root = dir.resolve("files").toAbsolutePath().normalize();
		String rel = ex.getRequestURI().getPath().substring("/files".length()).replaceAll("/+", "/").replaceAll("^/|/$", "");
		Path f = root.resolve(rel).normalize();
		byte[] body = null;
		String type = "application/zip";
		if (f.startsWith(root) && !f.equals(root)) {
			Path zipDir = zipFor(f);
			if (Files.isRegularFile(f)) {
				body = Files.readAllBytes(f);
				type = contentType(f.getFileName().toString());
			} else if (zipDir != null) {
				body = zip(zipDir);
			}
		}
		log("GET " + ex.getRequestURI().getPath() + (body == null ? " 404" : " 200"));
		if (body == null) send(ex, 404, "text/plain; charset=utf-8", ("Not found: " + rel).getBytes(UTF_8));
		else send(ex, 200, type, body);
	}

	/** The folder to zip for a folder or "<folder>.zip" request; a forms root (no index.html, a common/ folder) gives common. */
	private static Path zipFor(Path f) {
		String n = f.getFileName().toString();
		if (!Files.isDirectory(f) && n.endsWith(".zip")) f = f.resolveSibling(n.substring(0, n.length() - 4));
		if (!Files.isDirectory(f)) return null;
		return !Files.exists(f.resolve("index.html")) && Files.isDirectory(f.resolve("common")) ? f.resolve("common") : f;
	}

	/** Zips a folder's files under entries "<folder name>/<relative path>" (no folder entries). */
	private static byte[] zip(Path folder) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> walk = Files.walk(folder)) {
			for (Path p : walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
				String rel = folder.relativize(p).toString().replace('\\', '/');
				zip.putNextEntry(new ZipEntry(folder.getFileName() + "/" + rel));
				zip.write(Files.readAllBytes(p));
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	private static String contentType(String name) {
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		switch (ext) {
			case "png": return "image/png";
			case "jpg": case "jpeg": return "image/jpeg";
			case "html": return "text/html; charset=utf-8";
			case "css": return "text/css; charset=utf-8";
			case "js": return "application/javascript; charset=utf-8";
			case "json": return "application/json; charset=utf-8";
			case "zip": return "application/zip";
			default: return "application/octet-stream";
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		boolean head = "HEAD".equals(ex.getRequestMethod());
		ex.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
		if (!head) ex.getResponseBody().write(body);
		ex.close();
	}

	private void log(String line) {
		if (verbose) System.out.println(LocalDateTime.now().withNano(0) + " " + line);
	}

	// ---------------------------------------------------------------------------------------------
	// Packets
	// ---------------------------------------------------------------------------------------------

	synchronized Map<String, Object> handle(String service, String method, Map<String, Object> p, String base) {
		switch (service + "/" + method) {
			case "Clients/GetInformation": return getInformation(p, base);
			case "Emails/SendEmail": return sendEmail(p);
			case "Payments/ProcessPayment":
				if (p.containsKey("Months")) return planPayment(p);
				return p.containsKey("UserPass") && !p.containsKey("CardCode") ? quickPayment(p) : singlePayment(p);
			case "Payments/SaveCardInfo": return saveCard(p);
			case "Payments/GetCardInfo": return getCard(p);
			case "Payments/GetPlanInfo": return getPlan(p);
			case "Payments/VerifyExistingPin": return verifyPin(p);
			case "Payments/ResetInfo": return resetInfo(p);
			case "Payments/CancelPlan": return cancelPlan(p);
			default: return fail("Unknown method " + service + "/" + method + ".");
		}
	}

	private Map<String, Object> getInformation(Map<String, Object> p, String base) {
		String key = str(p, "Key").trim();
		List<Map<String, Object>> found = new ArrayList<>();
		for (Object o : practices) {
			for (Object k : list(map(o).get("Keys"))) {
				if (String.valueOf(k).equalsIgnoreCase(key)) found.add(map(o));
			}
		}
		if (found.isEmpty()) return reply("Message", "Dentist not found.", "Data", null);
		Map<String, Object> practice = found.size() == 1 ? found.get(0) : null;
		for (Map<String, Object> f : found) {
			if (str(map(f.get("ClientInfo")), "ClientID").equals(str(p, "ClientID"))) practice = f;
		}
		if (practice == null) {
			List<Object> infos = new ArrayList<>();
			for (Map<String, Object> f : found) infos.add(f.get("ClientInfo"));
			return reply("Message", "select", "Data", absolute(infos, base));
		}
		Map<String, Object> user = map(p.get("User")), sent = map(p.get("Versions")), versions = map(practice.get("Versions"));
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("ClientInfo", practice.get("ClientInfo"));
		for (String[] l : LISTS) {
			boolean changed = !versions.containsKey(l[1]) || !str(versions, l[1]).equals(str(sent, l[1]));
			boolean wanted = l[1].equals("quickfill") ? str(user, "Quickfill").equals("1")
					: l[1].equals("push_special") ? str(user, "Specials").equals("1") : true;
			if (practice.containsKey(l[0]) && changed && wanted) data.put(l[0], practice.get(l[0]));
		}
		data.put("Versions", versions);
		String email = str(user, "Email").trim().toLowerCase(Locale.ROOT);
		data.put("PatientID", email.isEmpty() ? 0L : patientIDs.computeIfAbsent(email, e -> nextPatientID++));
		return reply("Message", "OK", "Data", absolute(data, base));
	}

	private Map<String, Object> sendEmail(Map<String, Object> p) {
		String to = str(p, "ToEmail").trim();
		if (!to.matches("[^@\\s]+@[^@\\s]+")) return reply("IsSuccess", "false", "Message", "No valid recipient.", "Data", null);
		Map<String, Object> mail = reply("To", to, "ToName", str(p, "ToName"), "From", str(p, "FromEmail"),
				"FromName", str(p, "FromName"), "FromPhone", str(p, "FromPhone"), "Key", str(p, "Key"),
				"Subject", str(p, "Subject"), "Data", str(p, "Data"), "EmailType", p.get("EmailType"),
				"Time", LocalDateTime.now().withNano(0).toString());
		try {
			Files.writeString(outbox, Json.write(mail) + "\n", UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			return fail("Could not send: " + e.getMessage());
		}
		return reply("IsSuccess", "true", "Message", "Email sent to " + to + ".", "Data", String.valueOf(outbox().size()));
	}

	// ---------------------------------------------------------------------------------------------
	// Card gateway: charges nothing, holds cards and plans per ClientID + Email + PIN
	// ---------------------------------------------------------------------------------------------

	private Map<String, Object> singlePayment(Map<String, Object> p) {
		String problem = cardProblem(str(p, "CardNumber"), str(p, "ExpDate"), str(p, "CardCode"), true);
		if (problem == null && amount(p) <= 0) problem = "Invalid amount";
		if (problem != null) return declined(problem);
		return approved(charge(p, digits(str(p, "CardNumber")), amount(p), "single"));
	}

	private Map<String, Object> quickPayment(Map<String, Object> p) {
		Map<String, Object> card = cards.get(owner(p));
		if (card == null) return declined("No saved card matches this PIN");
		String number = (String) card.get("Number"), sent = str(p, "CardNumber").replaceAll("\\D", "");
		if (sent.length() >= 4 && !number.endsWith(sent.substring(sent.length() - 4))) return declined("Card does not match the saved card");
		if (YearMonth.parse((String) card.get("Exp")).isBefore(YearMonth.now())) return declined("Saved card expired");
		if (amount(p) <= 0) return declined("Invalid amount");
		return approved(charge(p, number, amount(p), "quickpay"));
	}

	private Map<String, Object> planPayment(Map<String, Object> p) {
		String owner = owner(p), number = digits(str(p, "CardNumber"));
		int months = (int) num(str(p, "Months"));
		double total = amount(p);
		String problem = !hasOwner(p) ? "Email and PIN are required" : cardProblem(number, str(p, "ExpDate"), str(p, "CardCode"), true);
		if (problem == null && (months < 1 || months > 60)) problem = "Invalid number of payments";
		if (problem == null && total <= 0) problem = "Invalid amount";
		if (problem == null && plans.containsKey(owner) && "Active".equals(plans.get(owner).get("Status"))) problem = "A payment plan is already active";
		if (problem != null) return reply("IsSuccess", "false", "Message", "DECLINED:" + problem, "Data", problem);
		// Only the first installment is charged here and added to History. Unlike real plan
		// billing, nothing later bills the remaining months, so History keeps one entry until
		// cancelPlan or reset(). Example: Amount 100.00 over 3 months gives each =
		// round(3333.33)/100 = 33.33, charged once.
		double each = Math.round(total / months * 100) / 100.0;
		String id = charge(p, number, each, "planpay");
		LocalDate today = LocalDate.now();
		List<Object> history = new ArrayList<>();
		history.add(reply("Date", today.format(DAY), "Amount", money(each), "TransactionID", id, "Status", "Paid"));
		plans.put(owner, reply("Status", "Active", "StartDate", today.format(DAY), "EndDate", today.plusMonths(months - 1).format(DAY),
				"Payments", (long) months, "Amount", money(total), "History", history, "PaymentAmount", money(each), "CardNumber", mask(number)));
		return reply("IsSuccess", "true", "Message", "SUCCESS:" + id, "Data", id);
	}

	private Map<String, Object> saveCard(Map<String, Object> p) {
		String number = digits(str(p, "CardNumber"));
		String problem = !hasOwner(p) ? "Email and PIN are required" : cardProblem(number, str(p, "ExpDate"), "", false);
		if (problem != null) return reply("IsSuccess", "false:" + problem, "Message", problem, "Data", "", "ResponseText", problem);
		cards.put(owner(p), reply("Number", number, "Exp", expiry(str(p, "ExpDate")).toString(),
				"FirstName", str(p, "FirstName"), "LastName", str(p, "LastName"), "Address", str(p, "Address"),
				"Zip", str(p, "Zip"), "Phone", str(p, "Phone"), "PaymentType", str(p, "PaymentType")));
		return reply("IsSuccess", "true:Card saved", "Message", "Card saved.", "Data", mask(number));
	}

	private Map<String, Object> getCard(Map<String, Object> p) {
		Map<String, Object> c = cards.get(owner(p));
		if (c == null) return reply("IsSuccess", "false", "Message", "No saved card was found for this PIN.", "Data", null);
		YearMonth exp = YearMonth.parse((String) c.get("Exp"));
		Map<String, Object> data = new LinkedHashMap<>(c);
		data.remove("Number");
		data.remove("Exp");
		data.put("CardNumber", mask((String) c.get("Number")));
		data.put("CardExp", String.format("%02d/%02d", exp.getMonthValue(), exp.getYear() % 100));
		return reply("IsSuccess", "true", "Message", "OK", "Data", data);
	}

	private Map<String, Object> getPlan(Map<String, Object> p) {
		Map<String, Object> plan = plans.get(owner(p));
		if (plan == null) return reply("IsSuccess", "false", "Message", "No payment plan was found for this PIN.", "Data", null);
		return reply("IsSuccess", "true", "Message", "OK", "Data", plan);
	}

	private Map<String, Object> verifyPin(Map<String, Object> p) {
		String owner = owner(p);
		boolean quick = cards.containsKey(owner), plan = plans.containsKey(owner) && "Active".equals(plans.get(owner).get("Status"));
		return reply("IsSuccess", String.valueOf(quick || plan), "Message", quick || plan ? "OK" : "PIN not recognized.",
				"Data", reply("planPay", plan ? "1" : "0", "quickPay", quick ? "1" : "0"));
	}

	/** Deletes the card and plan held for this ClientID + Email under any PIN (a forgotten PIN is the usual reason). */
	private Map<String, Object> resetInfo(Map<String, Object> p) {
		if (str(p, "Email").isBlank()) return reply("IsSuccess", "false", "Message", "Email is required.", "Data", null);
		String prefix = owner(p).substring(0, owner(p).lastIndexOf('|') + 1);
		long card = cards.keySet().removeIf(k -> k.startsWith(prefix)) ? 1 : 0;
		long plan = plans.keySet().removeIf(k -> k.startsWith(prefix)) ? 1 : 0;
		return reply("IsSuccess", "true", "Message", "OK",
				"Data", reply("PaymentExists", card, "PlanExists", plan, "PaymentDeleted", card, "PlanDeleted", plan));
	}

	private Map<String, Object> cancelPlan(Map<String, Object> p) {
		Map<String, Object> plan = plans.get(owner(p));
		if (plan == null || !"Active".equals(plan.get("Status"))) {
			return reply("IsSuccess", "false", "Message", "No active payment plan was found.", "Data", "0");
		}
		plan.put("Status", "Cancelled");
		plan.put("EndDate", LocalDate.now().format(DAY));
		return reply("IsSuccess", "true", "Message", "Payment plan cancelled.", "Data", "1");
	}

	/**
	 * Records the charge only in the in-memory charges list and returns the next number from a
	 * counter that reset() sets to 500001, so ids run 500001, 500002 and so on. Unlike a real card
	 * gateway, it contacts no processor and moves no money.
	 */
	private String charge(Map<String, Object> p, String number, double amount, String type) {
		String id = String.valueOf(nextTransaction++);
		charges.add(reply("TransactionID", id, "Type", type, "ClientID", str(p, "ClientID"), "Email", str(p, "Email"),
				"Amount", money(amount), "Card", mask(number), "Date", LocalDate.now().format(DAY)));
		return id;
	}

	private static Map<String, Object> approved(String id) {
		return reply("IsSuccess", "true", "Message", "SUCCESS:" + id, "Data", id);
	}

	private static Map<String, Object> declined(String why) {
		return reply("IsSuccess", "false", "Message", "DECLINED:" + why, "Data", "", "ResponseText", why);
	}

	private static Map<String, Object> fail(String message) {
		return reply("IsSuccess", "false", "Message", message, "Data", null);
	}

	private static String owner(Map<String, Object> p) {
		return str(p, "ClientID") + "|" + str(p, "Email").trim().toLowerCase(Locale.ROOT) + "|" + str(p, "UserPass").trim();
	}

	private static boolean hasOwner(Map<String, Object> p) {
		return !str(p, "Email").isBlank() && num(str(p, "UserPass")) > 0;
	}

	/**
	 * Checks only the form of the card data: a Luhn-valid number of 12 to 19 digits, an expiry
	 * that parses and is not before the current month, and, when needCode is set, a 3- or 4-digit
	 * code. Unlike a real gateway, it never asks the issuer whether the card exists, has funds or
	 * matches the code.
	 */
	static String cardProblem(String number, String exp, String code, boolean needCode) {
		if (!luhn(digits(number))) return "Invalid card number";
		YearMonth e = expiry(exp);
		if (e == null) return "Invalid expiration date";
		if (e.isBefore(YearMonth.now())) return "Card expired";
		if (needCode && !code.trim().matches("\\d{3,4}")) return "Invalid security code";
		return null;
	}

	static boolean luhn(String n) {
		if (!n.matches("\\d{12,19}")) return false;
		int sum = 0;
		for (int i = 0; i < n.length(); i++) {
			int d = n.charAt(n.length() - 1 - i) - '0';
			if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
			sum += d;
		}
		return sum % 10 == 0;
	}

	/** Reads "MM/YY", "MM/YYYY", "MMYY", "YY-MM" or "YYYY-MM"; null when malformed. */
	static YearMonth expiry(String s) {
		Matcher a = Pattern.compile("(\\d{1,2})/?(\\d{2}|\\d{4})").matcher(s.trim());
		Matcher b = Pattern.compile("(\\d{2}|\\d{4})-(\\d{1,2})").matcher(s.trim());
		String month, year;
		if (a.matches()) { month = a.group(1); year = a.group(2); }
		else if (b.matches()) { month = b.group(2); year = b.group(1); }
		else return null;
		int m = Integer.parseInt(month), y = Integer.parseInt(year);
		return m < 1 || m > 12 ? null : YearMonth.of(y < 100 ? 2000 + y : y, m);
	}

	private static String digits(String s) {
		return s.replaceAll("[\\s-]", "");
	}

	private static String mask(String number) {
		return number.length() <= 4 ? number : "X".repeat(number.length() - 4) + number.substring(number.length() - 4);
	}

	private static double amount(Map<String, Object> p) {
		double a = num(str(p, "Amount").replaceAll("[$,\\s]", ""));
		return a > 0 && a < 1e6 ? a : -1;
	}

	private static double num(String s) {
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static String money(double a) {
		return String.format(Locale.ROOT, "%.2f", a);
	}

	// ---------------------------------------------------------------------------------------------
	// Helpers and JSON
	// ---------------------------------------------------------------------------------------------

	static Map<String, Object> reply(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	/** A deep copy in which every "...Url" value starting with '/' gets the server's address in front. */
	static Object absolute(Object o, String base) {
		if (o instanceof Map) {
			Map<String, Object> m = new LinkedHashMap<>();
			for (Map.Entry<String, Object> e : map(o).entrySet()) {
				Object v = e.getValue();
				boolean url = e.getKey().endsWith("Url") && v instanceof String && ((String) v).startsWith("/");
				m.put(e.getKey(), url ? base + v : absolute(v, base));
			}
			return m;
		}
		if (o instanceof List) return list(o).stream().map(v -> absolute(v, base)).collect(Collectors.toList());
		return o;
	}

	/** A value as text: "" for null or missing, whole numbers without ".0". */
	static String str(Map<String, Object> m, String k) {
		Object v = m == null ? null : m.get(k);
		if (v == null) return "";
		if (v instanceof Double && (Double) v == Math.rint((Double) v)) return String.valueOf(((Double) v).longValue());
		return String.valueOf(v);
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> map(Object o) {
		return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
	}

	@SuppressWarnings("unchecked")
	static List<Object> list(Object o) {
		return o instanceof List ? (List<Object>) o : new ArrayList<>();
	}

	/** A small JSON reader and writer: objects are LinkedHashMaps, arrays ArrayLists, numbers Long or Double. */
	public static final class Json {
		private final String s;
		private int i;

		private Json(String s) {
			this.s = s;
		}

		public static Object parse(String text) {
			Json j = new Json(text);
			Object v = j.value();
			j.ws();
			if (j.i < j.s.length()) throw j.error("trailing text");
			return v;
		}

		public static String write(Object o) {
			StringBuilder b = new StringBuilder();
			write(o, b);
			return b.toString();
		}

		private Object value() {
			ws();
			if (i >= s.length()) throw error("unexpected end");
			char c = s.charAt(i);
			if (c == '{') {
				Map<String, Object> m = new LinkedHashMap<>();
				i++;
				if (peek('}')) return m;
				do {
					ws();
					String k = string();
					expect(':');
					m.put(k, value());
				} while (peek(','));
				expect('}');
				return m;
			}
			if (c == '[') {
				List<Object> l = new ArrayList<>();
				i++;
				if (peek(']')) return l;
				do l.add(value()); while (peek(','));
				expect(']');
				return l;
			}
			if (c == '"') return string();
			for (Object lit : new Object[] {true, false, null}) {
				String word = String.valueOf(lit);
				if (s.startsWith(word, i)) {
					i += word.length();
					return lit;
				}
			}
			int start = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
			String n = s.substring(start, i);
			if (n.isEmpty()) throw error("unexpected '" + c + "'");
			return n.matches("-?\\d{1,18}") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
		}

		private String string() {
			if (i >= s.length() || s.charAt(i) != '"') throw error("expected a string");
			i++;
			StringBuilder b = new StringBuilder();
			while (true) {
				if (i >= s.length()) throw error("unterminated string");
				char c = s.charAt(i++);
				if (c == '"') return b.toString();
				if (c != '\\') {
					b.append(c);
					continue;
				}
				char e = s.charAt(i++);
				if (e == 'u') {
					b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
					i += 4;
				} else {
					b.append("\"\\/\b\f\n\r\t".charAt("\"\\/bfnrt".indexOf(e)));
				}
			}
		}

		private void ws() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
		}

		private boolean peek(char c) {
			ws();
			if (i < s.length() && s.charAt(i) == c) {
				i++;
				return true;
			}
			return false;
		}

		private void expect(char c) {
			if (!peek(c)) throw error("expected '" + c + "'");
		}

		private IllegalArgumentException error(String message) {
			return new IllegalArgumentException(message + " at " + i);
		}

		private static void write(Object o, StringBuilder b) {
			if (o instanceof Map) {
				b.append('{');
				String sep = "";
				for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
					b.append(sep);
					quote(String.valueOf(e.getKey()), b);
					b.append(':');
					write(e.getValue(), b);
					sep = ",";
				}
				b.append('}');
			} else if (o instanceof Collection) {
				b.append('[');
				String sep = "";
				for (Object v : (Collection<?>) o) {
					b.append(sep);
					write(v, b);
					sep = ",";
				}
				b.append(']');
			} else if (o == null || o instanceof Boolean || o instanceof Number) {
				b.append(o);
			} else {
				quote(o.toString(), b);
			}
		}

		private static void quote(String s, StringBuilder b) {
			b.append('"');
			for (char c : s.toCharArray()) {
				if (c == '"' || c == '\\') b.append('\\').append(c);
				else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
				else b.append(c);
			}
			b.append('"');
		}
	}
}
