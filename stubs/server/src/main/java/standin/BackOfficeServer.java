package standin;

/*
 * Stand-in for the back-office server, which can't be had: a small HTTPS server for the app's WCF-style JSON
 * services (HTTP Basic with the SHA-1 password hash). It keeps its data in memory, seeded from seed.json (dates
 * relative to the start day), stores what the app sends and answers later queries from it. One generic store of
 * JSON tables; one handler per operation, keyed by service and operation name, serving the WCF paths
 * (.../<Name>Service.svc/json/<Op>) and the WebApi paths (.../api/<name>service/<Op>[/<id>]) alike. It also stands in
 * for the sign-in service of a web sign-in environment (index.aspx, the FedAuth cookie: see signInPage).
 * For an environment with an identity provider (seed: IdentityServerUri) it stands in for that provider's token endpoint
 * too (<IdentityServerUri>/connect/token, OAuth2), and the services take the bearer token it gave in place of Basic.
 * Start: mvn -q -f stubs/server/pom.xml compile exec:java -Dexec.args="8443"   (args: [port] [bind host])
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDComboBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDPushButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDRadioButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceCharacteristicsDictionary;
import org.json.JSONArray;
import org.json.JSONObject;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackOfficeServer {

	static final String STORE_PASSWORD = "changeit";
	/** The password the app opens res/raw/truststore with (CommunicationFactory, OAuth2TokenProvider). */
	static final DateTimeFormatter DT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");
	static final Object VOID = new Object();

	static final Map<String, List<JSONObject>> db = new HashMap<>();
	static final Map<String, byte[]> blobs = new HashMap<>();
	static final Map<String, Op> ops = new HashMap<>();
	static LocalDate today;
	static Path home;

	interface Op { Object call(Req r) throws Exception; }

	static class Fail extends Exception {
		final int status;
		Fail(int status, String message) { super(message); this.status = status; }
	}

	static class Req {
		HttpExchange ex;
		String service, op, tail;
		boolean api;
		Object json;
		byte[] bytes;
		final Map<String, Object> args = new HashMap<>();
		final Map<String, String> query = new HashMap<>();
		JSONObject user;
		String basicLogin, basicHash;
		String bearer;
		JSONObject token;
	}

	// ------------------------------------------------------------------ start

	public static void main(String[] argv) throws Exception {
		int port = argv.length > 0 ? Integer.parseInt(argv[0]) : 8443;
		String host = argv.length > 1 ? argv[1] : "localhost";
		java.util.logging.Logger.getLogger("org.apache.pdfbox").setLevel(java.util.logging.Level.SEVERE);
		home = locateHome();
		today = LocalDate.now();
		loadSeed(home.resolve("seed.json"));
		Path work = home.resolve("target/standin");
		Files.createDirectories(work);
		blobs.put("generated:form.pdf", makePdf(work.resolve("form.pdf")));
		for (String name : FORMS.keySet()) blobs.put("generated:" + name + ".pdf", makeForm(work.resolve(name + ".pdf"), FORMS.get(name)));

		SSLContext ssl = tls(work);
		HttpsServer server = HttpsServer.create(new InetSocketAddress(host, port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", BackOfficeServer::handle);
		for (JSONObject e : t("environments"))
			if (e.optString("IdentityServerUri").startsWith("/")) server.createContext(e.getString("IdentityServerUri") + "/connect/token", BackOfficeServer::token);
		server.setExecutor(Executors.newFixedThreadPool(8));
		registerOps();
		server.start();
		System.out.println("Back-office stand-in on https://" + host + ":" + port + "/ (any base path, e.g. /mobile/), today=" + today);
	}

	static Path locateHome() {
		for (Path p : new Path[] { Path.of("stubs/server"), Path.of(".") })
			if (Files.exists(p.resolve("seed.json"))) return p.toAbsolutePath().normalize();
		throw new IllegalStateException("seed.json not found (run from the repository root or stubs/server)");
	}

	static void loadSeed(Path file) throws Exception {
		String text = Files.readString(file);
		Matcher m = Pattern.compile("\\$D([+-]\\d+)").matcher(text);
		StringBuilder sb = new StringBuilder();
		while (m.find()) m.appendReplacement(sb, today.plusDays(Integer.parseInt(m.group(1))).toString());
		m.appendTail(sb);
		JSONObject seed = new JSONObject(sb.toString());
		for (String table : seed.keySet()) {
			JSONArray rows = seed.optJSONArray(table);
			if (rows == null) continue;
			List<JSONObject> list = new ArrayList<>();
			for (int i = 0; i < rows.length(); i++) list.add(rows.getJSONObject(i));
			db.put(table, list);
		}
	}

	/** Makes the server key with keytool on first start. */
	static SSLContext tls(Path work) throws Exception {
		Path ks = work.resolve("server.p12");
		if (!Files.exists(ks))
			keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
					"-keystore", ks.toString(), "-storetype", "PKCS12", "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD);
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(ks.toFile())) { store.load(in, STORE_PASSWORD.toCharArray()); }
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, STORE_PASSWORD.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	static void keytool(String... args) throws Exception {
		List<String> cmd = new ArrayList<>();
		cmd.add(Path.of(System.getProperty("java.home"), "bin", "keytool").toString());
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		if (p.waitFor() != 0) throw new IllegalStateException("keytool failed: " + out);
	}

	/** The document's AcroForm, its fields written in Helvetica 10. */
	static PDAcroForm acroForm(PDDocument doc) {
		PDAcroForm form = new PDAcroForm(doc);
		doc.getDocumentCatalog().setAcroForm(form);
		PDResources res = new PDResources();
		res.put(COSName.getPDFName("Helv"), PDType1Font.HELVETICA);
		form.setDefaultResources(res);
		form.setDefaultAppearance("/Helv 10 Tf 0 g");
		return form;
	}

	/** A one-page PDF with an AcroForm holding a text field (required, left empty), a check box, a combo box and a signature field. */
	static byte[] makePdf(Path file) throws Exception {
		try (PDDocument doc = new PDDocument()) {
			PDPage page = new PDPage(PDRectangle.A4);
			doc.addPage(page);
			PDAcroForm form = acroForm(doc);
			try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
				cs.beginText();
				cs.setFont(PDType1Font.HELVETICA_BOLD, 14);
				cs.newLineAtOffset(50, 780);
				cs.showText("Zorgplan - De Vries, A.");
				cs.setFont(PDType1Font.HELVETICA, 10);
				cs.newLineAtOffset(0, -40);
				cs.showText("Naam:");
				cs.newLineAtOffset(0, -30);
				cs.showText("Medicatie gegeven:");
				cs.newLineAtOffset(0, -30);
				cs.showText("Stemming:");
				cs.newLineAtOffset(0, -30);
				cs.showText("Handtekening:");
				cs.endText();
			}
			PDTextField name = new PDTextField(form);
			name.setPartialName("Text_name");
			name.setRequired(true);
			name.setDefaultAppearance("/Helv 10 Tf 0 g");
			PDCheckBox check = new PDCheckBox(form);
			check.setPartialName("Chkbx_medication");
			PDComboBox combo = new PDComboBox(form);
			combo.setPartialName("Drpdwn_mood");
			combo.setOptions(Arrays.asList("Goed", "Matig", "Slecht"));
			combo.setDefaultAppearance("/Helv 10 Tf 0 g");
			PDSignatureField signature = new PDSignatureField(form);
			signature.setPartialName("Sgntr_client");
			PDField[] fields = { name, check, combo, signature };
			float[] ys = { 732, 702, 672, 642 };
			for (int i = 0; i < fields.length; i++) {
				PDAnnotationWidget w = fields[i].getWidgets().get(0);
				w.setRectangle(new PDRectangle(160, ys[i] - 4, i == 1 ? 14 : 200, 16));
				w.setPage(page);
				PDAppearanceCharacteristicsDictionary mk = new PDAppearanceCharacteristicsDictionary(new org.apache.pdfbox.cos.COSDictionary());
				w.setAppearanceCharacteristics(mk);
				page.getAnnotations().add(w);
				form.getFields().add(fields[i]);
			}
			// A check box shows its states through appearances: "Yes" when on, "Off" when off.
			COSDictionary states = new COSDictionary();
			states.setItem(COSName.getPDFName("Yes"), new PDAppearanceStream(doc));
			states.setItem(COSName.Off, new PDAppearanceStream(doc));
			PDAppearanceDictionary ap = new PDAppearanceDictionary();
			ap.getCOSObject().setItem(COSName.N, states);
			check.getWidgets().get(0).setAppearance(ap);
			check.getWidgets().get(0).setAppearanceState("Off");
			combo.setValue("Goed");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			doc.save(out);
			Files.write(file, out.toByteArray());
			return out.toByteArray();
		}
	}

	/**
	 * The other generated forms (seed: File "generated:<name>.pdf"): a title, then one field a line,
	 * "page kind name x y w h [flags] [value]". The PDF editor tells its field kinds apart by the name's prefix (Text, Date,
	 * Time, Nmbr, Drpdwn, Rdgrp, Rdbtn, Btn, Sgntr, Img; BarReg, BarPDF or BarShow with BarValue, BarTag, BarSym of the same
	 * group, the name's second part), and names after DocumentModel's getters (Text_ClientName1, Text_Product_1: the first
	 * line of an array) are prefilled. kind is the AcroForm field: T text, C combo box (value: its options, '|' between),
	 * O radio buttons (value: the options, one widget each, side by side), P push button, S signature; flags: R read-only,
	 * Q required, M multi-line and L<n> most characters (text), '-' none. Each field is labelled with its name on the page.
	 * "fields" has a field of each kind and an image page; "remarks" the remarks question; "barcodes" a registration group
	 * (its tag known, in its text field Text_med: the app reads the tag field only once the group holds a code), a PDF
	 * group (no tag) and a show group of the client's number; "invalid" a registration group without a tag field.
	 */
	static final Map<String, String[]> FORMS = Map.of(
			"fields", new String[] { "Rapportage",
					"0 T Text_ClientName1 160 740 200 16", "0 T Text_Product_1 160 710 200 16", "0 T Time_RecordedEndTime 160 680 80 16",
					"0 T Date_visit 160 650 100 16", "0 T Time_visit 160 620 80 16", "0 T Nmbr_temperature 160 590 80 16",
					"0 T Text_report 160 530 200 40 ML40", "0 T Text_code 160 500 100 16 R RO-34", "0 T Text_remark 160 470 200 16 R",
					"0 C Drpdwn_care 160 440 100 16 Q |Ja|Nee", "0 O Rdgrp_contact 160 410 14 14 - Telefoon|Bezoek",
					"0 P Btn_help 160 380 60 16", "0 S Sgntr_client 160 340 200 30", "0 O Rdbtn_urgent 160 300 14 14 - Spoed", "1 P Img_photo 100 300 300 300" },
			"remarks", new String[] { "Opmerkingen", "0 C Drpdwn_RemarksYesNo 160 740 100 16 - |Ja|Nee", "0 T Text_remarks 160 710 200 16" },
			"barcodes", new String[] { "Scanformulier",
					"0 P BarReg_med 160 740 200 40", "0 T BarValue_med 160 710 200 16", "0 T BarTag_med 160 680 200 16", "0 T Text_med 160 660 200 16 - Medicatie",
					"0 P BarPDF_lot 160 620 200 40", "0 T BarValue_lot 160 590 200 16", "0 T BarTag_lot 160 560 200 16",
					"0 P BarShow_ClientNumber 160 500 200 40", "0 T Text_ClientNumber 160 470 200 16", "0 T BarSym_ClientNumber 160 440 200 16 - Code128" },
			"invalid", new String[] { "Foutief formulier", "0 P BarReg_lot 160 740 200 40", "0 T BarValue_lot 160 710 200 16" });

	/** Writes the form of FORMS to the file and returns it. */
	static byte[] makeForm(Path file, String[] spec) throws Exception {
		try (PDDocument doc = new PDDocument()) {
			PDAcroForm form = acroForm(doc);
			List<PDPage> pages = new ArrayList<>();
			Map<PDPage, List<String[]>> labels = new HashMap<>();
			for (int i = 1; i < spec.length; i++) {
				String[] f = spec[i].split(" ", 9);
				int p = Integer.parseInt(f[0]);
				while (pages.size() <= p) { pages.add(new PDPage(PDRectangle.A4)); doc.addPage(pages.get(pages.size() - 1)); }
				PDPage page = pages.get(p);
				String flags = f.length > 7 ? f[7] : "", value = f.length > 8 ? f[8] : null;
				float x = Float.parseFloat(f[3]), y = Float.parseFloat(f[4]), w = Float.parseFloat(f[5]), h = Float.parseFloat(f[6]);
				PDField field = f[1].equals("T") ? new PDTextField(form) : f[1].equals("C") ? new PDComboBox(form)
						: f[1].equals("O") ? new PDRadioButton(form) : f[1].equals("S") ? new PDSignatureField(form) : new PDPushButton(form);
				field.setPartialName(f[2]);
				if (field instanceof PDTextField) {
					((PDTextField) field).setDefaultAppearance("/Helv 10 Tf 0 g");
					((PDTextField) field).setMultiline(flags.contains("M"));
					if (flags.contains("L")) ((PDTextField) field).setMaxLen(Integer.parseInt(flags.substring(flags.indexOf('L') + 1)));
				}
				if (field instanceof PDComboBox) {
					((PDComboBox) field).setDefaultAppearance("/Helv 10 Tf 0 g");
					((PDComboBox) field).setOptions(Arrays.asList(value.split("\\|", -1)));
				}
				String[] options = field instanceof PDRadioButton ? value.split("\\|") : new String[] { null };
				List<PDAnnotationWidget> widgets = new ArrayList<>();
				for (int o = 0; o < options.length; o++) {
					PDAnnotationWidget widget = options.length == 1 ? field.getWidgets().get(0) : new PDAnnotationWidget();
					widget.setRectangle(new PDRectangle(x + o * 80, y - 4, w, h));
					widget.setPage(page);
					widget.setAppearanceCharacteristics(new PDAppearanceCharacteristicsDictionary(new COSDictionary()));
					if (options[o] != null) {
						widget.setAppearance(onOff(doc, options[o]));
						widget.setAppearanceState("Off");
						labels.computeIfAbsent(page, k -> new ArrayList<>()).add(new String[] { options[o], String.valueOf(x + o * 80 + 18), String.valueOf(y) });
					}
					widgets.add(widget);
					page.getAnnotations().add(widget);
				}
				if (widgets.size() > 1) ((PDRadioButton) field).setWidgets(widgets);
				form.getFields().add(field);
				if (field instanceof PDTextField && value != null) field.setValue(value);
				field.setReadOnly(flags.contains("R"));
				field.setRequired(flags.contains("Q"));
				labels.computeIfAbsent(page, k -> new ArrayList<>()).add(new String[] { f[2], "40", String.valueOf(y) });
			}
			for (int p = 0; p < pages.size(); p++)
				try (PDPageContentStream cs = new PDPageContentStream(doc, pages.get(p))) {
					cs.beginText();
					cs.setFont(PDType1Font.HELVETICA_BOLD, 14);
					cs.newLineAtOffset(40, 790);
					cs.showText(spec[0] + (p > 0 ? " (" + (p + 1) + ")" : ""));
					cs.endText();
					cs.setFont(PDType1Font.HELVETICA, 9);
					for (String[] l : labels.getOrDefault(pages.get(p), List.of())) {
						cs.beginText();
						cs.newLineAtOffset(Float.parseFloat(l[1]), Float.parseFloat(l[2]));
						cs.showText(l[0]);
						cs.endText();
					}
				}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			doc.save(out);
			Files.write(file, out.toByteArray());
			return out.toByteArray();
		}
	}

	/** The appearances of a check box or radio button: its state on when on, "Off" when off. */
	static PDAppearanceDictionary onOff(PDDocument doc, String on) {
		COSDictionary states = new COSDictionary();
		states.setItem(COSName.getPDFName(on), new PDAppearanceStream(doc));
		states.setItem(COSName.Off, new PDAppearanceStream(doc));
		PDAppearanceDictionary ap = new PDAppearanceDictionary();
		ap.getCOSObject().setItem(COSName.N, states);
		return ap;
	}

	// ------------------------------------------------------------------ transport

	static void handle(HttpExchange ex) {
		String path = ex.getRequestURI().getPath();
		if (path.endsWith("/index.aspx")) { signInPage(ex, path); return; }
		int status = 200;
		byte[] out;
		String type = "application/json; charset=utf-8";
		try {
			Req r = parse(ex, path);
			Object result;
			if (r == null) {
				result = download(ex, path);
			} else {
				Op op = ops.get(r.service + "/" + r.op.toLowerCase());
				if (op == null) throw new Fail(404, "Unknown operation " + r.service + "/" + r.op);
				authorize(r);
				synchronized (db) { result = op.call(r); }
			}
			if (result == VOID) { status = 204; out = new byte[0]; }
			else if (result instanceof byte[]) { out = (byte[]) result; type = "application/octet-stream"; }
			else out = scalar(result).getBytes(StandardCharsets.UTF_8);
		} catch (Fail f) {
			status = f.status;
			out = new JSONObject().put("Message", f.getMessage()).put("ErrorCode", f.status).toString().getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			out = new JSONObject().put("Message", String.valueOf(e)).put("ErrorCode", 500).toString().getBytes(StandardCharsets.UTF_8);
		}
		System.out.println(LocalDateTime.now().format(DT) + " " + ex.getRequestMethod() + " " + path + " -> " + status);
		try {
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(status, status == 204 ? -1 : out.length);
			if (status != 204) try (OutputStream os = ex.getResponseBody()) { os.write(out); }
			ex.close();
		} catch (Exception ignored) {
		}
	}

	/** Scalars go out bare with no trailing newline: the client parses booleans and integers from the raw text. */
	static String scalar(Object o) {
		if (o == null) return "null";
		if (o instanceof String) return JSONObject.quote((String) o);
		return o.toString();
	}

	/** Splits the path into service and operation; null for a plain GET (the update download). */
	static Req parse(HttpExchange ex, String path) throws Exception {
		Req r = new Req();
		r.ex = ex;
		int svc = path.indexOf(".svc/json/");
		int api = path.indexOf("/api/");
		if (svc >= 0) {
			String before = path.substring(0, svc);
			r.service = service(before.substring(before.lastIndexOf('/') + 1));
			r.op = path.substring(svc + ".svc/json/".length());
			r.tail = "";
		} else if (api >= 0) {
			String[] parts = path.substring(api + 5).split("/", 3);
			r.api = true;
			r.service = service(parts[0]);
			r.op = parts.length > 1 ? parts[1] : "";
			r.tail = parts.length > 2 ? parts[2] : "";
			if (r.service.equals("forms")) { r.op = r.op + "/" + r.tail; r.tail = ""; }
		} else if ("GET".equals(ex.getRequestMethod())) {
			return null;
		} else throw new Fail(404, "Not a service path: " + path);
		String q = ex.getRequestURI().getRawQuery();
		if (q != null) for (String kv : q.split("&")) {
			int eq = kv.indexOf('=');
			if (eq > 0) r.query.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8).toLowerCase(),
					URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
		}
		// the request Content-Encoding header is sent although the body is never compressed: it is ignored
		r.bytes = ex.getRequestBody().readAllBytes();
		String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		boolean upload = r.op.toLowerCase().startsWith("upload");
		if (!upload && r.bytes.length > 0 && !ct.contains("octet-stream")) {
			String text = new String(r.bytes, StandardCharsets.UTF_8).trim();
			if (text.startsWith("{")) {
				JSONObject o = new JSONObject(text);
				r.json = o;
				for (String k : o.keySet()) r.args.put(k.toLowerCase(), o.get(k));
			} else if (text.startsWith("[")) r.json = new JSONArray(text);
		}
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth != null && auth.startsWith("Basic ")) {
			String plain = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
			int c = plain.indexOf(':');
			if (c > 0) { r.basicLogin = plain.substring(0, c); r.basicHash = plain.substring(c + 1); }
		} else if (auth != null && auth.startsWith("Bearer ")) r.bearer = auth.substring(7).trim();
		return r;
	}

	static String service(String name) {
		String n = name.toLowerCase();
		return n.endsWith("service") ? n.substring(0, n.length() - "service".length()) : n;
	}

	/** No header for activation, update and device registration; RetrieveUser checks for itself; the rest needs a valid Basic login. */
	static void authorize(Req r) throws Fail {
		// a bearer token that the identity provider (token) gave and that has not expired stands for its user
		JSONObject token = one("tokens", "AccessToken", r.bearer);
		if (token != null && token.getLong("Expires") > System.currentTimeMillis()) { r.token = token; r.user = one("users", "ID", token.get("UserID")); return; }
		String key = r.service + "/" + r.op.toLowerCase();
		if (r.service.equals("update") || r.service.equals("twofactor")
				|| Set.of("/retrieveenvironment", "/activatedevice", "/validatereference", "/retrieveuser").contains(key)) {
			if (r.basicLogin != null) r.user = userByLogin(r.basicLogin);
			return;
		}
		if (r.basicLogin == null && (r.user = fedAuthUser(r.ex)) != null) return;
		JSONObject u = r.basicLogin == null ? null : userByLogin(r.basicLogin);
		if (u == null || !u.getString("PasswordHash").equalsIgnoreCase(r.basicHash)) throw new Fail(401, "Login rejected");
		r.user = u;
	}

	/**
	 * Stand-in for the sign-in service of an environment that uses the identity server with no provider URL: the page
	 * index.aspx under the service location, a form for user name and password. A seeded pair sets the FedAuth cookie
	 * for the service location, which the services take in place of Basic (authorize); a wrong one shows the form again.
	 */
	static void signInPage(HttpExchange ex, String path) {
		String body = "";
		try {
			if ("POST".equals(ex.getRequestMethod())) {
				Map<String, String> form = new HashMap<>();
				for (String kv : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&"))
					if (kv.indexOf('=') > 0) form.put(kv.substring(0, kv.indexOf('=')), URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), StandardCharsets.UTF_8));
				JSONObject u = userByLogin(form.get("username"));
				body = "<p>Wrong user name or password.</p>";
				if (u != null && u.getString("PasswordHash").equalsIgnoreCase(hash("SHA-1", form.getOrDefault("password", "").getBytes(StandardCharsets.UTF_8), true))) {
					String token = UUID.randomUUID().toString();
					synchronized (db) { t("fedAuth").add(new JSONObject().put("Token", token).put("Login", u.getString("Login"))); }
					ex.getResponseHeaders().add("Set-Cookie", "FedAuth=" + token + "; Path=" + path.substring(0, path.lastIndexOf('/') + 1) + "; Secure; HttpOnly");
					body = null;
				}
			}
			byte[] out = ("<!DOCTYPE html><html><head><title>Sign in</title></head><body>" + (body == null ? "<p>Signed in.</p>"
					: body + "<form method=\"post\" action=\"index.aspx\"><input name=\"username\"><input name=\"password\" type=\"password\">"
					+ "<button type=\"submit\">Sign in</button></form>") + "</body></html>").getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			ex.sendResponseHeaders(200, out.length);
			try (OutputStream os = ex.getResponseBody()) { os.write(out); }
			System.out.println(LocalDateTime.now().format(DT) + " " + ex.getRequestMethod() + " " + path + (body == null ? " -> 200 signed in" : " -> 200"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		ex.close();
	}

	/** The user that a FedAuth cookie set by the sign-in page names; null without one. */
	static JSONObject fedAuthUser(HttpExchange ex) {
		Matcher m = Pattern.compile("FedAuth=([^;\\s]+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Cookie")));
		JSONObject session = m.find() ? one("fedAuth", "Token", m.group(1)) : null;
		return session == null ? null : userByLogin(session.getString("Login"));
	}

	static Object download(HttpExchange ex, String path) throws Exception {
		String name = path.substring(path.lastIndexOf('/') + 1);
		for (JSONObject u : t("update"))
			if (u.optString("File").equals(name)) {
				Path f = home.resolve(name);
				if (Files.exists(f)) return Files.readAllBytes(f);
			}
		throw new Fail(404, "No such file " + name);
	}

	// ------------------------------------------------------------------ store helpers

	static List<JSONObject> t(String table) { return db.computeIfAbsent(table, k -> new ArrayList<>()); }

	static List<JSONObject> where(String table, Predicate<JSONObject> p) {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject o : t(table)) if (p.test(o)) out.add(o);
		return out;
	}

	static JSONObject one(String table, String key, Object value) {
		if (value == null) return null;
		for (JSONObject o : t(table)) if (o.has(key) && String.valueOf(o.get(key)).equalsIgnoreCase(String.valueOf(value))) return o;
		return null;
	}

	static boolean eq(JSONObject o, String key, Object v) { return v != null && o.has(key) && String.valueOf(o.get(key)).equals(String.valueOf(v)); }

	static int nextId(String table, String key) {
		int max = 10000;
		for (JSONObject o : t(table)) max = Math.max(max, o.optInt(key, 0));
		return max + 1;
	}

	static JSONArray arr(List<JSONObject> rows, String... keys) {
		JSONArray a = new JSONArray();
		for (JSONObject o : rows) a.put(keys.length == 0 ? o : pick(o, keys));
		return a;
	}

	static JSONObject pick(JSONObject o, String... keys) {
		JSONObject p = new JSONObject();
		for (String k : keys) p.put(k, o.has(k) ? o.get(k) : JSONObject.NULL);
		return p;
	}

	static JSONObject copy(JSONObject o, String... drop) {
		JSONObject c = new JSONObject(o.toString());
		for (String k : drop) c.remove(k);
		return c;
	}

	static JSONObject userByLogin(String login) { return one("users", "Login", login); }

	static String md5(String s) { return hash("MD5", s.getBytes(StandardCharsets.UTF_8), false); }

	static String hash(String alg, byte[] data, boolean hex) {
		try {
			byte[] d = MessageDigest.getInstance(alg).digest(data);
			if (!hex) return Base64.getEncoder().encodeToString(d);
			StringBuilder sb = new StringBuilder();
			for (byte b : d) sb.append(String.format("%02X", b));
			return sb.toString();
		} catch (Exception e) { throw new IllegalStateException(e); }
	}

	// ------------------------------------------------------------------ argument helpers (names are matched ignoring case)

	static Object a(Req r, String... names) {
		for (String n : names) {
			Object v = r.args.get(n.toLowerCase());
			if (v != null && v != JSONObject.NULL) return v;
			String q = r.query.get(n.toLowerCase());
			if (q != null) return q;
		}
		return null;
	}

	static String s(Req r, String... names) { Object v = a(r, names); return v == null ? null : String.valueOf(v); }

	static Integer i(Req r, String... names) {
		Object v = a(r, names);
		if (v == null || String.valueOf(v).isBlank()) return null;
		return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(String.valueOf(v).trim());
	}

	static int contract(Req r) throws Fail {
		Integer id = i(r, "employeeContractID", "employeecontract");
		if (id == null && r.user != null) id = contractsOf(r.user).get(0).getInt("ID");
		if (id == null) throw new Fail(400, "employeeContractID missing");
		if (r.user != null && !eq(one("contracts", "ID", id), "UserID", r.user.get("ID")))
			throw new Fail(403, "Contract " + id + " is not the caller's");
		return id;
	}

	/** For planning: the caller's own contract or one in a team of the caller's contracts. */
	static int teamContract(Req r) throws Fail {
		Integer id = i(r, "employeeContractID");
		if (one("contracts", "ID", id) == null) throw new Fail(400, "Unknown contract " + id);
		if (!inTeam(r.user, id)) throw new Fail(403, "Contract " + id + " is not in the caller's teams");
		return id;
	}

	static boolean inTeam(JSONObject user, Object contractId) {
		JSONObject c = one("contracts", "ID", contractId);
		if (c != null) for (JSONObject own : contractsOf(user)) if (eq(own, "Team", c.get("Team"))) return true;
		return false;
	}

	static LocalDate d(Req r, String... names) {
		String v = s(r, names);
		return v == null || v.length() < 10 ? today : LocalDate.parse(v.substring(0, 10));
	}

	static LocalDateTime dt(String v) { return v == null || v.equals("null") ? null : LocalDateTime.parse(v.length() >= 19 ? v.substring(0, 19) : v.substring(0, 10) + "T00:00:00"); }

	static String day(LocalDate d) { return d + "T00:00:00.000"; }

	static String fmt(LocalDateTime t) { return t.format(DT); }

	static LocalDate dateOf(JSONObject o, String key) { String v = o.optString(key, null); return v == null || v.equals("null") ? null : LocalDate.parse(v.substring(0, 10)); }

	/** A hash map argument: WCF [{Key,Value}] or WebApi {k:v}. */
	static Map<String, String> map(Req r, String... names) {
		Map<String, String> m = new HashMap<>();
		Object v = a(r, names);
		if (v instanceof JSONArray) for (Object e : (JSONArray) v) { JSONObject kv = (JSONObject) e; m.put(kv.getString("Key"), kv.optString("Value")); }
		else if (v instanceof JSONObject) for (String k : ((JSONObject) v).keySet()) m.put(k, ((JSONObject) v).optString(k));
		return m;
	}

	/** Adds each section whose hash differs from the client's, and lists it under hashKey. */
	static JSONObject sections(Map<String, Object> sections, Map<String, String> clientHashes, String hashKey) {
		JSONObject out = new JSONObject();
		JSONArray hashes = new JSONArray();
		for (Map.Entry<String, Object> e : sections.entrySet()) {
			String h = md5(e.getValue().toString());
			if (h.equals(clientHashes.get(e.getKey()))) continue;
			hashes.put(new JSONObject().put("Key", e.getKey()).put("Value", h));
			out.put(e.getKey(), e.getValue());
		}
		return out.put(hashKey, hashes);
	}

	static List<JSONObject> contractsOf(JSONObject user) { return where("contracts", c -> eq(c, "UserID", user.get("ID"))); }

	static JSONObject employeeOfContract(int contractId) {
		JSONObject c = one("contracts", "ID", contractId);
		return c == null ? null : one("employees", "ID", c.get("EmployeeID"));
	}

	static String title(JSONObject person) { return person == null ? "" : person.optString("Title") + ", " + person.optString("Initials"); }

	/** An address's first line as the app shows it: street, house number and its postfix ("Molenweg 88b"); its second: postal code and city. */
	static String street(JSONObject addr) { return addr == null ? "" : addr.optString("Street") + " " + addr.optString("HouseNumber") + addr.optString("HouseNumberPostfix", ""); }

	static String place(JSONObject addr) { return addr == null ? "" : addr.optString("PostalCode") + " " + addr.optString("City"); }

	/**
	 * Row1-Row3 of a day item on a resource, as the app reads them for an appointment: a client's zop product (type 3) gives the
	 * client's title and address, an office task's resource (4) the task's name and mnemonic, a location room (9) its location's
	 * name and address; any other (an undefined registration) none.
	 */
	static JSONObject rows(JSONObject item, Object resourceId, int type) {
		JSONObject zp = type == 3 ? one("zopProducts", "ID", resourceId) : null, zop = zp == null ? null : one("zops", "ID", zp.get("ZopID"));
		JSONObject client = zop == null ? null : one("clients", "ID", zop.get("PersonID")), office = type == 4 ? officeTask(resourceId) : null;
		JSONObject room = type == 9 ? one("locationRooms", "ID", resourceId) : null, location = room == null ? null : one("locations", "ID", room.get("LocationID"));
		JSONObject addr = client != null ? one("personAddresses", "PersonID", client.get("ID")) : location == null ? null : one("locationAddresses", "LocationID", location.get("ID"));
		if (client != null || location != null) item.put("Row1", client != null ? title(client) : location.getString("Name")).put("Row2", street(addr)).put("Row3", place(addr));
		else if (office != null) item.put("Row1", office.getString("Name")).put("Row2", office.optString("Mnemonic")).put("Row3", "");
		return item;
	}

	/** The reference data's office task with this resource ID; null if none. */
	static JSONObject officeTask(Object resourceId) {
		for (JSONObject tb : t("reference"))
			if (tb.getString("Table").equals("OfficeTasks")) for (Object o : tb.getJSONArray("Rows")) if (eq((JSONObject) o, "ResourceID", resourceId)) return (JSONObject) o;
		return null;
	}

	static double haversine(double lat1, double lon1, double lat2, double lon2) {
		double r = 6371.0088, dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * r * Math.asin(Math.sqrt(h));
	}

	/** Coordinates of an address object: its own Coordinates, those of the stored address it is (stored), or those of its postal code. */
	static double[] coords(JSONObject addr) {
		if (addr == null) return null;
		JSONObject held = stored(addr);
		for (JSONObject c : new JSONObject[] { addr.optJSONObject("Coordinates"), held == null ? null : held.optJSONObject("Coordinates"),
				one("postalCodes", "PostalCode", addr.optString("PostalCode").replace(" ", "")) })
			if (c != null && !(c.optDouble("Latitude") == 0 && c.optDouble("Longitude") == 0)) return new double[] { c.getDouble("Latitude"), c.getDouble("Longitude") }; // the app sends 0, 0 for none
		return null;
	}

	/**
	 * The stored address with the ID of an address sent, where the street, house number and postal code sent are the stored
	 * ones; null otherwise: an address typed in, or one edited from a stored one (the app keeps its old ID).
	 */
	static JSONObject stored(JSONObject addr) {
		for (String tb : new String[] { "personAddresses", "locationAddresses", "employeeAddresses", "customAddresses" }) {
			JSONObject held = addr.isNull("ID") ? null : one(tb, "ID", addr.get("ID"));
			if (held != null) {
				for (String k : new String[] { "Street", "HouseNumber", "PostalCode" })
					if (!held.optString(k).replace(" ", "").equalsIgnoreCase(addr.optString(k).replace(" ", ""))) return null;
				return held;
			}
		}
		return null;
	}

	static double[] point(Object pt) {
		if (!(pt instanceof JSONObject)) return null;
		JSONObject p = (JSONObject) pt;
		if (p.has("Latitude")) return new double[] { p.getDouble("Latitude"), p.getDouble("Longitude") };
		if (p.has("x")) return new double[] { Double.parseDouble(p.getString("x")), Double.parseDouble(p.getString("y")) };
		return null;
	}

	static double round1(double v) { return Math.round(v * 10) / 10.0; }

	// ------------------------------------------------------------------ operations

	static void op(String service, String name, Op op) { ops.put(service + "/" + name.toLowerCase(), op); }

	static void registerOps() {
		activation();
		login();
		agenda();
		clientsAndLocations();
		overviews();
		communication();
		planning();
		sync();
		attachments();
		expensesDistanceFormsUpdate();
	}

	static void activation() {
		op("", "RetrieveEnvironment", r -> {
			JSONArray out = new JSONArray();
			for (JSONObject e : where("environments", e -> e.optString("ActivationCode").equalsIgnoreCase(s(r, "environmentCode"))))
				out.put(environment(r, e));
			return out;
		});
		op("", "ActivateDevice", r -> {
			JSONObject env = one("environments", "ID", i(r, "environmentID"));
			// a device forwarded from another environment comes with the code it was activated by there
			JSONObject by = one("environments", "ActivationCode", s(r, "codeUsed"));
			if (env == null || by == null || !(eq(by, "ID", env.get("ID")) || eq(by, "ForwardTo", env.get("ID")))) throw new Fail(400, "Unknown environment or code");
			t("activations").add(new JSONObject().put("EnvironmentID", env.get("ID")).put("DeviceIdentifier", s(r, "deviceIdentifier"))
					.put("PlatformCode", s(r, "platformCode")).put("ActivatedOn", fmt(LocalDateTime.now())));
			return VOID;
		});
		op("", "ValidateReference", r -> {
			JSONObject env = one("environments", "ID", i(r, "environmentID"));
			JSONObject fwd = env == null ? null : one("environments", "ID", env.opt("ForwardTo"));
			return new JSONObject().put("Valid", env == null ? 0 : env.optInt("Valid", 1)).put("ForwardEnvironment", fwd == null ? JSONObject.NULL : environment(r, fwd));
		});
		op("twofactor", "registerinstallation", r -> {
			JSONObject inst = installation(r);
			inst.put("ConnectRequestCode", s(r, "ConnectRequestCode")).put("FriendlyName", s(r, "FriendlyName"));
			return new JSONObject().put("InstallationId", inst.get("InstallationId")).put("ConnectRequestCode", inst.optString("ConnectRequestCode"))
					.put("Successful", true);
		});
		Op activate = r -> {
			JSONObject inst = installation(r);
			// a user's device is activated only by the connect code that the back office gave that user (seed: ConnectCode)
			if (r.user != null && r.user.has("ConnectCode") && !r.user.getString("ConnectCode").equalsIgnoreCase(s(r, "ConnectRequestCode")))
				return new JSONObject().put("Successful", false);
			inst.put("Status", 1);
			return new JSONObject().put("Successful", true);
		};
		op("twofactor", "activateadmindevice", activate);
		op("twofactor", "activateuserdevice", activate);
		op("twofactor", "gettwofactorstatus", r -> {
			JSONObject inst = installation(r);
			// a device signed in to a single-factor environment (SecurityLevel 0) of the identity provider needs no second factor
			JSONObject env = r.token == null ? null : one("environments", "ID", r.token.get("EnvironmentID"));
			return new JSONObject().put("InstallationId", inst.get("InstallationId")).put("SecurityLevel", env == null ? 0 : env.getInt("SecurityLevel"))
					.put("Status", env != null && env.getInt("SecurityLevel") == 0 ? 1 : inst.optInt("Status", 0))
					.put("IsSharedDevice", false);
		});
	}

	static JSONObject installation(Req r) {
		String id = s(r, "InstallationId");
		if (id == null) id = "unknown";
		JSONObject inst = one("installations", "InstallationId", id);
		if (inst == null) t("installations").add(inst = new JSONObject().put("InstallationId", id).put("Status", 0));
		return inst;
	}

	static JSONObject environment(Req r, JSONObject e) {
		JSONObject out = copy(e, "ActivationCode", "Valid", "ForwardTo");
		for (String k : new String[] { "EnvironmentUri", "IdentityServerUri" })
			if (out.optString(k).startsWith("/")) out.put(k, "https://" + r.ex.getRequestHeaders().getFirst("Host") + out.getString(k));
		return out;
	}

	/**
	 * The identity provider's token endpoint (OAuth2, form-encoded) for the environments with an IdentityClientId: a password
	 * grant checks a user of that environment and the password against the seed, a refresh grant takes a refresh token it gave
	 * (once); either gives a bearer token (1 hour) and a new refresh token. A wrong grant or client is refused with 400.
	 */
	static void token(HttpExchange ex) {
		int status = 200;
		JSONObject out;
		Map<String, String> f = new HashMap<>();
		synchronized (db) {
			try {
				for (String kv : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&"))
					if (kv.indexOf('=') > 0) f.put(kv.substring(0, kv.indexOf('=')), URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), StandardCharsets.UTF_8));
			} catch (Exception e) { f.clear(); }
			// The client id and secret are read only from the form body. An OAuth2 token endpoint
			// also accepts them in an HTTP Basic Authorization header, but a client that sends
			// them that way gets invalid_client here, because client_id and client_secret are then
			// missing from the form.
			JSONObject env = one("environments", "IdentityClientId", f.get("client_id")), u = null;
			if ("password".equals(f.get("grant_type")) && f.get("password") != null) {
				u = userByLogin(f.get("username"));
				if (u != null && !(env != null && eq(u, "EnvironmentID", env.get("ID"))
						&& u.getString("PasswordHash").equalsIgnoreCase(hash("SHA-1", f.get("password").getBytes(StandardCharsets.UTF_8), true)))) u = null;
			} else if ("refresh_token".equals(f.get("grant_type"))) {
				JSONObject old = one("tokens", "RefreshToken", f.get("refresh_token"));
				if (old != null && env != null && eq(old, "EnvironmentID", env.get("ID"))) { t("tokens").remove(old); u = one("users", "ID", old.get("UserID")); }
			}
			if (env == null || !env.optString("IdentityClientSecret").equals(f.getOrDefault("client_secret", ""))) {
				status = 400;
				out = new JSONObject().put("error", "invalid_client");
			} else if (u == null) {
				status = 400;
				out = new JSONObject().put("error", "invalid_grant");
			} else {
				JSONObject tok = new JSONObject().put("UserID", u.get("ID")).put("EnvironmentID", env.get("ID")).put("AccessToken", UUID.randomUUID().toString())
						.put("RefreshToken", UUID.randomUUID().toString()).put("Expires", System.currentTimeMillis() + 3600 * 1000);
				t("tokens").add(tok);
				out = new JSONObject().put("access_token", tok.get("AccessToken")).put("token_type", "Bearer").put("expires_in", 3600)
						.put("refresh_token", tok.get("RefreshToken"));
			}
		}
		System.out.println(LocalDateTime.now().format(DT) + " " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + f.get("grant_type") + " -> " + status);
		try {
			byte[] body = out.toString().getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			ex.sendResponseHeaders(status, body.length);
			try (OutputStream os = ex.getResponseBody()) { os.write(body); }
		} catch (Exception ignored) {
		}
	}

	static void login() {
		op("", "RetrieveUser", r -> {
			String login = s(r, "employeeNumber");
			JSONObject u = login != null ? userByLogin(login) : one("users", "ClaimNameIdentifier", s(r, "claimIdentifier", "ClaimNameIdentifier"));
			if (u == null) return null;
			// The client may still send no or an earlier attempt's header here; a header for this login must carry its hash.
			if (r.basicLogin != null && r.basicLogin.equalsIgnoreCase(u.getString("Login")) && !u.getString("PasswordHash").equalsIgnoreCase(r.basicHash))
				throw new Fail(401, "Login rejected");
			JSONObject emp = one("employees", "ID", u.get("EmployeeID"));
			JSONObject user = pick(u, "ID", "Login", "ClaimNameIdentifier", "Language", "PasswordValidTo", "DisableForceChangeDefault", "DisableExpiration", "IsDefaultPassword");
			JSONArray addresses = arr(where("employeeAddresses", a -> eq(a, "PersonID", emp.get("ID"))));
			JSONArray contracts = new JSONArray();
			for (JSONObject c : contractsOf(u)) contracts.put(copy(c, "EmployeeID"));
			JSONObject out = new JSONObject().put("User", user).put("Employee", emp).put("Addresses", addresses).put("Contracts", contracts);
			JSONArray hashes = new JSONArray();
			for (String k : new String[] { "User", "Employee", "Addresses", "Contracts" }) hashes.put(new JSONObject().put("Key", k).put("Value", md5(out.get(k).toString())));
			return out.put("Hashes", hashes);
		});
		op("", "ServerTime", r -> r.api ? LocalDateTime.now().withNano(0).toString()
				: new JSONObject().put("ServerTimeResult", "/Date(" + System.currentTimeMillis() + ")/"));
		op("", "RetrieveConfig", r -> {
			// a user's own Config adds to or overrides the general config
			JSONObject own = r.user.optJSONObject("Config");
			JSONArray coll = arr(where("config", c -> own == null || !own.has(c.getString("Code"))));
			if (own != null) for (String k : own.keySet()) coll.put(new JSONObject().put("Code", k).put("Value", own.get(k)));
			return new JSONObject().put("Hash", md5(coll.toString())).put("Collection", coll).put("DefaultAddresses", arr(t("configDefaultAddresses")));
		});
		op("", "RetrieveReferenceData", r -> {
			Map<String, Object> s = new TreeMap<>();
			for (JSONObject tb : t("reference")) s.put(tb.getString("Table"), tb.getJSONArray("Rows"));
			return sections(s, map(r, "hashes"), "HashValues");
		});
		op("", "RetrieveEmployeeContractScopes", r -> {
			JSONObject c = one("contracts", "ID", contract(r));
			JSONObject scope = one("scopes", "UserID", c.get("UserID"));
			if (scope == null) return null;
			Map<String, Object> s = new TreeMap<>();
			for (String k : scope.keySet()) if (!k.equals("UserID")) s.put(k, scope.get(k));
			return sections(s, map(r, "request"), "HashDictionary");
		});
		op("", "ChangePassword", r -> {
			JSONObject u = userByLogin(s(r, "username"));
			if (u == null || !u.getString("PasswordHash").equalsIgnoreCase(s(r, "oldPassword")) || s(r, "newPassword") == null) return false;
			u.put("PasswordHash", s(r, "newPassword").toLowerCase()).put("IsDefaultPassword", false).put("PasswordValidTo", day(today.plusDays(365)));
			return true;
		});
		op("", "GetEmployeeFromIdentity", r -> {
			JSONObject emp = one("employees", "ID", r.user.get("EmployeeID"));
			return new JSONObject().put("NameIdentifier", r.user.optString("ClaimNameIdentifier", r.user.getString("Login"))).put("IdentityProvider", r.user.optString("IdentityProvider"))
					.put("Role", r.user.optString("Role")).put("GivenName", emp.optString("FirstName")).put("Name", emp.optString("Title")).put("SurName", emp.optString("Title"))
					.put("Expiration", fmt(LocalDateTime.now().plusHours(8)));
		});
	}

	// --- agenda (day view)

	static List<JSONObject> appointmentsOf(int contractId, LocalDate from, LocalDate to) {
		return where("appointments", a -> eq(a, "EmployeeContractID", contractId) && !dateOf(a, "Start").isBefore(from) && !dateOf(a, "Start").isAfter(to));
	}

	static void agenda() {
		op("", "RetrieveAgendaView", r -> {
			int ec = contract(r);
			LocalDate date = d(r, "date");
			List<JSONObject> appts = appointmentsOf(ec, date, date);
			// an offer to this contract shows on its day as received (valid type bit 8), until accepted or rejected
			for (JSONObject o : where("toa", x -> offeredTo(x, ec))) {
				JSONObject a = one("appointments", "AppointmentID", o.get("AppointmentID"));
				if (a != null && date.equals(dateOf(a, "Start"))) appts.add(new JSONObject(a.toString()).put("IsValidType", a.optInt("IsValidType") | 8));
			}
			Set<Object> apptIds = new HashSet<>(), clientIds = new HashSet<>(), zopProductIds = new HashSet<>(), productIds = new HashSet<>();
			for (JSONObject a : appts) { apptIds.add(a.get("AppointmentID").toString()); clientIds.add(a.opt("ClientID") + ""); zopProductIds.add(a.opt("ZopProductID") + ""); productIds.add(a.opt("ProductID") + ""); }
			Predicate<JSONObject> inDay = o -> date.equals(dateOf(o, o.has("Start") ? "Start" : "Date"));
			Map<String, Object> s = new TreeMap<>();
			JSONArray agenda = new JSONArray();
			// an appointment's registration is linked through its resource (AppointmentResources.RecordedID), not by the item
			for (JSONObject a : appts) agenda.put(new JSONObject(a.toString()).put("RecordedID", JSONObject.NULL));
			// registrations without an appointment (work time) are day items of their own, known by their RecordedID, titled as an appointment on their resource
			for (JSONObject rec : where("recorded", o -> eq(o, "EmployeeContractID", ec) && inDay.test(o) && o.isNull("AppointmentResourceID")))
				agenda.put(rows(new JSONObject().put("AppointmentID", JSONObject.NULL).put("RecordedID", rec.get("ID")).put("Start", rec.get("Start")).put("End", rec.get("End"))
						.put("AppointmentStatusTypeID", rec.get("AppointmentStatusTypeID")).put("AddressKeyInformationNeeded", false).put("IsValidType", 0).put("HasAlternativeAddress", 0),
						rec.opt("ResourceID"), rec.optInt("ResourceTypeID")));
			s.put("Agenda", agenda);
			s.put("AppointmentResources", arr(where("appointmentResources", o -> apptIds.contains(o.get("AppointmentID").toString()))));
			s.put("Recorded", arr(where("recorded", o -> eq(o, "EmployeeContractID", ec) && inDay.test(o))));
			s.put("RecordedBarcodes", arr(where("recordedBarcodes", o -> eq(o, "EmployeeContractId", ec) && date.equals(dateOf(o, "CreatedOn")))));
			s.put("Expenses", arr(where("recordedExpenses", o -> eq(o, "EmployeeContractID", ec) && inDay.test(o))));
			s.put("OverviewStatusTime", weekStatus(ec, date, 1));
			s.put("OverviewStatusCost", weekStatus(ec, date, 2));
			List<JSONObject> zopProducts = where("zopProducts", o -> zopProductIds.contains(o.get("ID").toString()));
			Set<String> zopIds = new HashSet<>();
			for (JSONObject zp : zopProducts) zopIds.add(zp.get("ZopID").toString());
			s.put("ZopProducts", arr(zopProducts));
			s.put("Zops", arr(where("zops", o -> zopIds.contains(o.get("ID").toString()))));
			// the provider and the organisation that the day's client products name, with their phone numbers and e-mail addresses
			Set<String> contractorIds = new HashSet<>();
			for (JSONObject zp : zopProducts) for (String k : new String[] { "ContractorProviderId", "ContractorOrganizationId" }) if (!zp.isNull(k)) contractorIds.add(zp.getString(k));
			s.put("Contractors", arr(where("contractors", o -> contractorIds.contains(o.getString("Id")))));
			s.put("ContractorPhoneNumbers", arr(where("contractorPhoneNumbers", o -> contractorIds.contains(o.getString("ContractorId")))));
			s.put("ContractorEmails", arr(where("contractorEmails", o -> contractorIds.contains(o.getString("ContractorId")))));
			Set<String> momentIds = new HashSet<>(), scheduleIds = new HashSet<>();
			for (Object o : (JSONArray) s.get("AppointmentResources")) if (((JSONObject) o).optInt("ResourceTypeID") == 11) momentIds.add(((JSONObject) o).get("ResourceID").toString());
			List<JSONObject> moments = where("serviceScheduleMoments", o -> momentIds.contains(o.get("ResourceID").toString()));
			for (JSONObject m : moments) scheduleIds.add(m.get("ServiceScheduleID").toString());
			s.put("ServiceScheduleMoments", arr(moments));
			s.put("ServiceSchedules", arr(where("serviceSchedules", o -> scheduleIds.contains(o.get("ID").toString()))));
			JSONObject info = clientInfo(clientIds);
			for (String k : info.keySet()) s.put(k, info.get(k));
			s.put("RecordedExpenseAddresses", dayAddresses(ec, date));
			s.put("ClientNotes", arr(where("clientNotes", o -> clientIds.contains(o.get("PersonID").toString()))));
			s.put("CareInformations", arr(where("careInformations", o -> clientIds.contains(o.opt("PersonID") + ""))));
			// only the messages this contract receives: the app's day joins one row per message not its own
			s.put("AppointmentMessages", arr(where("messages", o -> apptIds.contains(o.opt("AppointmentID") + "") && eq(o, "EmployeeContractReceiverID", ec))));
			// external tasks: the day's appointment resources of type 12 name them by Id2
			Set<String> taskIds2 = new HashSet<>(), taskIds = new HashSet<>();
			for (Object o : (JSONArray) s.get("AppointmentResources")) if (((JSONObject) o).optInt("ResourceTypeID") == 12) taskIds2.add(((JSONObject) o).get("ResourceID").toString());
			List<JSONObject> tasks = where("externalTasks", o -> taskIds2.contains(o.get("Id2").toString()));
			for (JSONObject et : tasks) taskIds.add(et.getString("Id"));
			Predicate<JSONObject> ofTask = o -> taskIds.contains(o.optString("ExternalTaskId"));
			s.put("ExternalTasks", arr(tasks));
			s.put("ExternalTaskInquirers", arr(where("externalTaskInquirers", ofTask)));
			s.put("ExternalTaskAddresses", arr(where("externalTaskAddresses", ofTask)));
			s.put("ExternalTaskComments", arr(where("externalTaskComments", ofTask)));
			JSONArray taskAtts = new JSONArray();
			Set<String> blobIds = new HashSet<>();
			for (JSONObject ta : where("externalTaskAttachments", ofTask)) {
				JSONObject at = one("attachments", "AttachmentID", ta.get("Blob"));
				taskAtts.put(new JSONObject(ta.toString()).put("Name", at.get("Name")).put("Extension", at.get("Extension")).put("Size", attachmentInfo(at).get("Size")));
				blobIds.add(at.getString("AttachmentID"));
			}
			s.put("ExternalTaskAttachments", taskAtts);
			// appointments on a location: the day's resources of type 9 are location rooms, whose locations come with the day
			Set<String> roomIds = new HashSet<>(), locationIds = new HashSet<>();
			for (Object o : (JSONArray) s.get("AppointmentResources")) if (((JSONObject) o).optInt("ResourceTypeID") == 9) roomIds.add(((JSONObject) o).get("ResourceID").toString());
			for (JSONObject room : where("locationRooms", o -> roomIds.contains(o.get("ID").toString()))) locationIds.add(room.get("LocationID").toString());
			s.put("Locations", arr(where("locations", o -> locationIds.contains(o.get("ID").toString()))));
			for (String tb : new String[] { "LocationAddresses", "LocationRooms", "LocationInfoValues", "LocationHours", "LocationContacts" })
				s.put(tb, arr(where(Character.toLowerCase(tb.charAt(0)) + tb.substring(1), o -> locationIds.contains(o.opt("LocationID") + ""))));
			List<JSONObject> atts = where("attachments", o -> apptIds.contains(o.opt("AppointmentId") + "") || blobIds.contains(o.getString("AttachmentID")));
			JSONArray infos = new JSONArray(), links = new JSONArray();
			for (JSONObject at : atts) {
				infos.put(attachmentInfo(at));
				if (at.has("AppointmentId")) links.put(new JSONObject().put("AttachmentID", at.get("AttachmentID")).put("AppointmentId", at.get("AppointmentId")));
			}
			Set<String> recordedIds = new HashSet<>();
			for (Object o : (JSONArray) s.get("Recorded")) recordedIds.add(((JSONObject) o).get("ID").toString());
			JSONArray recordedLinks = new JSONArray();
			for (JSONObject at : where("recordedAttachments", o -> recordedIds.contains(o.opt("RecordedID") + "") && blobs.containsKey(o.getString("AttachmentID")))) {
				infos.put(attachmentInfo(at));
				recordedLinks.put(new JSONObject().put("AttachmentID", at.get("AttachmentID")).put("ResourceID", at.opt("ResourceID")).put("SignatureType", at.optInt("SignatureType", 0)));
			}
			s.put("RecordedAttachments", recordedLinks);
			s.put("AttachmentInfo", infos);
			s.put("AppointmentAttachments", links);
			List<JSONObject> forms = where("forms", o -> productIds.contains(o.opt("ServiceClassicId") + ""));
			s.put("Forms", arr(forms, "Id", "Name", "State", "CreatedOn", "ModifiedOn"));
			s.put("ServiceForms", arr(forms, "Id", "ServiceId", "ServiceClassicId"));
			s.put("RecordedForms", arr(where("recordedForms", o -> eq(o, "EmployeeContractID", ec) && date.equals(dateOf(o, "CreatedOn"))),
					"Id", "Name", "RecordedId", "RecordedClassicId", "ModifiedOn"));
			JSONObject out = sections(s, map(r, "hashes"), "HashValues");
			// clients, contact persons and addresses are listed by their own hash keys but travel inside ClientsInfo
			JSONObject nested = new JSONObject();
			for (String k : info.keySet()) if (out.has(k)) nested.put(k, out.remove(k));
			return nested.isEmpty() ? out : out.put("ClientsInfo", nested);
		});
	}

	/** The chart statuses of the date's week; the app reads the list from its end, so the last one is Monday's. */
	static JSONObject weekStatus(int ec, LocalDate date, int chartType) {
		LocalDate monday = date.with(DayOfWeek.MONDAY);
		JSONArray st = new JSONArray();
		for (int k = 6; k >= 0; k--) st.put(chartStatus(ec, monday.plusDays(k), chartType));
		return new JSONObject().put("StartDate", day(monday)).put("Statuses", st);
	}

	static JSONObject attachmentInfo(JSONObject at) {
		byte[] data = blobs.get(at.optString("File", at.getString("AttachmentID")));
		return new JSONObject().put("AttachmentID", at.get("AttachmentID")).put("Name", at.get("Name")).put("Extension", at.get("Extension"))
				.put("Size", data == null ? 0 : data.length).put("ModifiedOn", at.opt("ModifiedOn")).put("StartPosition", at.optLong("StartPosition", 0))
				.put("Url", at.opt("Url") == null ? JSONObject.NULL : at.get("Url"));
	}

	static JSONObject clientInfo(Set<Object> clientIds) {
		return new JSONObject().put("Clients", arr(where("clients", o -> clientIds.contains(o.get("ID").toString()))))
				.put("ContactPersons", arr(where("contactPersons", o -> clientIds.contains(o.get("ClientPersonID").toString()))))
				.put("PersonAddresses", arr(where("personAddresses", o -> clientIds.contains(o.get("PersonID").toString()))));
	}

	static void clientsAndLocations() {
		op("", "SearchClient", r -> {
			String q = s(r, "search");
			double[] here = point(a(r, "coordinates", "Location"));
			List<JSONObject> hits = where("clients", c -> q == null || (c.optString("Title") + " " + c.optString("FirstName") + " " + c.optString("Number") + " " + c.optString("Tag")).toLowerCase().contains(q.toLowerCase()));
			List<JSONObject> items = new ArrayList<>();
			for (JSONObject c : hits) {
				JSONObject addr = one("personAddresses", "PersonID", c.get("ID"));
				double[] at = coords(addr);
				JSONObject it = new JSONObject().put("PersonID", c.get("ID")).put("BSN", c.optString("BSN", "")).put("Row1", title(c))
						.put("Row2", street(addr)).put("Row3", place(addr))
						.put("DateOfBirth", c.opt("DateOfBirth")).put("ClientNumber", c.getString("Number")).put("Gender", c.optString("Gender", ""))
						.put("DistanceUsed", here != null && at != null).put("CharCategory", c.optString("Title", "?").substring(0, 1).toUpperCase())
						.put("PhoneNumber", c.opt("PhoneNumber")).put("PhoneNumberMobile", c.opt("PhoneNumberMobile")).put("PhoneNumberWork", c.opt("PhoneNumberWork"));
				if (here != null && at != null) it.put("DistanceKM", round1(haversine(here[0], here[1], at[0], at[1])));
				if (at != null) it.put("Coordinates", new JSONObject().put("x", String.valueOf(at[0])).put("y", String.valueOf(at[1])));
				items.add(it);
			}
			items.sort((x, y) -> here != null ? Double.compare(x.optDouble("DistanceKM", 1e9), y.optDouble("DistanceKM", 1e9)) : x.getString("Row1").compareTo(y.getString("Row1")));
			return page(items, r);
		});
		op("", "SearchLocation", r -> {
			String q = s(r, "search");
			double[] here = point(a(r, "coordinates", "Location"));
			List<JSONObject> items = new ArrayList<>();
			for (JSONObject l : where("locations", l -> q == null || (l.optString("Name") + " " + l.optString("Code")).toLowerCase().contains(q.toLowerCase()))) {
				JSONObject addr = one("locationAddresses", "LocationID", l.get("ID"));
				double[] at = coords(addr);
				JSONObject it = new JSONObject().put("LocationID", l.get("ID")).put("LocationCode", l.get("Code")).put("Row1", l.get("Name"))
						.put("Row2", addr == null ? "" : addr.optString("Street") + " " + addr.optString("HouseNumber")).put("Row3", addr == null ? "" : addr.optString("PostalCode") + " " + addr.optString("City"))
						.put("Types", l.optString("Types", "")).put("DistanceUsed", here != null && at != null).put("CharCategory", l.getString("Name").substring(0, 1).toUpperCase())
						.put("PhoneNumber", l.opt("PhoneNumber"));
				if (here != null && at != null) it.put("DistanceKM", round1(haversine(here[0], here[1], at[0], at[1])));
				if (at != null) it.put("Coordinates", new JSONObject().put("x", String.valueOf(at[0])).put("y", String.valueOf(at[1])));
				items.add(it);
			}
			return page(items, r);
		});
		op("", "RetrieveClientInfo", r -> {
			Integer id = i(r, "clientID");
			Set<Object> ids = new HashSet<>();
			if (id != null) ids.add(id.toString());
			else for (JSONObject a : appointmentsOf(contract(r), d(r, "requestDate", "Date"), d(r, "requestDate", "Date"))) ids.add(a.opt("ClientID") + "");
			return clientInfo(ids);
		});
		op("", "RetrieveClientNotes", r -> {
			Integer appt = i(r, "appointmentID");
			JSONObject ap = appt == null ? null : one("appointments", "AppointmentID", appt);
			return arr(where("clientNotes", n -> eq(n, "PersonID", i(r, "clientID")) && (ap == null || !n.has("ZopProductID") || n.isNull("ZopProductID") || eq(n, "ZopProductID", ap.opt("ZopProductID")))));
		});
		Op messagesOfDay = r -> {
			int ec = contract(r);
			LocalDate date = d(r, "requestDate", "Date");
			return arr(where("messages", m -> eq(m, "EmployeeContractReceiverID", ec) && !m.isNull("AppointmentID") && date.equals(dateOf(m, "AppointmentStart"))));
		};
		op("", "RetrieveAppointmentMessages", messagesOfDay);
		op("", "RetrieveCareInformation", r -> arr(where("careInformations", c -> i(r, "clientID") == null || eq(c, "PersonID", i(r, "clientID")))));
		op("", "RetrieveClientZopProducts", r -> {
			List<JSONObject> zops = where("zops", z -> eq(z, "PersonID", i(r, "clientID")));
			Set<String> ids = new HashSet<>();
			for (JSONObject z : zops) ids.add(z.get("ID").toString());
			return new JSONObject().put("Zops", arr(zops)).put("ZopProducts", arr(where("zopProducts", zp -> ids.contains(zp.get("ZopID").toString()))))
					.put("Contractors", arr(t("contractors"))).put("ContractorPhoneNumbers", arr(t("contractorPhoneNumbers"))).put("ContractorEmails", arr(t("contractorEmails")));
		});
		op("", "RetrieveLocationRooms", r -> arr(where("locationRooms", x -> eq(x, "LocationID", i(r, "locationID")))));
		op("", "RetrieveLocationView", r -> {
			Integer id = i(r, "locationID");
			Predicate<JSONObject> of = x -> id == null || eq(x, "LocationID", id);
			return new JSONObject().put("Locations", arr(where("locations", x -> id == null || eq(x, "ID", id)))).put("LocationAddresses", arr(where("locationAddresses", of)))
					.put("LocationRooms", arr(where("locationRooms", of))).put("LocationInfoValues", arr(where("locationInfoValues", of)))
					.put("LocationHours", arr(where("locationHours", of))).put("LocationContacts", arr(where("locationContacts", of)));
		});
		op("", "RetrieveServiceScheduleMomentResources", r -> {
			// the moments of the client's service schedules that have not ended before the date
			JSONArray out = new JSONArray();
			for (JSONObject m : t("serviceScheduleMoments")) {
				JSONObject res = momentResource(m), zp = one("zopProducts", "ID", one("serviceSchedules", "ID", m.get("ServiceScheduleID")).get("ZopProductID"));
				if (eq(one("zops", "ID", zp.get("ZopID")), "PersonID", i(r, "clientId")) && !dateOf(res, "DateTo2").isBefore(d(r, "date"))
						&& !(Boolean.TRUE.equals(a(r, "unplannedOnly")) && res.getBoolean("IsPlanned"))) out.put(res);
			}
			return out;
		});
		op("", "RetrieveEventAppointment", r -> one("eventAppointments", "Id", s(r, "appointmentId")));
	}

	/** A service schedule's moment as the app reads it: the schedule's client product and team, the moment's times; planned once an appointment has it as a resource (type 11). */
	static JSONObject momentResource(JSONObject m) {
		JSONObject sc = one("serviceSchedules", "ID", m.get("ServiceScheduleID")), zp = one("zopProducts", "ID", sc.get("ZopProductID"));
		JSONObject product = referenceRow("ClientProducts", zp.get("ProductID")), team = referenceRow("Teams", sc.get("TeamID"));
		String start = m.getString("Start"), end = m.getString("End");
		return new JSONObject().put("Id", uuid("moment" + m.get("ResourceID"))).put("Id2", m.get("ResourceID")).put("GroupId", uuid("schedule" + sc.get("ID")))
				.put("DateFrom2", start).put("DateTo2", end).put("Start2", start).put("End2", end).put("PreferredStart2", start).put("PreferredEnd2", end)
				.put("Duration", Duration.between(dt(start), dt(end)).toMinutes()).put("ServiceScheduleId", uuid("schedule" + sc.get("ID")))
				.put("ServiceScheduleNumber", sc.get("ReferenceNumber")).put("Description", product.get("Name")).put("ServiceId", uuid("product" + product.get("ID")))
				.put("ServiceCode", product.get("Mnemonic")).put("ServiceName", product.get("Name")).put("TeamId", uuid("team" + team.get("ID"))).put("TeamId2", team.get("ID"))
				.put("TeamCode", team.get("Mnemonic")).put("TeamName", team.get("Name")).put("ActivityIds", zp.get("ActivityIDs")).put("CompetenceIds", zp.get("CompetenceIDs"))
				.put("IsPlanned", !where("appointmentResources", x -> eq(x, "ResourceID", m.get("ResourceID")) && x.optInt("ResourceTypeID") == 11).isEmpty());
	}

	static String uuid(String name) { return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString(); }

	/** rowStart counts from 1, as the app's first pages send it. */
	static JSONArray page(List<JSONObject> items, Req r) {
		int start = i(r, "rowStart") == null ? 0 : i(r, "rowStart") - 1, len = i(r, "rowLength") == null ? items.size() : i(r, "rowLength");
		JSONArray out = new JSONArray();
		for (int k = Math.max(0, start); k < Math.min(items.size(), start + len); k++) {
			if (items.get(k).has("PersonID") || items.get(k).has("LocationID")) items.get(k).put("RowID", k + 1);
			out.put(items.get(k));
		}
		return out;
	}

	// --- overviews: computed from registrations and expenses

	static String chartStatus(int ec, LocalDate day, int chartType) {
		for (JSONObject cs : t("chartStatuses"))
			if (eq(cs, "EmployeeContractID", ec) && eq(cs, "ChartTypeID", chartType) && day.equals(dateOf(cs, "ChartDate"))) return cs.getString("Status");
		return "NI";
	}

	static void overviews() {
		op("", "RetrieveOverviewStatus", r -> {
			int ec = contract(r);
			int chartType = r.api && !r.tail.isEmpty() ? Integer.parseInt(r.tail) : i(r, "chartTypeID") == null ? 1 : i(r, "chartTypeID");
			LocalDate from = d(r, "startDate").with(DayOfWeek.MONDAY), to = d(r, "endDate");
			JSONArray out = new JSONArray();
			for (LocalDate w = to.with(DayOfWeek.MONDAY); !w.isBefore(from); w = w.minusWeeks(1)) {
				JSONArray st = new JSONArray();
				for (int k = 0; k < 7; k++) st.put(chartStatus(ec, w.plusDays(k), chartType));
				int unread = where("messages", m -> eq(m, "EmployeeContractReceiverID", ec) && m.optInt("StatusID") == 1).size();
				out.put(new JSONObject().put("MessageStatus", unread > 0 ? 1 : 0).put("StartDate", day(w)).put("Statuses", st));
			}
			return out;
		});
		op("", "RetrieveOverviewWeekTotals", r -> {
			int ec = contract(r);
			JSONArray out = new JSONArray();
			for (LocalDate dd = d(r, "startDate"); !dd.isAfter(d(r, "endDate")); dd = dd.plusDays(1)) {
				int[] min = new int[4]; // client, office, location, travel
				LocalDate cur = dd;
				for (JSONObject rec : where("recorded", x -> eq(x, "EmployeeContractID", ec) && cur.equals(dateOf(x, "Start")) && x.opt("End") != null && !x.isNull("End"))) {
					int m = (int) Duration.between(dt(rec.getString("Start")), dt(rec.getString("End"))).toMinutes();
					int type = rec.optInt("ResourceTypeID", 3);
					min[type == 4 ? 1 : type == 9 || type == 10 ? 2 : type == 2 ? 3 : 0] += m;
				}
				int total = min[0] + min[1] + min[2] + min[3];
				String cs = chartStatus(ec, dd, 1);
				out.put(new JSONObject().put("TotalDate", day(dd)).put("ChartStatus", cs).put("Minutes", total).put("MinutesOrt", 0)
						.put("ClientMinutes", min[0]).put("ClientMinutesOrt", 0).put("OfficeMinutes", min[1]).put("OfficeMinutesOrt", 0)
						.put("LocationMinutes", min[2]).put("LocationMinutesOrt", 0).put("TravelMinutes", min[3]).put("TravelMinutesOrt", 0)
						.put("IsEditable", !cs.equals("A")).put("ClientHasConflict", false).put("ClientHasMark", false).put("OfficeHasConflict", false)
						.put("OfficeHasMark", false).put("LocationHasConflict", false).put("LocationHasMark", false).put("TravelHasConflict", false).put("TravelHasMark", false));
			}
			return out;
		});
		op("", "RetrieveOverviewWeekCostTotals", r -> {
			int ec = contract(r);
			JSONArray out = new JSONArray();
			for (LocalDate dd = d(r, "startDate"); !dd.isAfter(d(r, "endDate")); dd = dd.plusDays(1)) {
				double km = 0, kmCur = 0, cur = 0, numCur = 0; int num = 0, curCount = 0;
				LocalDate day = dd;
				for (JSONObject e : where("recordedExpenses", x -> eq(x, "EmployeeContractID", ec) && day.equals(dateOf(x, "Date")))) {
					JSONObject exp = referenceRow("Expenses", e.opt("ExpenseID"));
					String type = exp == null ? "CUR" : exp.optString("Type", "CUR");
					double v = e.optDouble("Value", 0), f = exp == null ? 1 : exp.optDouble("FormulaToCurrency", 1);
					if (type.startsWith("KM")) { km += v; kmCur += v * f; } else if (type.equals("NUM")) { num += (int) v; numCur += v * f; } else { cur += v * f; curCount++; }
				}
				String cs = chartStatus(ec, dd, 2);
				out.put(new JSONObject().put("TotalDate", day(dd)).put("ChartStatus", cs).put("IsEditable", !cs.equals("A")).put("Total", round2(kmCur + numCur + cur))
						.put("KMValue", round2(km)).put("KMValueCurrency", round2(kmCur)).put("NUMValue", num).put("NUMValueCurrency", round2(numCur)).put("CURValue", curCount)
						.put("CURValueCurrency", round2(cur)));
			}
			return out;
		});
		op("", "RetrieveOverviewCorrections", r -> { int ec = contract(r); return arr(where("corrections", x -> eq(x, "EmployeeContractID", ec))); });
		op("", "RetrieveOverviewCostCorrections", r -> { int ec = contract(r); return arr(where("costCorrections", x -> eq(x, "EmployeeContractID", ec))); });
		op("", "ChartStatusEdit", r -> {
			int ec = contract(r);
			int type = i(r, "chartTypeID"), submit = i(r, "submit") == null ? 1 : i(r, "submit");
			JSONArray out = new JSONArray();
			// a user whose config sets C21 to 1 hands in (and takes back) the whole day: the time chart's edit is the cost chart's too
			JSONObject own = r.user.optJSONObject("Config");
			List<Integer> types = type == 1 && own != null && "1".equals(own.optString("C21")) ? List.of(1, 2) : List.of(type);
			for (Object o : (JSONArray) a(r, "chartDates")) {
				LocalDate dd = LocalDate.parse(o.toString().substring(0, 10));
				for (int chart : types) {
					t("chartStatuses").removeIf(cs -> eq(cs, "EmployeeContractID", ec) && eq(cs, "ChartTypeID", chart) && dd.equals(dateOf(cs, "ChartDate")));
					t("chartStatuses").add(new JSONObject().put("EmployeeContractID", ec).put("ChartTypeID", chart).put("ChartDate", day(dd)).put("Status", submit == 1 ? "I" : "NI"));
				}
				out.put(new JSONObject().put("ChartDate", day(dd)).put("ChartStatusEditResultCode", 0).put("ChartStatusEditResultMessage", 0));
			}
			return out;
		});
	}

	static double round2(double v) { return Math.round(v * 100) / 100.0; }

	static JSONObject referenceRow(String table, Object id) {
		for (JSONObject tb : t("reference"))
			if (tb.getString("Table").equals(table))
				for (Object o : tb.getJSONArray("Rows")) if (eq((JSONObject) o, "ID", id)) return (JSONObject) o;
		return null;
	}

	// --- messages, contacts, rosters, hand-over (Toa)

	static void communication() {
		op("", "RetrieveUnreadMessages", r -> {
			int ec = contract(r);
			Set<String> excluded = new HashSet<>();
			Object ex = a(r, "excludeMessages", "ExcludedMessages");
			if (ex instanceof JSONArray) for (Object o : (JSONArray) ex) excluded.add(o.toString());
			return arr(where("messages", m -> eq(m, "EmployeeContractReceiverID", ec) && m.optInt("StatusID") == 1 && !excluded.contains(m.get("ID").toString())));
		});
		op("", "RetrieveMessageList", r -> {
			int ec = contract(r);
			Integer kind = i(r, "messageTypeRequest");
			// the caller's messages, sent and received; a request type other than 0 (all) picks by the app's filter bits (1 planner, 2 manager, 4 co-worker, 8 system)
			List<JSONObject> list = where("messages", m -> (eq(m, "EmployeeContractReceiverID", ec) || eq(m, "EmployeeContractSenderID", ec))
					&& (kind == null || kind == 0 || (m.optInt("RequestType") & kind) != 0));
			list.sort((x, y) -> y.optString("CreatedOn").compareTo(x.optString("CreatedOn")));
			return page(list, r);
		});
		op("", "EditMessageMarkAsRead", r -> {
			JSONObject m = one("messages", "ID", i(r, "messageID"));
			if (m == null || !eq(m, "EmployeeContractReceiverID", contract(r))) return false;
			m.put("StatusID", 3).put("StatusTypeMnemonic", "Read"); // the app counts 1 and 2 as unread
			return true;
		});
		op("", "RetrieveContacts", r -> {
			String q = s(r, "search");
			Integer planned = i(r, "planned");
			Set<String> plannedToday = new HashSet<>();
			for (JSONObject ap : where("appointments", x -> today.equals(dateOf(x, "Start")))) plannedToday.add(ap.get("EmployeeContractID").toString());
			List<JSONObject> list = where("contacts", c -> (q == null || c.optString("Title").toLowerCase().contains(q.toLowerCase()))
					&& (planned == null || planned == 0 || plannedToday.contains(c.opt("EmployeeContractID") + "")));
			list.sort((x, y) -> x.optString("Title").compareTo(y.optString("Title")));
			return page(list, r);
		});
		op("", "RetrieveEmployeeSchedules", r -> {
			int ec = contract(r);
			return arr(rosters(ec, d(r, "from"), d(r, "to")), "Type", "Mnemonic", "TeamID", "Start", "End", "Description");
		});
		op("", "RetrieveEmployeePeriodSchedules", r -> {
			int ec = contract(r);
			JSONArray out = new JSONArray();
			for (LocalDate w = d(r, "from").with(DayOfWeek.MONDAY); !w.isAfter(d(r, "to")); w = w.plusWeeks(1))
				out.put(new JSONObject().put("StartDate", day(w)).put("Schedules", arr(rosters(ec, w, w.plusDays(6)), "Type", "Mnemonic", "TeamID", "Start", "End", "Description")));
			return out;
		});
		Op teamEmployees = r -> {
			Integer team = i(r, "teamID");
			boolean roster = "1".equals(s(r, "useRoster")) || "true".equalsIgnoreCase(s(r, "useRoster"));
			LocalDate date = d(r, "date");
			JSONArray out = new JSONArray();
			for (JSONObject c : where("contracts", c -> team == null || eq(c, "Team", team))) {
				if (roster && rosters(c.getInt("ID"), date, date).isEmpty()) continue;
				JSONObject emp = one("employees", "ID", c.get("EmployeeID"));
				out.put(new JSONObject().put("ContractID", c.get("ID")).put("Number", emp.getString("Number")).put("Title", title(emp))
						.put("PhoneNumber", emp.opt("PhoneNumber")).put("PhoneNumberMobile", emp.opt("PhoneNumberMobile")).put("PhoneNumberWork", emp.opt("PhoneNumberWork"))
						.put("Competences", c.optJSONArray("Competences") == null ? JSONObject.NULL : c.getJSONArray("Competences").join(","))
						.put("ValidFrom", c.opt("ValidFrom")).put("ValidTo", c.opt("ValidTo")));
			}
			return out;
		};
		op("", "RetrieveToaEmployees", teamEmployees);
		op("", "RetrievePlanAppointmentEmployees", teamEmployees);
		op("", "RetrieveCompetenceList", r -> {
			Set<String> ids = new HashSet<>();
			for (String ap : String.valueOf(s(r, "appointmentList")).split(",")) {
				JSONObject a = one("appointments", "AppointmentID", ap.trim());
				JSONObject zp = a == null ? null : one("zopProducts", "ID", a.opt("ZopProductID"));
				if (zp != null && !zp.isNull("CompetenceIDs")) ids.addAll(Arrays.asList(zp.getString("CompetenceIDs").split(",")));
			}
			for (String zp : String.valueOf(s(r, "zopproductList")).split(",")) {
				JSONObject z = one("zopProducts", "ID", zp.trim());
				if (z != null && !z.isNull("CompetenceIDs")) ids.addAll(Arrays.asList(z.getString("CompetenceIDs").split(",")));
			}
			// the competence ids, which the app matches against each employee's "Competences"
			return String.join(",", ids);
		});
		op("", "SetAppointmentToa", r -> {
			int ec = contract(r);
			for (String ap : s(r, "appointmentList").split(",")) {
				if (one("appointments", "AppointmentID", ap.trim()) == null) return 0;
				one("appointments", "AppointmentID", ap.trim()).put("AppointmentStatusTypeID", 4); // offered (TOA)
				t("toa").removeIf(x -> eq(x, "AppointmentID", ap.trim()));
				t("toa").add(new JSONObject().put("AppointmentID", ap.trim()).put("FromContractID", ec).put("EmployeeList", s(r, "employeeList") == null ? "" : s(r, "employeeList"))
						.put("TeamID", i(r, "teamID")).put("MessagePlanner", s(r, "messagePlanner")).put("MessageEmployee", s(r, "messageEmployee")).put("Rejected", new JSONArray()));
				for (String to : String.valueOf(s(r, "employeeList")).split(",")) if (to.trim().matches("\\d+")) handOver(ec, Integer.parseInt(to.trim()), s(r, "messageEmployee"), ap.trim());
			}
			return 1;
		});
		op("", "SetAppointmentToaAccept", r -> {
			JSONObject toa = one("toa", "AppointmentID", i(r, "appointmentID"));
			JSONObject ap = one("appointments", "AppointmentID", i(r, "appointmentID"));
			if (toa == null || ap == null || !offeredTo(toa, contract(r))) return 5; // the app reads 0 as done, 5 as TOA_CHECK_FAILED
			ap.put("EmployeeContractID", contract(r)).put("AppointmentStatusTypeID", 1);
			handOver(contract(r), toa.getInt("FromContractID"), s(r, "messageEmployee"), ap.get("AppointmentID"));
			t("toa").remove(toa);
			return 0;
		});
		op("", "SetAppointmentToaReject", r -> {
			JSONObject toa = one("toa", "AppointmentID", i(r, "appointmentID"));
			if (toa == null || !offeredTo(toa, contract(r))) return 0; // the app reads 1 as done, 0 as failed
			toa.getJSONArray("Rejected").put(contract(r));
			handOver(contract(r), toa.getInt("FromContractID"), s(r, "message"), toa.get("AppointmentID"));
			return 1;
		});
		op("", "SetAppointmentToaCancel", r -> {
			contract(r);
			JSONObject ap = one("appointments", "AppointmentID", i(r, "appointmentID"));
			if (ap != null) ap.put("AppointmentStatusTypeID", 1);
			return t("toa").removeIf(x -> eq(x, "AppointmentID", i(r, "appointmentID"))) ? 1 : 0;
		});
		op("", "RetrieveToaStatus", r -> {
			JSONObject toa = one("toa", "AppointmentID", i(r, "appointmentID"));
			JSONArray out = new JSONArray();
			if (toa == null) return out;
			out.put(new JSONObject().put("Title", "Planner").put("Rejected", false)); // the app titles the first row as the offer to the planner
			Set<String> rejected = new HashSet<>();
			for (Object o : toa.getJSONArray("Rejected")) rejected.add(o.toString());
			for (String c : toa.getString("EmployeeList").split(","))
				if (!c.isBlank()) out.put(new JSONObject().put("Title", title(employeeOfContract(Integer.parseInt(c.trim())))).put("Rejected", rejected.contains(c.trim())));
			return out;
		});
		op("", "NotifyCustomer", r -> {
			t("notifications").add(new JSONObject().put("EmployeeContractID", contract(r)).put("Receivers", a(r, "receivers")).put("ContactName", s(r, "contactName"))
					.put("ArrivalTime", s(r, "arrivalTime")).put("SentOn", fmt(LocalDateTime.now())));
			return true;
		});
	}

	/** A hand-over's text from one colleague to another (co-worker, E2E), in the receiver's messages; none for an empty text. */
	static void handOver(int from, int to, String content, Object appointmentId) {
		if (content != null && !content.isBlank())
			t("messages").add(message(from, to, content, Integer.valueOf(appointmentId.toString())).put("TypeMnemonic", "E2E").put("RequestType", 4));
	}

	static boolean offeredTo(JSONObject toa, int ec) {
		return Arrays.asList(toa.getString("EmployeeList").replace(" ", "").split(",")).contains(String.valueOf(ec)) && !toa.getJSONArray("Rejected").toList().contains(ec);
	}

	static List<JSONObject> rosters(int ec, LocalDate from, LocalDate to) {
		return where("rosters", x -> eq(x, "EmployeeContractID", ec) && !dateOf(x, "Start").isBefore(from) && !dateOf(x, "Start").isAfter(to));
	}

	// --- planning

	static JSONObject planItem(JSONObject a) {
		JSONArray res = arr(where("appointmentResources", x -> eq(x, "AppointmentID", a.get("AppointmentID"))), "ResourceID");
		List<String> ids = new ArrayList<>();
		for (Object o : res) ids.add(((JSONObject) o).get("ResourceID").toString());
		return new JSONObject().put("AppointmentID", a.get("AppointmentID")).put("IsRecorded", a.opt("RecordedID") != null && !a.isNull("RecordedID"))
				.put("Row1", a.opt("Row1")).put("Row2", a.opt("Row2")).put("Row3", a.opt("Row3")).put("Start", a.opt("Start")).put("End", a.opt("End"))
				.put("AppointmentStatusTypeID", a.getInt("AppointmentStatusTypeID")).put("Priority", a.opt("Priority")).put("IsValidType", a.optInt("IsValidType", 0))
				.put("HasAlternativeAddress", a.optInt("HasAlternativeAddress", 0)).put("ResourceList", String.join(",", ids)).put("ResourceTypeID", 3);
	}

	static JSONArray planView(int ec, LocalDateTime start, LocalDateTime end) {
		JSONArray out = new JSONArray();
		for (JSONObject a : where("appointments", x -> eq(x, "EmployeeContractID", ec) && dt(x.getString("Start")).isBefore(end) && dt(x.getString("End")).isAfter(start)))
			out.put(planItem(a));
		return out;
	}

	static JSONObject newAppointment(int ec, String start, String end, Integer zopProductId, Integer statusId) {
		JSONObject zp = one("zopProducts", "ID", zopProductId);
		JSONObject zop = zp == null ? null : one("zops", "ID", zp.get("ZopID"));
		JSONObject client = zop == null ? null : one("clients", "ID", zop.get("PersonID"));
		JSONObject addr = client == null ? null : one("personAddresses", "PersonID", client.get("ID"));
		JSONObject c = one("contracts", "ID", ec);
		JSONObject a = new JSONObject().put("AppointmentID", nextId("appointments", "AppointmentID")).put("EmployeeContractID", ec)
				.put("ClientID", client == null ? JSONObject.NULL : client.get("ID")).put("ZopProductID", zp == null ? JSONObject.NULL : zp.get("ID"))
				.put("ProductID", zp == null ? JSONObject.NULL : zp.get("ProductID")).put("TeamID", c == null ? JSONObject.NULL : c.get("Team"))
				.put("RecordedID", JSONObject.NULL).put("Row1", client == null ? "" : title(client)).put("Row2", street(addr)).put("Row3", place(addr))
				.put("AddressKeyInformationNeeded", addr != null && "true".equalsIgnoreCase(addr.optString("KeyInformationNeeded")))
				.put("Start", start).put("End", end).put("AppointmentStatusTypeID", statusId == null ? 1 : statusId).put("IsValidType", 0).put("HasAlternativeAddress", 0);
		double[] at = coords(addr);
		if (at != null) a.put("Latitude", String.valueOf(at[0])).put("Longitude", String.valueOf(at[1]));
		t("appointments").add(a);
		return a;
	}

	static JSONObject addResource(int appointmentId, Object resourceId, int type, String start, String end) {
		JSONObject res = new JSONObject().put("ID", nextId("appointmentResources", "ID")).put("AppointmentID", appointmentId).put("ResourceID", resourceId)
				.put("ResourceTypeID", type).put("Start", start).put("End", end).put("RecordedID", JSONObject.NULL);
		t("appointmentResources").add(res);
		return res;
	}

	static boolean free(int ec, LocalDateTime start, LocalDateTime end, Object except) {
		for (JSONObject a : where("appointments", x -> eq(x, "EmployeeContractID", ec) && !eq(x, "AppointmentID", except)))
			if (dt(a.getString("Start")).isBefore(end) && dt(a.getString("End")).isAfter(start)) return false;
		return true;
	}

	static void planning() {
		op("", "RetrieveAgendaPlanView", r -> {
			int ec = teamContract(r);
			JSONArray view = planView(ec, dt(s(r, "start")), dt(s(r, "end")));
			Integer client = i(r, "ClientID"), location = i(r, "LocationID");
			if (client == null && location == null) return view;
			JSONArray out = new JSONArray();
			for (Object o : view) {
				JSONObject ap = one("appointments", "AppointmentID", ((JSONObject) o).get("AppointmentID"));
				double[] from = client != null ? coords(one("personAddresses", "PersonID", client)) : coords(one("locationAddresses", "LocationID", location));
				double[] to = ap.has("Latitude") ? new double[] { Double.parseDouble(ap.getString("Latitude")), Double.parseDouble(ap.getString("Longitude")) } : null;
				if (from != null && to != null) ((JSONObject) o).put("DistanceKM", round1(haversine(from[0], from[1], to[0], to[1])));
				out.put(o);
			}
			return out;
		});
		op("", "RetrieveAgendaPlanViewAddress", r -> {
			JSONObject addr = one("personAddresses", "PersonID", i(r, "ClientID"));
			if (addr == null) return new JSONObject();
			return new JSONObject().put("Row2", addr.optString("Street") + " " + addr.optString("HouseNumber") + addr.optString("HouseNumberPostfix", ""))
					.put("Row3", addr.optString("PostalCode") + " " + addr.optString("City"))
					.put("HasAlternative", where("personAddresses", x -> eq(x, "PersonID", i(r, "ClientID"))).size() > 1 ? 1 : 0);
		});
		op("", "MoveAppointments", r -> {
			// A preview: shows the contract's appointments that overlap [start,end) just after end, keeping their length; PlanAppointment with shift moves them.
			int ec = teamContract(r);
			LocalDateTime start = dt(s(r, "start")), end = dt(s(r, "end"));
			JSONArray before = planView(ec, start.toLocalDate().atStartOfDay(), start.toLocalDate().plusDays(1).atStartOfDay());
			JSONArray after = planView(ec, start.toLocalDate().atStartOfDay(), start.toLocalDate().plusDays(1).atStartOfDay());
			LocalDateTime next = end;
			for (Object o : after) {
				JSONObject a = (JSONObject) o;
				if (!dt(a.getString("Start")).isBefore(end) || !dt(a.getString("End")).isAfter(start)) continue;
				Duration len = Duration.between(dt(a.getString("Start")), dt(a.getString("End")));
				a.put("Start", fmt(next)).put("End", fmt(next.plus(len)));
				next = next.plus(len);
			}
			return new JSONObject().put("BeforeView", before).put("AfterView", after).put("ResultCodeMove", "OK");
		});
		op("", "PlanAppointment", r -> {
			// employeeContractID is whose agenda gets it, employeeContractID2 the planner (the caller)
			if (!eq(one("contracts", "ID", i(r, "employeeContractID2")), "UserID", r.user.get("ID"))) throw new Fail(403, "Planner contract is not the caller's");
			return plan(r, i(r, "employeeContractID"), false);
		});
		op("", "RetrievePlannedEmployee", r -> {
			JSONObject ap = one("appointments", "AppointmentID", i(r, "appointmentID"));
			return ap == null ? null : employeeOfContract(ap.getInt("EmployeeContractID"));
		});
		op("", "RetrieveClientAgenda", r -> {
			LocalDate from = d(r, "date");
			JSONArray out = new JSONArray();
			List<JSONObject> list = where("appointments", x -> eq(x, "ClientID", i(r, "clientID")) && !dateOf(x, "Start").isBefore(from));
			list.sort((x, y) -> x.getString("Start").compareTo(y.getString("Start")));
			for (JSONObject a : list) {
				// every product of the appointment: the zop products among its resources (type 3)
				List<String> products = new ArrayList<>();
				for (JSONObject res : where("appointmentResources", x -> eq(x, "AppointmentID", a.get("AppointmentID")) && x.optInt("ResourceTypeID") == 3)) {
					JSONObject zp = one("zopProducts", "ID", res.get("ResourceID"));
					JSONObject product = zp == null ? null : referenceRow("ClientProducts", zp.get("ProductID"));
					if (product != null) products.add(product.getString("Name"));
				}
				JSONObject product = referenceRow("ClientProducts", a.opt("ProductID"));
				if (products.isEmpty() && product != null) products.add(product.getString("Name")); // planned on a service moment
				out.put(new JSONObject().put("Date", day(dateOf(a, "Start"))).put("Employee", title(employeeOfContract(a.getInt("EmployeeContractID"))))
						.put("Products", String.join(", ", products)).put("Times", a.getString("Start").substring(11, 16) + " - " + a.getString("End").substring(11, 16))
						.put("End", a.get("End")).put("EmployeeContractID", a.get("EmployeeContractID")).put("AppointmentID", a.get("AppointmentID")));
			}
			return out;
		});
		op("", "GetAppointment", r -> {
			JSONObject ap = one("appointments", "AppointmentID", i(r, "appointmentID"));
			if (ap != null && !inTeam(r.user, ap.get("EmployeeContractID"))) throw new Fail(403, "Appointment is not in the caller's teams");
			return ap == null ? null : planItem(ap);
		});
		op("", "DeleteAppointment", r -> {
			int ec = teamContract(r);
			Integer id = i(r, "appointmentID");
			JSONObject ap = one("appointments", "AppointmentID", id);
			if (ap == null || !inTeam(r.user, ap.get("EmployeeContractID"))) return "NOT_FOUND";
			if (!ap.isNull("RecordedID") && ap.opt("RecordedID") != null) return "APPOINTMENT_RECORDED";
			t("appointments").remove(ap);
			t("appointmentResources").removeIf(x -> eq(x, "AppointmentID", id));
			t("deletedAppointments").add(new JSONObject().put("AppointmentID", id).put("Remark", s(r, "remark") == null ? "" : s(r, "remark")).put("By", ec)
					.put("On", fmt(LocalDateTime.now())));
			return "OK";
		});
		op("", "UpdateAppointment", r -> {
			// employeeContractID gets the appointment, employeeContractID2 is the planner; execute=false only previews
			Integer id = i(r, "appointmentID");
			JSONObject ap = one("appointments", "AppointmentID", id);
			JSONObject out = new JSONObject().put("BeforeView", new JSONArray()).put("AfterView", new JSONArray());
			if (ap == null || !inTeam(r.user, ap.get("EmployeeContractID"))) return out.put("ResultCodeUpdate", "PLAN_FAILED");
			Integer ec = i(r, "employeeContractID");
			if (ec == null || one("contracts", "ID", ec) == null || !inTeam(r.user, ec)) return out.put("ResultCodeUpdate", "NO_MATCH_EMPLOYEE");
			LocalDateTime start = dt(s(r, "start")), end = dt(s(r, "end"));
			if (start == null || end == null || !end.isAfter(start)) return out.put("ResultCodeUpdate", "PLAN_FAILED");
			LocalDateTime dayStart = start.toLocalDate().atStartOfDay(), dayEnd = dayStart.plusDays(1);
			out.put("BeforeView", planView(ec, dayStart, dayEnd));
			List<JSONObject> shifts = rosters(ec, start.toLocalDate(), start.toLocalDate());
			boolean inShift = shifts.isEmpty();
			for (JSONObject sh : shifts) if (!start.isBefore(dt(sh.getString("Start"))) && !end.isAfter(dt(sh.getString("End")))) inShift = true;
			if (!inShift) return out.put("AfterView", out.get("BeforeView")).put("ResultCodeUpdate", "OUT_SHIFT");
			boolean shift = Boolean.TRUE.equals(a(r, "shift"));
			if (!free(ec, start, end, id) && !shift) return out.put("AfterView", out.get("BeforeView")).put("ResultCodeUpdate", "OVERLAP_CREATED");
			if (Boolean.FALSE.equals(a(r, "execute"))) {
				JSONArray preview = new JSONArray();
				for (Object o : planView(ec, dayStart, dayEnd)) if (!eq((JSONObject) o, "AppointmentID", id)) preview.put(o);
				preview.put(planItem(ap).put("Start", fmt(start)).put("End", fmt(end)));
				return out.put("AfterView", preview).put("ResultCodeUpdate", "OK");
			}
			if (shift) {
				LocalDateTime next = end;
				for (JSONObject x : where("appointments", y -> eq(y, "EmployeeContractID", ec) && !eq(y, "AppointmentID", id) && dt(y.getString("Start")).isBefore(end) && dt(y.getString("End")).isAfter(start))) {
					Duration len = Duration.between(dt(x.getString("Start")), dt(x.getString("End")));
					moveAppointment(x, next, next.plus(len));
					next = next.plus(len);
				}
			}
			ap.put("EmployeeContractID", ec);
			moveAppointment(ap, start, end);
			if (i(r, "clientID") != null) ap.put("ClientID", i(r, "clientID"));
			if (s(r, "remark") != null) ap.put("Remark", s(r, "remark"));
			Integer planner = i(r, "employeeContractID2");
			if (s(r, "message") != null && !s(r, "message").isBlank()) t("messages").add(message(planner == null ? ec : planner, ec, s(r, "message"), id));
			return out.put("AfterView", planView(ec, dayStart, dayEnd)).put("ResultCodeUpdate", "OK");
		});
		op("", "PlanAndStartAppointment", r -> {
			if (!eq(one("contracts", "ID", i(r, "employeeContractID2")), "UserID", r.user.get("ID"))) throw new Fail(403, "Planner contract is not the caller's");
			if (Boolean.FALSE.equals(a(r, "execute"))) {
				Integer ec = i(r, "employeeContractID");
				LocalDateTime from = dt(s(r, "start")), to = dt(s(r, "end"));
				boolean ok = ec != null && inTeam(r.user, ec) && from != null && to != null && (free(ec, from, to, i(r, "appointmentID")) || Boolean.TRUE.equals(a(r, "shift")));
				return new JSONObject().put("ResultCodePlan", ok ? "OK" : "NO_FREE_SPACE");
			}
			JSONObject out = plan(r, i(r, "employeeContractID"), Boolean.TRUE.equals(a(r, "startRegistration")));
			if ("OK".equals(out.optString("ResultCodePlan")) && Boolean.TRUE.equals(a(r, "startRegistration"))) {
				// the registration starts now: a started 'recorded' on the new appointment's first resource
				JSONObject ap = one("appointments", "AppointmentID", out.get("AppointmentID"));
				JSONObject res = where("appointmentResources", x -> eq(x, "AppointmentID", ap.get("AppointmentID"))).get(0);
				JSONObject item = new JSONObject().put("AppointmentID", ap.get("AppointmentID")).put("AppointmentResourceID", res.get("ID"))
						.put("ResourceID", res.get("ResourceID")).put("AppointmentStatusID", 2).put("Start", ap.get("Start")).put("UsedMethod", 1)
						.put("TeamID", i(r, "teamID") == null || i(r, "teamID") == 0 ? JSONObject.NULL : i(r, "teamID"))
						.put("Activities", s(r, "recordedActivityList") == null ? JSONObject.NULL : s(r, "recordedActivityList"));
				out.put("RecordedID", storeRecorded(item, ap.getInt("EmployeeContractID"), 2).get("FinalID"));
			}
			return out;
		});
	}

	static void moveAppointment(JSONObject a, LocalDateTime start, LocalDateTime end) {
		a.put("Start", fmt(start)).put("End", fmt(end));
		for (JSONObject res : where("appointmentResources", x -> eq(x, "AppointmentID", a.get("AppointmentID")))) res.put("Start", fmt(start)).put("End", fmt(end));
	}

	/** Plans an appointment for a contract; resourceList holds the zop product (client) ids, and 'start' sets it to the started status. */
	static JSONObject plan(Req r, Integer ec, boolean start) {
		JSONObject out = new JSONObject();
		LocalDateTime from = dt(s(r, "start", "beginTime")), to = dt(s(r, "end", "endTime"));
		if (ec == null || one("contracts", "ID", ec) == null || !inTeam(r.user, ec)) return out.put("ResultCodePlan", "RESOURCE_EC_FAILED");
		if (from == null || to == null || !to.isAfter(from)) return out.put("ResultCodePlan", "INSERT_APPOINTMENT_FAILED");
		Integer existing = i(r, "appointmentID");
		boolean shift = Boolean.TRUE.equals(a(r, "shift"));
		if (!free(ec, from, to, existing) && !shift) return out.put("ResultCodePlan", "NO_FREE_SPACE");
		List<String> resources = new ArrayList<>();
		String list = s(r, "resourceList", "zopProductId", "resourceId");
		if (list != null) for (String x : list.split(",")) if (!x.isBlank()) resources.add(x.trim());
		JSONObject ap = existing == null ? null : one("appointments", "AppointmentID", existing);
		// a resource is a client's zop product (type 3), an office task's resource (4) or a location room (9); all are checked before anything moves
		List<int[]> typed = new ArrayList<>();
		Integer zopProduct = null;
		if (ap == null) for (String res : resources) {
			int id = Integer.parseInt(res);
			if (one("zopProducts", "ID", id) != null) { typed.add(new int[] { id, 3 }); if (zopProduct == null) zopProduct = id; }
			else if (officeTask(id) != null) typed.add(new int[] { id, 4 });
			else if (one("locationRooms", "ID", id) != null) typed.add(new int[] { id, 9 });
			else if (one("serviceScheduleMoments", "ResourceID", id) != null) {
				// a service moment: the appointment is for its schedule's client product
				typed.add(new int[] { id, 11 });
				if (zopProduct == null) zopProduct = one("serviceSchedules", "ID", one("serviceScheduleMoments", "ResourceID", id).get("ServiceScheduleID")).getInt("ZopProductID");
			}
			else return out.put("ResultCodePlan", "RESOURCE_FAILED");
		}
		if (shift) {
			LocalDateTime next = to;
			for (JSONObject x : where("appointments", y -> eq(y, "EmployeeContractID", ec) && !eq(y, "AppointmentID", existing) && dt(y.getString("Start")).isBefore(to) && dt(y.getString("End")).isAfter(from))) {
				Duration len = Duration.between(dt(x.getString("Start")), dt(x.getString("End")));
				moveAppointment(x, next, next.plus(len));
				next = next.plus(len);
			}
			out.put("ResultCodeMove", "OK"); // the app reads the asked-for move as done, overlapping or not
		}
		if (ap != null) {
			ap.put("EmployeeContractID", ec);
			moveAppointment(ap, from, to);
		} else {
			ap = newAppointment(ec, fmt(from), fmt(to), zopProduct, start ? 2 : 1).put("CreatedBy", i(r, "employeeContractID2"));
			if (zopProduct == null && !typed.isEmpty()) rows(ap, typed.get(0)[0], typed.get(0)[1]);
			if (s(r, "activityList") != null) ap.put("Activities", s(r, "activityList"));
			for (int[] res : typed) addResource(ap.getInt("AppointmentID"), res[0], res[1], fmt(from), fmt(to));
			if (typed.isEmpty()) addResource(ap.getInt("AppointmentID"), ec, 1, fmt(from), fmt(to));
		}
		if (s(r, "message") != null && !s(r, "message").isBlank())
			t("messages").add(message(i(r, "employeeContractID2") == null ? ec : i(r, "employeeContractID2"), ec, s(r, "message"), ap.getInt("AppointmentID")));
		return out.put("ResultCodePlan", "OK").put("AppointmentID", ap.get("AppointmentID"));
	}

	/** A message from one contract to another; to null: to the planner or manager, with no employee receiver. */
	static JSONObject message(int from, Integer to, String content, Integer appointmentId) {
		JSONObject ap = appointmentId == null ? null : one("appointments", "AppointmentID", appointmentId);
		return new JSONObject().put("ID", nextId("messages", "ID")).put("AppointmentID", ap == null ? JSONObject.NULL : appointmentId)
				.put("AppointmentStart", ap == null ? JSONObject.NULL : ap.get("Start")).put("AppointmentEnd", ap == null ? JSONObject.NULL : ap.get("End"))
				.put("AppointmentTitle", ap == null ? JSONObject.NULL : ap.opt("Row1")).put("EmployeeContractSenderID", from)
				.put("EmployeeContractSenderTitle", title(employeeOfContract(from))).put("EmployeeContractReceiverID", to == null ? JSONObject.NULL : to)
				.put("EmployeeContractReceiverTitle", to == null ? JSONObject.NULL : title(employeeOfContract(to))).put("IsValid", 1).put("Content", content).put("TypeMnemonic", "P2E")
				.put("StatusID", 1).put("StatusTypeMnemonic", "NGL").put("ValidFrom", day(today)).put("ValidTo", JSONObject.NULL)
				.put("CreatedOn", fmt(LocalDateTime.now())).put("RequestType", 1);
	}

	// --- sync

	static void sync() {
		Op perform = r -> {
			JSONObject item = r.json instanceof JSONObject && ((JSONObject) r.json).has("item") ? ((JSONObject) r.json).getJSONObject("item") : (JSONObject) r.json;
			int syncId = item.getInt("SyncID");
			int ec = item.getInt("EmployeeContractID");
			if (!eq(one("contracts", "ID", ec), "UserID", r.user.get("ID"))) throw new Fail(403, "Contract " + ec + " is not the caller's");
			JSONObject done = syncLog(ec, syncId, item.optString("TimeStamp"));
			if (done != null && done.has("Result")) return done.getJSONObject("Result"); // a replayed POST gets the first answer
			JSONObject result = new JSONObject().put("SyncID", syncId).put("Result", 1);
			applySync(r.op.toLowerCase(), item, ec, result);
			t("syncLog").add(new JSONObject().put("EmployeeContractID", ec).put("SyncID", syncId).put("TimeStamp", item.optString("TimeStamp"))
					.put("Item", item).put("Result", result));
			return result;
		};
		for (String name : new String[] { "SyncAppointment", "SyncRecorded", "SyncMessage", "SyncNote", "SyncExpense", "SyncExternalTask",
				"syncrecordedform", "SyncRecordedBarcode" })
			op("sync", name, perform);
		op("sync", "HasSyncSucceeded", r -> {
			JSONObject log = syncLog(i(r, "employeecontract"), i(r, "syncid"), s(r, "timestamp"));
			return log != null && log.has("Result") && log.getJSONObject("Result").getInt("Result") == 1;
		});
		Op register = r -> {
			JSONObject item = r.json instanceof JSONObject && ((JSONObject) r.json).has("item") ? ((JSONObject) r.json).getJSONObject("item") : (JSONObject) r.json;
			t("syncRegistrations").add(new JSONObject().put("Operation", r.op).put("Item", item).put("On", fmt(LocalDateTime.now())));
			return VOID;
		};
		op("sync", "RegisterSyncStart", register);
		op("sync", "RegisterSyncEnd", register);
	}

	/** The app numbers its queue afresh once it is empty, so a sync is known by its id and time stamp. */
	static JSONObject syncLog(Integer ec, Integer syncId, String timeStamp) {
		for (JSONObject l : t("syncLog")) if (eq(l, "EmployeeContractID", ec) && eq(l, "SyncID", syncId) && l.optString("TimeStamp").equals(timeStamp)) return l;
		return null;
	}

	static Integer optInt(JSONObject o, String key) { return o.has(key) && !o.isNull(key) ? o.getInt(key) : null; }

	static void applySync(String op, JSONObject item, int ec, JSONObject result) throws Fail {
		int action = item.getInt("ActionType");
		switch (op) {
			case "syncappointment": {
				Integer id = optInt(item, "AppointmentID");
				JSONObject ap = id == null ? null : one("appointments", "AppointmentID", id);
				if (ap == null) {
					Integer zp = null;
					JSONArray resources = item.optJSONArray("Resources");
					if (resources != null) for (Object o : resources) if (optInt((JSONObject) o, "ResourceID") != null && one("zopProducts", "ID", ((JSONObject) o).get("ResourceID")) != null) zp = ((JSONObject) o).getInt("ResourceID");
					ap = newAppointment(ec, item.getString("Start"), item.getString("End"), zp, optInt(item, "AppointmentStatusID"));
					if (optInt(item, "Product") != null) ap.put("ProductID", item.get("Product"));
				} else {
					moveAppointment(ap, dt(item.getString("Start")), dt(item.getString("End")));
					if (optInt(item, "AppointmentStatusID") != null) ap.put("AppointmentStatusTypeID", item.get("AppointmentStatusID"));
				}
				int apId = ap.getInt("AppointmentID");
				result.put("AppointmentID", apId);
				JSONArray ids = new JSONArray(), regs = new JSONArray();
				JSONArray resources = item.optJSONArray("Resources");
				if (resources != null) for (Object o : resources) {
					JSONObject res = (JSONObject) o;
					Integer resId = optInt(res, "AppointmentResourceID");
					JSONObject stored = resId == null ? null : one("appointmentResources", "ID", resId);
					if (stored == null) stored = addResource(apId, res.opt("ResourceID"), 3, res.getString("Start"), res.getString("End"));
					else stored.put("Start", res.getString("Start")).put("End", res.getString("End"));
					ids.put(new JSONObject().put("InternalID", res.opt("InternalItemID")).put("ItemID", resId == null ? JSONObject.NULL : resId).put("FinalID", stored.get("ID")));
					JSONObject rec = res.optJSONObject("Recorded");
					if (rec != null) {
						rec.put("AppointmentID", apId).put("AppointmentResourceID", stored.get("ID"));
						regs.put(storeRecorded(rec, ec, 2));
						stored.put("RecordedID", ((JSONObject) regs.get(regs.length() - 1)).get("FinalID"));
					}
				}
				result.put("AppointmentResourcesIDList", ids);
				if (regs.length() > 0) result.put("RegistrationIDList", regs);
				break;
			}
			case "syncrecorded":
				result.put("RegistrationIDList", new JSONArray().put(storeRecorded(item, ec, action)));
				break;
			case "syncmessage": {
				Integer id = optInt(item, "MessageID");
				JSONObject m = id == null ? null : one("messages", "ID", id);
				if (m == null) {
					Integer to = optInt(item, "employeeContractReceiverID");
					if (to == null) to = optInt(item, "ReceiverID");
					m = message(ec, to, item.optString("Content"), optInt(item, "AppointmentID")); // none: to the planner or manager, no employee receives it
					String type = item.optString("MessageType", m.getString("TypeMnemonic"));
					m.put("TypeMnemonic", type).put("RequestType", type.equalsIgnoreCase("E2E") ? 4 : type.toUpperCase().contains("M") ? 2 : 1)
							.put("ValidFrom", item.optString("ValidFrom", m.getString("ValidFrom"))).put("ValidTo", item.opt("ValidTo") == null ? JSONObject.NULL : item.get("ValidTo"));
					t("messages").add(m);
				} else m.put("Content", item.optString("Content", m.getString("Content"))).put("StatusID", item.optInt("MessageStatus", m.getInt("StatusID")));
				result.put("MessageID", m.get("ID"));
				break;
			}
			case "syncnote": {
				Integer id = optInt(item, "NoteID");
				JSONObject n = id == null ? null : one("clientNotes", "ID", id);
				if (n == null) t("clientNotes").add(n = new JSONObject().put("ID", nextId("clientNotes", "ID")).put("IsEditable", true));
				for (String k : new String[] { "PersonID", "ZopID", "ZopProductID", "Content", "Date", "ValidFrom", "ValidTo" }) n.put(k, item.opt(k) == null ? JSONObject.NULL : item.get(k));
				n.put("Author", title(employeeOfContract(item.optInt("Author") > 0 ? item.getInt("Author") : ec))); // the app sends the author's contract, or 0 for the editor's own
				result.put("NoteID", n.get("ID"));
				break;
			}
			case "syncexpense": {
				Integer id = optInt(item, "RecordedID");
				JSONObject e = id == null ? null : one("recordedExpenses", "RecordedID", id);
				if (action == 12) {
					if (e != null) t("recordedExpenses").remove(e);
					break;
				}
				if (e == null) t("recordedExpenses").add(e = new JSONObject().put("RecordedID", nextId("recordedExpenses", "RecordedID")).put("EmployeeContractID", ec).put("AutoGen", 0));
				e.put("ExpenseID", item.opt("ExpenseID")).put("Value", item.opt("Value")).put("KMBegin", item.opt("KmBegin")).put("KMEnd", item.opt("KmEnd"))
						.put("LicensePlate", item.opt("Licenseplate")).put("Date", item.opt("Date")).put("Remark", item.opt("Remark")).put("TeamID", item.opt("TeamID"));
				result.put("ExpenseRecordedID", e.get("RecordedID"));
				break;
			}
			case "syncrecordedbarcode": {
				t("recordedBarcodes").removeIf(b -> eq(b, "BarcodeId", item.opt("BarcodeId")));
				if (action != 21) t("recordedBarcodes").add(new JSONObject().put("BarcodeId", item.get("BarcodeId")).put("Value", item.opt("Value"))
						.put("TagId", item.opt("TagId")).put("Symbology", item.opt("Symbology")).put("RecordedId", item.opt("RecordedId"))
						.put("EmployeeContractId", ec).put("CreatedOn", item.opt("CreatedOn")));
				break;
			}
			case "syncrecordedform": {
				// FormId is the server's id of a form recorded before (null when new); the server id goes back as CreatedId
				String id = item.isNull("FormId") || !item.has("FormId") ? null : item.getString("FormId");
				JSONObject f = id == null ? one("recordedForms", "MobileFormId", item.getString("MobileFormId")) : one("recordedForms", "Id", id);
				if (action == 24) {
					if (f != null) t("recordedForms").remove(f);
					break;
				}
				if (f == null) t("recordedForms").add(f = new JSONObject().put("Id", id == null ? UUID.randomUUID().toString() : id).put("EmployeeContractID", ec));
				f.put("MobileFormId", item.getString("MobileFormId")).put("Name", item.opt("Name")).put("Content", item.opt("Content"))
						.put("RecordedId", item.isNull("RecordedId") ? JSONObject.NULL : item.get("RecordedId"))
						.put("RecordedClassicId", item.isNull("RecordedId2") ? JSONObject.NULL : item.get("RecordedId2"))
						.put("CreatedOn", item.opt("CreatedOn")).put("ModifiedOn", item.opt("CreatedOn"));
				result.put("CreatedId", f.get("Id"));
				break;
			}
			case "syncexternaltask": {
				// the task's new state: reserve (with an actual start: in progress), update, complete, release; or a comment, a removed attachment
				t("externalTaskActions").add(item);
				JSONObject et = one("externalTasks", "Id", item.getString("ExternalTaskId"));
				if (et == null) { result.put("Result", -1); break; }
				int act = item.getInt("Action");
				if (act == 1) et.put("State", item.optBoolean("ActualStartSpecified") ? 3 : 1);
				if (act == 3) et.put("State", 5).put("CompletedOn", fmt(LocalDateTime.now()));
				if (act == 4) et.put("State", 0).put("RegisteredStart", JSONObject.NULL).put("RegisteredEnd", JSONObject.NULL).put("CompletedOn", JSONObject.NULL);
				if (item.has("NewState") && act < 4) et.put("State", item.get("NewState"));
				String[][] fields = { { "ActualStart", "RegisteredStart" }, { "ActualEnd", "RegisteredEnd" }, { "Result", "Result" }, { "Fulfilment", "Process" },
						{ "ActualEffortInMinutes", "ActualEffortInMinutes" } };
				for (String[] f : fields) if (act < 4 && item.optBoolean(f[0] + "Specified")) et.put(f[1], item.opt(f[0]) == null ? JSONObject.NULL : item.get(f[0]));
				if (act == 5) t("externalTaskComments").add(new JSONObject().put("Id", item.getString("CommentId")).put("ExternalTaskId", et.get("Id"))
						.put("Content", item.opt("Comment")).put("Author", item.opt("Author")).put("TimeStamp", item.optString("TimeStamp")));
				if (act == 6) t("externalTaskAttachments").removeIf(x -> eq(x, "ExternalTaskId", et.get("Id")) && (eq(x, "Id", item.opt("DeletedAttachment")) || eq(x, "Blob", item.opt("DeletedAttachment"))));
				et.put("ModifiedOn", fmt(LocalDateTime.now())).put("Version", et.getInt("Version") + 1);
				break;
			}
			default:
				result.put("Result", -1);
		}
	}

	/** The type of a registration's resource, which the app does not send: an office task's resource (4), a location room (9), else a client's zop product (3). */
	static int resourceType(Object id) {
		if (officeTask(id) != null) return 4;
		return one("locationRooms", "ID", id) != null ? 9 : 3;
	}

	/** Stores a registration (insert, edit or delete by action 2/3/4) and moves its appointment to the registered status. */
	static JSONObject storeRecorded(JSONObject item, int ec, int action) {
		Integer id = optInt(item, "RecordedID");
		JSONObject rec = id == null ? null : one("recorded", "ID", id);
		if (action == 4) {
			if (rec != null) t("recorded").remove(rec);
			// the appointment of a deleted registration is open again
			for (JSONObject ap : where("appointments", x -> eq(x, "RecordedID", id))) ap.put("AppointmentStatusTypeID", 1).put("RecordedID", JSONObject.NULL);
			for (JSONObject res : where("appointmentResources", x -> eq(x, "RecordedID", id))) res.put("RecordedID", JSONObject.NULL);
			return new JSONObject().put("InternalID", item.optLong("InternalItemID", 0)).put("ItemID", id == null ? JSONObject.NULL : id).put("FinalID", id == null ? JSONObject.NULL : id);
		}
		if (rec == null) t("recorded").add(rec = new JSONObject().put("ID", nextId("recorded", "ID")).put("EmployeeContractID", ec).put("UsedDevice", 1));
		JSONObject res = one("appointmentResources", "ID", item.opt("AppointmentResourceID"));
		rec.put("AppointmentResourceID", item.opt("AppointmentResourceID") == null ? JSONObject.NULL : item.get("AppointmentResourceID"))
				.put("ResourceID", item.opt("ResourceID") == null ? JSONObject.NULL : item.get("ResourceID"))
				.put("ResourceTypeID", res != null ? res.get("ResourceTypeID") : item.isNull("ResourceID") ? 6 : resourceType(item.get("ResourceID"))).put("AppointmentStatusTypeID", item.optInt("AppointmentStatusID", 1))
				.put("Start", item.opt("Start")).put("End", item.opt("End") == null ? JSONObject.NULL : item.get("End")).put("Remark", item.opt("Remark") == null ? JSONObject.NULL : item.get("Remark"))
				.put("UsedMethod", item.opt("UsedMethod") == null ? JSONObject.NULL : item.get("UsedMethod"))
				.put("TeamID", item.opt("TeamID") == null ? one("contracts", "ID", ec).get("Team") : item.get("TeamID"))
				.put("RecordedActivities", item.opt("Activities") == null ? JSONObject.NULL : item.get("Activities").toString());
		JSONObject ap = one("appointments", "AppointmentID", item.opt("AppointmentID"));
		if (ap != null) ap.put("AppointmentStatusTypeID", rec.get("AppointmentStatusTypeID")).put("RecordedID", rec.get("ID"));
		if (res != null) res.put("RecordedID", rec.get("ID"));
		return new JSONObject().put("InternalID", item.optLong("InternalItemID", 0)).put("ItemID", id == null ? JSONObject.NULL : id).put("FinalID", rec.get("ID"));
	}

	// --- attachments

	static void attachments() {
		op("attachment", "PrepareAttachmentInfo", r -> {
			JSONObject info = r.api ? (JSONObject) r.json : (JSONObject) a(r, "attachmentInfo");
			JSONObject out = new JSONObject(info.toString());
			if (out.isNull("AttachmentID") || !out.has("AttachmentID")) out.put("AttachmentID", UUID.randomUUID().toString());
			JSONObject stored = one("recordedAttachments", "AttachmentID", out.get("AttachmentID"));
			byte[] have = blobs.get(out.getString("AttachmentID"));
			out.put("StartPosition", have == null ? 0 : have.length).put("Url", JSONObject.NULL);
			if (stored == null) t("recordedAttachments").add(new JSONObject(out.toString()).put("EmployeeContractID", r.api ? Integer.parseInt(r.tail) : i(r, "employeeContractID")));
			return out;
		});
		op("attachment", "UploadRecordedAttachment", r -> {
			String id = s(r, "attachmentID");
			JSONObject stored = one("recordedAttachments", "AttachmentID", id);
			if (stored == null) throw new Fail(404, "Attachment " + id + " was not prepared");
			blobs.put(id, r.bytes);
			stored.put("RecordedID", s(r, "recordedID")).put("ContactName", s(r, "contactName")).put("EmailsTo", s(r, "emailsTo")).put("Size", r.bytes.length)
					.put("Checksum", hash("MD5", r.bytes, true));
			return VOID;
		});
		op("attachment", "DeleteRecordedAttachment", r -> {
			String id = s(r, "attachmentID");
			t("recordedAttachments").removeIf(x -> eq(x, "AttachmentID", id));
			blobs.remove(id);
			return VOID;
		});
		op("attachment", "GetAppointmentAttachment", r -> attachmentBytes(s(r, "attachmentId")));
		op("attachment", "GetServiceContractAttachment", r -> attachmentBytes(s(r, "attachmentId")));
		op("attachment", "GetExternalTaskAttachment", r -> attachmentBytes(s(r, "attachmentId")));
		op("attachment", "GetRecordedAttachment", r -> attachmentBytes(s(r, "attachmentID")));
		op("attachment", "GetServiceScheduleAttachment", r -> attachmentBytes(s(r, "attachmentID")));
		op("attachment", "GetProductAttachment", r -> attachmentBytes(s(r, "attachmentID")));

		Op prepare = r -> {
			JSONArray out = new JSONArray();
			Object infos = a(r, "attachmentUploadInfo");
			if (infos instanceof JSONArray) for (Object o : (JSONArray) infos) {
				JSONObject info = (JSONObject) o;
				JSONObject existing = one("uploads", "MobileAttachmentId", info.getString("MobileAttachmentId"));
				String serverId = existing != null ? existing.getString("AttachmentId") : info.isNull("SuppliedAttachmentId") || !info.has("SuppliedAttachmentId") ? UUID.randomUUID().toString() : info.getString("SuppliedAttachmentId");
				if (existing == null) t("uploads").add(new JSONObject(info.toString()).put("AttachmentId", serverId).put("EmployeeContractId", i(r, "employeeContractId"))
						.put("MobileRecordedId", a(r, "mobileRecordedId") == null ? JSONObject.NULL : a(r, "mobileRecordedId"))
						.put("ExternalTaskId", s(r, "externalTaskId") == null ? JSONObject.NULL : s(r, "externalTaskId")).put("Notification", a(r, "notification") == null ? JSONObject.NULL : a(r, "notification")));
				out.put(new JSONObject().put("MobileAttachmentId", info.getString("MobileAttachmentId")).put("Result", serverId).put("EmployeeContractId", i(r, "employeeContractId"))
						.put("MobileRegistrationId", a(r, "mobileRecordedId") == null ? JSONObject.NULL : a(r, "mobileRecordedId")));
			}
			return out;
		};
		op("attachmentupload", "PrepareRegistrationAttachment", prepare);
		op("attachmentupload", "PrepareRegistrationAttachmentHelpLine", prepare);
		Op upload = r -> {
			JSONObject up = one("uploads", "MobileAttachmentId", s(r, "mobileAttachmentId"));
			if (up == null) throw new Fail(404, "Attachment " + s(r, "mobileAttachmentId") + " was not prepared");
			blobs.put(up.getString("AttachmentId"), r.bytes);
			up.put("Size", r.bytes.length).put("Checksum", hash("MD5", r.bytes, true)).put("Verified", !"true".equalsIgnoreCase(s(r, "verifyChecksum")));
			if (up.getBoolean("Verified")) file(up);
			return VOID;
		};
		for (String n : new String[] { "UploadRecordedAttachment", "UploadRecordedAttachmentRequireVerify", "UploadExternalTaskAttachment", "UploadExternalTaskAttachmentRequireVerify" })
			op("attachmentupload", n, upload);
		Op verify = r -> {
			JSONObject up = one("uploads", "MobileAttachmentId", s(r, "mobileAttachmentId"));
			boolean ok = up != null && up.has("Checksum") && up.getString("Checksum").equalsIgnoreCase(s(r, "checksum"));
			if (ok && !up.optBoolean("Verified")) file(up);
			if (up != null) up.put("Verified", ok);
			return ok;
		};
		op("attachmentupload", "VerifyChecksum", verify);
		op("attachmentupload", "VerifyChecksumHelpLine", verify);
	}

	/** A verified upload belongs to its external task or registration from then on (the day's agenda lists it). */
	static void file(JSONObject up) {
		JSONObject at = new JSONObject().put("AttachmentID", up.get("AttachmentId")).put("Name", up.opt("Name")).put("Extension", up.opt("Extension"))
				.put("ModifiedOn", up.opt("ModifiedOn")).put("StartPosition", 0).put("Url", JSONObject.NULL);
		if (up.isNull("ExternalTaskId")) t("recordedAttachments").add(at.put("RecordedID", up.opt("RegistrationId")).put("SignatureType", up.optInt("SignatureMode")));
		else {
			t("attachments").add(at);
			t("externalTaskAttachments").add(new JSONObject().put("Id", up.get("MobileAttachmentId")).put("ExternalTaskId", up.get("ExternalTaskId")).put("Blob", up.get("AttachmentId")));
		}
	}

	static byte[] attachmentBytes(String id) throws Fail {
		JSONObject at = one("attachments", "AttachmentID", id);
		byte[] data = blobs.get(at != null ? at.optString("File", id) : id);
		if (data == null) {
			JSONObject up = one("uploads", "AttachmentId", id);
			if (up != null) data = blobs.get(up.getString("AttachmentId"));
		}
		if (data == null) throw new Fail(404, "No attachment " + id);
		return data;
	}

	// --- recorded expenses, distances, forms, update

	/** An address as the server holds it; validFrom stands for a valid-from it has none for (an address typed in for a trip). */
	static JSONObject address(JSONObject a, String validFrom) {
		JSONObject c = a.optJSONObject("Coordinates");
		return new JSONObject().put("ID", a.get("ID")).put("Street", a.getString("Street")).put("HouseNumber", a.getString("HouseNumber"))
				.put("HouseNumberPostfix", a.opt("HouseNumberPostfix")).put("PostalCode", a.opt("PostalCode")).put("City", a.opt("City"))
				.put("CountryInfo", referenceRow("Countries", 1) == null ? JSONObject.NULL : referenceRow("Countries", 1)).put("ValidFrom", a.isNull("ValidFrom") ? validFrom : a.getString("ValidFrom"))
				.put("ValidTo", a.opt("ValidTo") == null ? JSONObject.NULL : a.get("ValidTo")).put("Coordinates", c == null ? JSONObject.NULL : c)
				.put("TypeMnemonic", a.optString("TypeMnemonic", "WA")).put("KeyInformationNeeded", "true".equalsIgnoreCase(a.optString("KeyInformationNeeded")));
	}

	static JSONArray dayAddresses(int ec, LocalDate date) {
		JSONArray out = new JSONArray();
		JSONObject emp = employeeOfContract(ec);
		for (JSONObject a : where("employeeAddresses", x -> emp != null && eq(x, "PersonID", emp.get("ID")))) out.put(address(a, day(date)));
		for (JSONObject ap : appointmentsOf(ec, date, date))
			for (JSONObject a : where("personAddresses", x -> eq(x, "PersonID", ap.opt("ClientID")))) out.put(address(a, day(date)));
		for (JSONObject x : where("recordedExpenses", x -> eq(x, "EmployeeContractID", ec) && date.equals(dateOf(x, "Date"))))
			for (JSONObject a : where("customAddresses", a -> a.get("ID").equals(x.opt("StartAddressID")) || a.get("ID").equals(x.opt("EndAddressID")))) out.put(address(a, day(date)));
		return out;
	}

	static JSONObject calculate(JSONObject info, int ec) throws Fail {
		JSONObject value = info.getJSONObject("Value");
		// each address goes back as the server holds it (by its ID, or a stored trip's by the trip's address IDs), with its
		// valid-from (the stored one's, else the trip's date), which the app reads as always given
		String tripDay = day(dateOf(value, "Date") == null ? today : dateOf(value, "Date"));
		for (String side : new String[] { "Start", "End" }) {
			JSONObject sent = info.optJSONObject("Address" + side);
			JSONObject held = sent == null ? null : stored(sent.isNull("ID") ? new JSONObject(sent.toString()).put("ID", value.opt(side + "AddressID")) : sent);
			if (sent != null) info.put("Address" + side, held != null ? address(held, tripDay) : sent.put("ValidFrom", sent.isNull("ValidFrom") ? tripDay : sent.get("ValidFrom")));
		}
		double[] from = coords(info.optJSONObject("AddressStart")), to = coords(info.optJSONObject("AddressEnd"));
		if (from == null || to == null) throw new Fail(422, "No coordinates known for the trip's " + (from == null ? "start" : "end") + " address");
		value.put("Value", round1(haversine(from[0], from[1], to[0], to[1])));
		// the route's km are booked on the reference data's KMAUTO expense
		for (JSONObject tb : t("reference")) if (tb.getString("Table").equals("Expenses"))
			for (Object o : tb.getJSONArray("Rows")) if (((JSONObject) o).optString("Type").equals("KMAUTO") && value.optInt("ExpenseID") == 0)
				value.put("ExpenseID", ((JSONObject) o).get("ID")).put("ExpenseTypeMnemonic", "KMAUTO").put("AutoGen", 1);
		if (!value.has("TeamID") || value.isNull("TeamID")) value.put("TeamID", one("contracts", "ID", ec).get("Team"));
		return info;
	}

	static void storeExpenseInfos(JSONArray infos, int ec) {
		for (Object o : infos) {
			JSONObject v = ((JSONObject) o).getJSONObject("Value");
			JSONObject e = optInt(v, "RecordedID") == null ? null : one("recordedExpenses", "RecordedID", v.get("RecordedID"));
			if (e == null) {
				t("recordedExpenses").add(e = new JSONObject().put("RecordedID", nextId("recordedExpenses", "RecordedID")).put("EmployeeContractID", ec));
				v.put("RecordedID", e.get("RecordedID"));
			}
			for (String k : v.keySet()) if (!k.equals("RecordedID")) e.put(k, v.get(k));
			if (!e.has("AutoGen")) e.put("AutoGen", 1);
			JSONObject s = ((JSONObject) o).optJSONObject("AddressStart"), en = ((JSONObject) o).optJSONObject("AddressEnd");
			if (s != null) e.put("StartAddressID", custom(s));
			if (en != null) e.put("EndAddressID", custom(en));
		}
	}

	/** An address typed in for a trip (no ID yet) is kept, so the day's addresses bring it back. */
	static Object custom(JSONObject a) {
		if (a.isNull("ID")) t("customAddresses").add(a.put("ID", nextId("customAddresses", "ID")));
		return a.get("ID");
	}

	static void expensesDistanceFormsUpdate() {
		op("recordedexpense", "GetAddressesByDate", r -> {
			JSONArray items = dayAddresses(contract(r), d(r, "date"));
			return new JSONObject().put("Hash", md5(items.toString())).put("Items", items);
		});
		op("recordedexpense", "GetRecordedExpensesByDay", r -> {
			int ec = contract(r);
			LocalDate date = d(r, "requestDate", "Date");
			JSONArray items = arr(where("recordedExpenses", x -> eq(x, "EmployeeContractID", ec) && date.equals(dateOf(x, "Date"))));
			return new JSONObject().put("Hash", md5(items.toString())).put("Items", items);
		});
		op("recordedexpense", "CreateRecordedExpenseInfoCollection", r -> {
			int ec = r.api ? Integer.parseInt(r.tail) : contract(r);
			storeExpenseInfos(r.api ? (JSONArray) r.json : (JSONArray) a(r, "collection"), ec);
			return VOID;
		});
		op("recordedexpense", "UpdateRecordedExpenseInfoCollection", r -> {
			int ec = r.api ? Integer.parseInt(r.tail) : contract(r);
			JSONArray infos = r.api ? (JSONArray) r.json : (JSONArray) a(r, "collection");
			storeExpenseInfos(infos, ec);
			return infos;
		});
		op("recordedexpense", "DeleteGeneratedRecordedExpenses", r -> {
			int ec = contract(r);
			LocalDate date = d(r, "date");
			t("recordedExpenses").removeIf(x -> eq(x, "EmployeeContractID", ec) && x.optInt("AutoGen") == 1 && date.equals(dateOf(x, "Date")));
			return VOID;
		});
		op("distancecalculator", "CalculateExpenseRegistration", r -> {
			int ec = contract(r);
			JSONArray out = new JSONArray();
			for (Object o : (JSONArray) a(r, "collection")) out.put(calculate((JSONObject) o, ec));
			return out;
		});
		op("distancecalculator", "CalculateTravelTime", r -> {
			double[] from = point(a(r, "from")), to = point(a(r, "to"));
			if (from == null || to == null) throw new Fail(400, "from and to are required");
			// road distance taken as 1.3 x the straight line, at 45 km/h
			return (int) Math.round(haversine(from[0], from[1], to[0], to[1]) * 1.3 / 45.0 * 3600);
		});
		op("forms", "filter/definitions", r -> {
			JSONArray out = new JSONArray();
			for (Object id : ids(r)) {
				JSONObject f = one("forms", "Id", id);
				if (f != null) out.put(new JSONObject().put("Id", f.get("Id")).put("Name", f.get("Name")).put("Definition", f.getJSONObject("Definition").toString()));
			}
			return out;
		});
		op("forms", "filter/contents", r -> {
			JSONArray out = new JSONArray();
			for (Object id : ids(r)) {
				JSONObject f = one("recordedForms", "Id", id);
				if (f != null) out.put(new JSONObject().put("Id", f.get("Id")).put("Name", f.opt("Name")).put("Content", f.opt("Content")));
			}
			return out;
		});
		op("update", "IsUpdateAvailable", r -> {
			JSONObject u = one("update", "Platform", s(r, "platform"));
			return u != null && compareVersions(u.getString("Version"), s(r, "version")) > 0 && Files.exists(home.resolve(u.getString("File")));
		});
		op("update", "LatestAvailableUpdate", r -> {
			JSONObject u = one("update", "Platform", s(r, "platform"));
			return u == null ? null : u.getString("Version");
		});
		op("update", "GetUpdateLocation", r -> {
			JSONObject u = one("update", "Platform", s(r, "platform"));
			return u == null ? null : "https://" + r.ex.getRequestHeaders().getFirst("Host") + "/download/" + u.getString("File");
		});
	}

	static JSONArray ids(Req r) {
		Object v = a(r, "Ids");
		return v instanceof JSONArray ? (JSONArray) v : new JSONArray();
	}

	static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = String.valueOf(b).split("\\.");
		for (int k = 0; k < Math.max(x.length, y.length); k++) {
			int p = k < x.length ? Integer.parseInt(x[k].replaceAll("\\D", "0")) : 0, q = k < y.length ? Integer.parseInt(y[k].replaceAll("\\D", "0")) : 0;
			if (p != q) return Integer.compare(p, q);
		}
		return 0;
	}
}
