package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's backend (all its REST hosts, its web pages) and for the Google geocode,
 * places-autocomplete and street-view services: one HTTPS server on
 * System.getProperty("backend.ip","127.0.0.1"):443 with the keystore System.getProperty("backend.keystore")
 * (PKCS12, "changeit"). It answers from data kept in memory (seeded by {@link Seed}, whose top comment
 * lists the ids) and stores what the app sends. Replies are 200: JSON, HTML for the web views, a PNG for street view.
 *
 * For tests: start() (once per JVM, idempotent), reset() (back to the seed, requests forgotten, answers cleared),
 * answer(pathContains, body) (until reset, requests whose path contains it get that body as it is, or a 500
 * with no body when body is null, as a failing server or network gives),
 * requests() / last(pathContains) (what the app sent: method, path with query, body, headers by any case),
 * and the stored data as plain maps and lists: data(), list(name) with name one of users, areas,
 * locations, leads, appointments, free_times, documents, messages, manager_messages, notifications,
 * quick_leads, addresses; lead(id) (keys Lead, Customer, EnergyUsage, MonthlyUsage, LeadDisposition,
 * LeadNote, CustomLeadField, as the app sends them) and find(list, id). Ids are Integers.
 * The state sits in the copy of this class loaded by the system class loader, so a class loaded again
 * (by a Robolectric sandbox) shares it.
 */
public final class BackendServer {
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    /** A lead with every column, whose keys a new lead gets (as "") before what the app sent. */
    private static final Map<String, Object> COLUMNS = Seed.lead(0, "", Seed.l(Seed.customer(0, false, "", "", "", "", "", "", "", "")),
            0, "", 0, 0, null, null);
    private static Map<String, Object> state;
    /** Each state's full name and two-letter code: the server keeps the code. */
    private static final String[] STATES = ("ALABAMA AL,ALASKA AK,ARIZONA AZ,ARKANSAS AR,CALIFORNIA CA,COLORADO CO,CONNECTICUT CT,"
            + "DELAWARE DE,DISTRICT OF COLUMBIA DC,FLORIDA FL,GEORGIA GA,HAWAII HI,IDAHO ID,ILLINOIS IL,INDIANA IN,IOWA IA,"
            + "KANSAS KS,KENTUCKY KY,LOUISIANA LA,MAINE ME,MARYLAND MD,MASSACHUSETTS MA,MICHIGAN MI,MINNESOTA MN,"
            + "MISSISSIPPI MS,MISSOURI MO,MONTANA MT,NEBRASKA NE,NEVADA NV,NEW HAMPSHIRE NH,NEW JERSEY NJ,NEW MEXICO NM,"
            + "NEW YORK NY,NORTH CAROLINA NC,NORTH DAKOTA ND,OHIO OH,OKLAHOMA OK,OREGON OR,PENNSYLVANIA PA,RHODE ISLAND RI,"
            + "SOUTH CAROLINA SC,SOUTH DAKOTA SD,TENNESSEE TN,TEXAS TX,UTAH UT,VERMONT VT,VIRGINIA VA,WASHINGTON WA,"
            + "WEST VIRGINIA WV,WISCONSIN WI,WYOMING WY").split(",");

    /** One request as the app sent it. */
    public static final class Request {
        public final String method, path, body;
        public final Map<String, String> headers;

        Request(Map<String, Object> r) {
            method = (String) r.get("method");
            path = (String) r.get("path");
            body = (String) r.get("body");
            headers = (Map<String, String>) r.get("headers");
        }
    }

    /** The shared state: "data" (the store), "requests" and "server". Public for the other copies. */
    public static synchronized Map<String, Object> state() {
        if (state == null) {
            Class<?> home = home();
            try {
                state = home == BackendServer.class ? new LinkedHashMap<>() : (Map<String, Object>) home.getMethod("state").invoke(null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return state;
    }

    private static Class<?> home() {
        try {
            return ClassLoader.getSystemClassLoader().loadClass(BackendServer.class.getName());
        } catch (ClassNotFoundException e) {
            return BackendServer.class;
        }
    }

    public static synchronized void start() {
        Class<?> home = home();
        try {
            if (home != BackendServer.class) {
                home.getMethod("start").invoke(null);
                return;
            }
            if (state().containsKey("server")) return;
            char[] pw = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("backend.keystore"))) {
                ks.load(in, pw);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(ks, pw);
            SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
            ssl.init(kmf.getKeyManagers(), null, null);
            // JSSE sets up its TLS groups once per JVM from the first providers; with Robolectric's
            // Conscrypt first that fails, so it is done with the JDK's own providers only.
            Provider[] all = Security.getProviders();
            for (Provider p : all) if (!p.getClass().getModule().isNamed()) Security.removeProvider(p.getName());
            try {
                ssl.createSSLEngine();
            } finally {
                for (int i = 0; i < all.length; i++) if (!all[i].getClass().getModule().isNamed()) Security.insertProviderAt(all[i], i + 1);
            }
            state().put("requests", Collections.synchronizedList(new ArrayList<>()));
            state().put("data", Seed.data());
            HttpsServer server = HttpsServer.create(new InetSocketAddress(System.getProperty("backend.ip", "127.0.0.1"), 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/", BackendServer::handle);
            Thread starter = new Thread(server::start); // a daemon parent makes the dispatcher a daemon
            starter.setDaemon(true);
            starter.start();
            starter.join();
            state().put("server", server);
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-in did not start", e);
        }
    }

    public static void reset() {
        Map<String, Object> st = state();
        synchronized (st) {
            st.put("data", Seed.data());
            st.remove("answer");
            ((List<?>) st.get("requests")).clear();
        }
    }

    public static void answer(String pathContains, String body) {
        Map<String, Object> st = state();
        synchronized (st) {
            st.put("answer", new String[]{pathContains, body});
        }
    }

    public static List<Request> requests() {
        List<Request> out = new ArrayList<>();
        List<Map<String, Object>> all = (List<Map<String, Object>>) state().get("requests");
        synchronized (all) {
            for (Map<String, Object> r : all) out.add(new Request(r));
        }
        return out;
    }

    public static Request last(String pathContains) {
        List<Request> all = requests();
        for (int i = all.size() - 1; i >= 0; i--) if (all.get(i).path.contains(pathContains)) return all.get(i);
        return null;
    }

    public static Map<String, Object> data() {
        return (Map<String, Object>) state().get("data");
    }

    public static List<Map<String, Object>> list(String name) {
        return (List<Map<String, Object>>) data().get(name);
    }

    public static Map<String, Object> find(String list, int id) {
        for (Map<String, Object> o : list(list)) if (toInt(o.get("id")) == id) return o;
        return null;
    }

    public static Map<String, Object> lead(int id) {
        for (Map<String, Object> o : list("leads")) if (id(o) == id) return o;
        return null;
    }

    // ---------------------------------------------------------------- HTTP

    private static void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getRawPath(), query = ex.getRequestURI().getRawQuery();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            ex.getRequestHeaders().forEach((k, v) -> headers.put(k, v.get(0)));
            Map<String, Object> st = state();
            ((List<Object>) st.get("requests")).add(Seed.m("method", ex.getRequestMethod(),
                    "path", path + (query == null ? "" : "?" + query), "body", body, "headers", headers));
            Object reply;
            synchronized (st) {
                String[] answer = (String[]) st.get("answer");
                if (answer != null && path.contains(answer[0])) {
                    if (answer[1] == null) {
                        ex.sendResponseHeaders(500, -1);
                        return;
                    }
                    reply = answer[1];
                } else try {
                    reply = route(path, query == null ? "" : query, body, headers);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    reply = msg("error", "The request could not be handled: " + e);
                }
            }
            byte[] out;
            String type;
            if (reply instanceof byte[]) {
                out = (byte[]) reply;
                type = "image/png";
            } else if (reply instanceof String) {
                out = ((String) reply).getBytes(StandardCharsets.UTF_8);
                type = "text/html; charset=utf-8";
            } else {
                out = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
                type = "application/json; charset=utf-8";
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    private static Object route(String path, String query, String body, Map<String, String> headers) {
        String[] p = path.substring(1).split("/", -1);
        String at = p[0] + "/" + (p.length > 1 ? p[1] : "");
        Object parsed;
        try {
            parsed = GSON.fromJson(body, Object.class);
        } catch (RuntimeException e) {
            parsed = null;
        }
        Map<String, Object> req = parsed instanceof Map ? (Map<String, Object>) parsed : new LinkedHashMap<>();
        if (path.startsWith("/maps/api/")) return google(path, query);
        if (path.startsWith("/viewer") || path.startsWith("/files/")) return document(path, query);
        if (at.startsWith("leads/app_")) return page(p);
        switch (at) {
            case "auth/login": return login(req);
            case "auth/forgot_password":
                String email = str(req.get("email"));
                return user("email", email) != null ? msg("success", "A password reset link has been sent to " + email + ".")
                        : msg("error", "No account was found for that email address.");
            case "auth/utility_companies_for_zip":
                Object companies = ((Map<String, Object>) data().get("utility_companies")).get(p[2]);
                return Seed.m("utility_companies", companies == null ? Seed.l() : companies);
        }
        Map<String, Object> caller = user("id", headers.get("UserID"));
        if (caller == null || !caller.get("api_token").equals(headers.get("APIKey"))) return msg("error", "Invalid API key.");
        switch (at) {
            case "leads/my_leads": return myLeads(p[3], toInt(p[2]));
            case "leads/view":
                boolean form = p[2].isEmpty();
                Map<String, Object> lead = lead(toInt(p[form ? 3 : 2]));
                if (lead == null) return msg("error", "The lead could not be found.");
                if (form) return Seed.m("lead", lead, "leadSource", data().get("lead_sources"));
                boolean proposal = false;
                for (Map<String, Object> d : docs(id(lead))) proposal |= d.containsKey("proposal_type_id");
                return Seed.m("lead", lead, "proposalsRequired", !proposal);
            case "leads/add": return addLead(toInt(p[2]), req);
            case "leads/edit": return editLead(toInt(p[2]), req);
            case "quick_leads/add":
                Map<String, Object> q = stateCodes(map(req, "QuickLead"));
                if (blank(q.get("first_name")) || blank(q.get("last_name"))) return msg("error", "First and last name are required.");
                list("quick_leads").add(q);
                createLead(toInt(p[2]), Seed.m("Lead", Seed.m("type", "Individual", "tax_entity", "Individual", "lead_source_id", "0",
                        "sales_owner", name(caller)), "Customer", Seed.l(Seed.m(
                        "first_name", q.get("first_name"), "last_name", q.get("last_name"), "title", q.get("title"),
                        "cell_phone", q.get("phone"), "address", q.get("address"), "address_line_2", q.get("address_line_2"),
                        "city", q.get("city"), "state", q.get("state"), "zip", q.get("zip")))));
                return msg("success", "The quick lead has been saved.");
            case "locations/index":
                List<Object> locations = new ArrayList<>();
                for (Map<String, Object> l : list("locations"))
                    locations.add(Seed.m("Location", Seed.m("id", l.get("id"), "location_status_id", l.get("location_status_id"),
                            "lat", l.get("lat"), "lon", l.get("lon")), "Lead", Seed.m("id", l.get("lead_id"))));
                return Seed.m("locations", locations);
            case "locations/add":
            case "locations/set_markers":
                Map<String, Object> loc = map(req, "Location");
                if (toDouble(loc.get("lat")) == null || toDouble(loc.get("lon")) == null || blank(loc.get("location_status_id")))
                    return msg("error", "The location could not be saved.");
                Map<String, Object> saved = Seed.location(next(), str(loc.get("location_status_id")), str(loc.get("lat")),
                        str(loc.get("lon")), null, str(loc.get("address")));
                saved.put("details", str(loc.get("details")));
                saved.put("user_id", caller.get("id"));
                saved.put("event", req.get("Event"));
                saved.put("quick_lead", req.get("QuickLead"));
                list("locations").add(saved);
                Map<String, Object> ok = Seed.m("type", "success", "text", "The location has been saved.", "location_id", saved.get("id"));
                return at.equals("locations/add") ? Seed.m("message", ok, "CustomLeadField", data().get("custom_fields"),
                        "LeadSource", data().get("lead_sources")) : Seed.m("message", ok);
            case "locations/delete":
                Map<String, Object> gone = find("locations", toInt(p[2]));
                if (gone == null) return msg("error", "The location could not be found.");
                list("locations").remove(gone);
                return msg("success", "The location has been deleted.");
            case "sales_areas/index":
                List<Object> areas = new ArrayList<>();
                for (Map<String, Object> a : list("areas")) {
                    StringBuilder json = new StringBuilder();
                    for (Object pt : (List<?>) a.get("points"))
                        json.append("{\"lat\":\"").append(((double[]) pt)[0]).append("\",\"lng\":\"").append(((double[]) pt)[1]).append("\"},");
                    areas.add(Seed.m("SalesArea", Seed.m("json", json.toString(), "color", a.get("color"))));
                }
                return Seed.m("sales_area", areas);
            case "lead_notes/add":
                Map<String, Object> n = map(req, "LeadNote");
                Map<String, Object> noted = lead(toInt(n.get("lead_id")));
                if (noted == null || blank(n.get("notes"))) return msg("error", "The lead note could not be saved. Please, try again.");
                Map<String, Object> author = user("id", str(n.get("user_id")));
                ((List<Object>) noted.get("LeadNote")).add(Seed.note(next(), now(), str(n.get("notes")), name(author == null ? caller : author)));
                return msg("success", "The lead note has been saved.");
            case "lead_documents/list_documents": return Seed.m("lead_docs", docs(toInt(p[2])));
            case "lead_dispositions/disposition": return disposition(caller, req);
            case "appointments/get_appointments": return closersFree(req);
            case "calendars/new_scheduler":
            case "appointments/edit": return schedule(at.equals("appointments/edit") ? toInt(p[2]) : -1, p.length > 4 ? toInt(p[4]) : -1, req);
            case "fcm_server/get_notifications":
                List<Object> actions = new ArrayList<>();
                Map<String, Object> viewer = Seed.m("subjects", Seed.l(), "messages", Seed.l(), "links", Seed.l(), "created_dates", Seed.l());
                for (Map<String, Object> a : list("notifications")) {
                    if (toInt(a.get("user_id")) != toInt(p[2])) continue;
                    actions.add(Seed.m("Action", Seed.m("message", a.get("message"), "link", a.get("link"), "created", a.get("created"))));
                    for (String[] k : new String[][]{{"subjects", "subject"}, {"messages", "message"}, {"links", "link"}, {"created_dates", "created"}})
                        ((List<Object>) viewer.get(k[0])).add(a.get(k[1]));
                }
                return Seed.m("notifications", actions, "action_notifications", viewer);
            case "fcm_server/get_messages":
                return Seed.m("messages", data().get("messages"), "manager_messages", data().get("manager_messages"));
            case "fcm_server/dismiss_notification":
                Map<String, Object> note = find("notifications", toInt(p[2]));
                if (note == null || !note.get("user_id").equals(caller.get("id"))) return msg("error", "The notification could not be found.");
                list("notifications").remove(note);
                return msg("success", "The notification has been dismissed.");
        }
        return msg("error", "Unknown request: " + path);
    }

    private static Object login(Map<String, Object> req) {
        Map<String, Object> u = user("email", str(req.get("email")));
        if (u == null || !u.get("password").equals(req.get("password")))
            return Seed.m("auth", Seed.m("message", "Invalid email or password."));
        Map<String, Object> auth = new LinkedHashMap<>(u);
        auth.remove("password");
        auth.remove("email");
        return Seed.m("auth", auth);
    }

    // ---------------------------------------------------------------- leads

    private static Object myLeads(String positionId, int userId) {
        List<Object> leads = new ArrayList<>(), closers = new ArrayList<>();
        for (Map<String, Object> lead : list("leads")) {
            Map<String, Object> appt = appointmentOf(id(lead));
            boolean mine;
            switch (positionId) {
                case "1": mine = true; break;
                case "2": mine = appt != null && toInt(appt.get("closer_id")) == userId; break;
                case "4": mine = "1".equals(map(lead, "LeadDisposition").get("disposition_type_id")); break;
                default: mine = toInt(map(lead, "Lead").get("user_id")) == userId;
            }
            if (!mine) continue;
            Map<String, Object> listed = new LinkedHashMap<>(lead);
            listed.put("Appointment", appt != null ? appt : Seed.m("id", null, "created", null, "details", null, "start", null, "end", null, "event_date", null));
            leads.add(listed);
            if (appt != null) closers.add(Seed.m("lead_id", String.valueOf(id(lead)), "closer", name(user("id", str(appt.get("closer_id"))))));
        }
        return Seed.m("my_leads", leads, "Closers", closers);
    }

    private static String invalidLead(Map<String, Object> req) {
        List<Object> customers = (List<Object>) req.get("Customer");
        Map<String, Object> c = customers == null || customers.isEmpty() ? Seed.m() : first(req);
        return blank(c.get("first_name")) || blank(c.get("last_name")) || blank(c.get("address"))
                ? "The lead could not be saved. First name, last name and address are required." : null;
    }

    private static Object addLead(int userId, Map<String, Object> req) {
        String invalid = invalidLead(req);
        if (invalid != null) return Seed.m("message", Seed.m("type", "error", "text", invalid), "new_lead", Seed.m("lead_id", null, "customer_id", null));
        Map<String, Object> lead = createLead(userId, req);
        return Seed.m("message", Seed.m("type", "success", "text", "The lead was successfully created."),
                "new_lead", Seed.m("lead_id", id(lead), "customer_id", first(lead).get("id")));
    }

    private static Map<String, Object> createLead(int userId, Map<String, Object> req) {
        Map<String, Object> head = columns("Lead");
        int id = next();
        head.putAll(Seed.m("id", id, "user_id", userId, "account_id", Seed.ACCOUNT));
        Map<String, Object> lead = Seed.m("Lead", head, "Customer", new ArrayList<>(), "EnergyUsage", columns("EnergyUsage"),
                "MonthlyUsage", columns("MonthlyUsage"), "LeadDisposition", Seed.m("id", next(), "disposition_type_id", null),
                "LeadNote", Seed.l(), "CustomLeadField", new LinkedHashMap<>());
        map(lead, "EnergyUsage").put("id", next());
        map(lead, "MonthlyUsage").put("id", next());
        update(lead, req);
        Map<String, Object> c = first(lead);
        Map<String, Object> loc = find("locations", toInt(head.get("location_id")));
        if (loc == null && toDouble(c.get("lat")) != null && toDouble(c.get("lon")) != null) {
            loc = Seed.location(next(), "3", str(c.get("lat")), str(c.get("lon")), null, c.get("address") + ", " + c.get("city"));
            list("locations").add(loc);
            head.put("location_id", String.valueOf(loc.get("id")));
        }
        if (loc != null) {
            loc.put("lead_id", id);
            loc.put("location_status_id", "3");
        }
        list("leads").add(lead);
        return lead;
    }

    private static Object editLead(int leadId, Map<String, Object> req) {
        Map<String, Object> lead = lead(leadId);
        String invalid = lead == null ? "The lead could not be found." : invalidLead(req);
        if (invalid != null) return msg("error", invalid);
        update(lead, req);
        List<Object> ids = new ArrayList<>();
        for (Object c : (List<?>) lead.get("Customer")) ids.add(Seed.m("id", ((Map<?, ?>) c).get("id")));
        Map<String, Object> appt = appointmentOf(leadId);
        return Seed.m("message", Seed.m("type", "success", "text", "The lead has been updated."),
                "object", Seed.m("Lead", Seed.m("id", leadId, "scheduler_id", appt == null ? null : appt.get("id")), "Customer", ids));
    }

    /** Puts the sent Lead columns (not its ids), customers (matched by id, else by position), energy, months and custom fields into the lead. */
    private static void update(Map<String, Object> lead, Map<String, Object> req) {
        for (Map.Entry<String, Object> e : map(req, "Lead").entrySet())
            if (!e.getKey().matches("id|user_id|account_id")) map(lead, "Lead").put(e.getKey(), str(e.getValue()));
        List<Object> old = (List<Object>) lead.get("Customer"), customers = new ArrayList<>();
        List<Object> sent = (List<Object>) req.get("Customer");
        for (int i = 0; i < sent.size(); i++) {
            Map<String, Object> c = (Map<String, Object>) sent.get(i), base = null;
            for (Object o : old) if (c.get("id") != null && toInt(((Map<?, ?>) o).get("id")) == toInt(c.get("id"))) base = (Map<String, Object>) o;
            if (base == null) base = c.get("id") == null && i < old.size() ? (Map<String, Object>) old.get(i) : columns("Customer");
            if (base.get("id").equals("")) base.put("id", next());
            Map<String, Object> merged = new LinkedHashMap<>(base);
            merged.putAll(stateCodes(c));
            merged.put("id", base.get("id"));
            merged.put("primary", i == 0);
            merged.put("full_name", merged.get("first_name") + " " + merged.get("last_name"));
            customers.add(merged);
        }
        lead.put("Customer", customers);
        for (String part : new String[]{"EnergyUsage", "MonthlyUsage", "CustomLeadField"}) {
            Map<String, Object> into = map(lead, part);
            Object keep = into.get("id");
            into.putAll(map(req, part));
            if (keep != null) into.put("id", keep);
        }
    }

    private static List<Map<String, Object>> docs(int leadId) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> d : list("documents")) if (toInt(d.get("lead_id")) == leadId) out.add(d);
        return out;
    }

    private static Object disposition(Map<String, Object> caller, Map<String, Object> req) {
        Map<String, Object> d = map(req, "LeadDisposition"), lead = lead(toInt(d.get("lead_id")));
        int type = toInt(d.get("disposition_type_id"));
        if (lead == null) return msg("error", "The lead could not be found.");
        if (type < 1 || type > 17) return msg("error", "Unknown disposition.");
        if (type == 1 && blank(d.get("LeadKwh"))) return msg("error", "kWh is required for Closed (Won).");
        if (type > 1 && type < 10 && blank(d.get("reason"))) return msg("error", "A reason is required for this disposition.");
        if ((type == 4 || type == 5) && blank(map(req, "Appointment").get("event_date"))) return msg("error", "A callback date is required.");
        Map<String, Object> stored = map(lead, "LeadDisposition");
        stored.put("disposition_type_id", String.valueOf(type));
        for (String k : new String[]{"LeadKwh", "reason"}) stored.put(k, d.get(k));
        stored.put("callback", req.get("Appointment"));
        stored.put("user_id", caller.get("id"));
        return msg("success", "The lead has been dispositioned.");
    }

    // ---------------------------------------------------------------- appointments

    private static Map<String, Object> appointmentOf(int leadId) {
        Map<String, Object> found = null;
        for (Map<String, Object> a : list("appointments")) if (toInt(a.get("lead_id")) == leadId) found = a;
        return found;
    }

    /** Closers (id -> name) free on the date from start for the duration, not counting appointment skip. */
    private static Map<String, Object> free(String date, int start, int minutes, Object skip) {
        Map<String, Object> out = new LinkedHashMap<>();
        LocalDate day = date(date);
        if (day == null || start < 0) return out;
        for (Map<String, Object> f : list("free_times")) {
            boolean ok = minutes(f.get("from")) <= start && start + minutes <= minutes(f.get("to"));
            for (Map<String, Object> a : list("appointments"))
                if (a != skip && a.get("closer_id").equals(f.get("closer_id")) && day.equals(date(str(a.get("event_date"))))
                        && minutes(a.get("start")) < start + minutes && start < minutes(a.get("end"))) ok = false;
            if (ok) out.put(str(f.get("closer_id")), name(user("id", str(f.get("closer_id")))));
        }
        return out;
    }

    /** closers (free at date and time), times_today (date only) or other_times (time only); {} when nobody is free. */
    private static Object closersFree(Map<String, Object> req) {
        String date = str(req.get("date")), time = str(req.get("time")), key = "closers";
        int duration = duration(req.get("duration"));
        Map<String, Object> found = new LinkedHashMap<>();
        if (!date.isEmpty() && !time.isEmpty()) found = free(date, minutes(time), duration, null);
        else if (!date.isEmpty()) {
            key = "times_today";
            for (int t = 0; t < 24 * 60; t += 30) found.put(time(t), free(date, t, duration, null));
        } else {
            key = "other_times";
            for (int d = 0; d < 7; d++) {
                String day = LocalDate.now().plusDays(d).toString();
                found.put(day, free(day, minutes(time), duration, null));
            }
        }
        found.values().removeIf(v -> v instanceof Map && ((Map<?, ?>) v).isEmpty());
        return found.isEmpty() ? Seed.m() : Seed.m(key, found);
    }

    /** Books (editId -1) or moves an appointment when the closer is free then. */
    private static Object schedule(int editId, int leadId, Map<String, Object> req) {
        Map<String, Object> a = editId >= 0 ? req : map(req, "Appointment"), appt = editId >= 0 ? find("appointments", editId) : null;
        if (editId >= 0 && appt == null) return msg("error", "The appointment could not be found.");
        if (leadId < 0 && appt != null) leadId = toInt(appt.get("lead_id"));
        if (leadId < 0) for (Map<String, Object> lead : list("leads"))
            for (Object c : (List<?>) lead.get("Customer")) if (toInt(((Map<?, ?>) c).get("id")) == toInt(a.get("customer_id"))) leadId = id(lead);
        if (lead(leadId) == null) return msg("error", "The lead could not be found.");
        int start = minutes(a.get("start")), length = duration(a.get("duration"));
        Map<String, Object> old = appt != null ? appt : appointmentOf(leadId);
        if (!free(str(a.get("event_date")), start, length, old).containsKey(str(a.get("closer_id"))))
            return msg("error", "The closer is not available at that time.");
        if (old != null) list("appointments").remove(old);
        list("appointments").add(Seed.m("id", old != null ? old.get("id") : next(), "lead_id", leadId, "customer_id", toInt(a.get("customer_id")),
                "closer_id", toInt(a.get("closer_id")), "event_date", date(str(a.get("event_date"))).toString(), "start", time(start),
                "end", time(start + length), "duration", str(a.get("duration")), "details", str(a.get("details")),
                "appointment_type_id", str(a.get("appointment_type_id")), "created", now()));
        return msg("success", appt != null ? "The appointment has been updated." : "The appointment has been scheduled.");
    }

    private static final Pattern TIME = Pattern.compile("(\\d{1,2}):(\\d{1,2})\\s*([AaPp])?");

    /** "9:00 AM", "14:30" or "9:0" as minutes after midnight, -1 if none. */
    static int minutes(Object text) {
        Matcher m = TIME.matcher(str(text));
        if (!m.find()) return -1;
        int h = Integer.parseInt(m.group(1)) % (m.group(3) != null ? 12 : 24);
        if (m.group(3) != null && m.group(3).equalsIgnoreCase("p")) h += 12;
        return h * 60 + Integer.parseInt(m.group(2));
    }

    static String time(int minutes) {
        int h = minutes / 60 % 24;
        return (h % 12 == 0 ? 12 : h % 12) + String.format(":%02d ", minutes % 60) + (h < 12 ? "AM" : "PM");
    }

    /** The first number of the text: minutes if it says "min", else hours; one hour when none. */
    static int duration(Object text) {
        Matcher m = Pattern.compile("\\d+(\\.\\d+)?").matcher(str(text));
        if (!m.find()) return 60;
        double n = Double.parseDouble(m.group());
        return (int) Math.round(str(text).toLowerCase().contains("min") ? n : n * 60);
    }

    private static LocalDate date(String text) {
        String[] p = text.trim().split("-");
        try {
            return LocalDate.of(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- Google and web pages

    private static Object google(String path, String query) {
        if (path.startsWith("/maps/api/streetview")) {
            // Every streetview request gets the same 64 by 64 PNG of two flat colour bands,
            // whatever size, location or key it asks with. Google's Street View Static API returns
            // imagery of the requested place at the requested size.
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, y < 40 ? 0x87ceeb : 0x8b8b83);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "png", out);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            return out.toByteArray();
        }
        // Only the seeded addresses can be found, plus the first customer of each lead that has a
        // lat. Google's Geocoding and Places Autocomplete services look up any address.
        List<Map<String, Object>> known = new ArrayList<>(list("addresses"));
        for (Map<String, Object> lead : list("leads")) {
            Map<String, Object> c = first(lead);
            if (toDouble(c.get("lat")) != null)
                known.add(Seed.m("address", c.get("address") + ", " + c.get("city") + ", " + c.get("state") + " " + c.get("zip"),
                        "street", c.get("address"), "lat", toDouble(c.get("lat")), "lng", toDouble(c.get("lon"))));
        }
        boolean places = path.contains("autocomplete");
        // The key parameter is never read, so requests without one are still answered; Google's
        // services answer REQUEST_DENIED when there is no valid key.
        String want = plain(param(query, places ? "input" : "address"));
        List<Object> hits = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        for (Map<String, Object> a : known) {
            String full = plain(str(a.get("address"))), street = plain(str(a.get("street")));
            if (want.isEmpty() || street.isEmpty() || seen.contains(full) || !(full.contains(want) || want.contains(street))) continue;
            seen.add(full);
            // Each geocode result holds only geometry.location, and each prediction holds only
            // description. Google's geocode results also carry fields such as formatted_address
            // and place_id, and its predictions carry place_id.
            hits.add(places ? Seed.m("description", a.get("address"))
                    : Seed.m("geometry", Seed.m("location", Seed.m("lat", a.get("lat"), "lng", a.get("lng")))));
        }
        // No status field is sent, not even when nothing matched; Google's replies carry one, such
        // as OK or ZERO_RESULTS.
        return Seed.m(places ? "predictions" : "results", hits);
    }

    private static String plain(String s) {
        return s.toLowerCase().replaceAll("[^a-z0-9]+", " ").trim();
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>";
    }

    /** leads/app_document_list/{lead}/{user}/{token}, else leads/app_view_images/{lead}. */
    private static String page(String[] p) {
        Map<String, Object> lead = p.length > 2 ? lead(toInt(p[2])) : null;
        if (lead == null) return html("Lead not found", "<p>The lead could not be found.</p>");
        Map<String, Object> c = first(lead);
        String who = c.get("full_name") + ", " + c.get("address") + ", " + c.get("city");
        if (p[1].equals("app_document_list")) {
            Map<String, Object> u = p.length > 4 ? user("id", p[3]) : null;
            String token;
            try {
                token = new String(Base64.getUrlDecoder().decode(URLDecoder.decode(p[4], StandardCharsets.UTF_8).replaceAll("\\s", "")), StandardCharsets.UTF_8);
            } catch (RuntimeException e) {
                token = "";
            }
            if (u == null || !u.get("api_token").equals(token)) return html("Not authorized", "<p>Please sign in again.</p>");
            StringBuilder items = new StringBuilder();
            for (Map<String, Object> d : docs(id(lead)))
                items.append("<li><a href=\"").append(d.get("url")).append("\">").append(d.getOrDefault("file_name", d.get("name"))).append("</a></li>");
            return html("Documents", "<p>" + who + "</p>" + (items.length() == 0 ? "<p>No documents have been created.</p>" : "<ul>" + items + "</ul>"));
        }
        return html("Images", "<p>" + who + "</p><img alt=\"Street view\" src=\"https://maps.googleapis.com/maps/api/streetview?size=210x210&location="
                + c.get("address").toString().replace(' ', '+') + "\"><p>No photos have been uploaded yet.</p>");
    }

    /** The document viewer (docs.google.com/viewer?url=host/site_url) and the documents themselves. */
    private static String document(String path, String query) {
        // Both the viewer path and the /files/ paths give a short HTML page with the stored
        // document's name, its created time and whether it is signed. The Google Docs viewer shows
        // the document itself.
        String site = path.startsWith("/files/") ? URLDecoder.decode(path, StandardCharsets.UTF_8)
                : param(query, "url").replaceFirst("^(https?://)?[^/]*", "");
        for (Map<String, Object> d : list("documents"))
            if (d.get("site_url").equals(site)) {
                String name = str(d.getOrDefault("file_name", d.get("name")));
                return html(name, "<p>Created " + d.get("created") + (str(d.get("signed")).equals("true") ? ", signed" : "") + ".</p>");
            }
        return html("Document not found", "<p>The document could not be found.</p>");
    }

    // ---------------------------------------------------------------- helpers

    private static String param(String query, String name) {
        for (String kv : query.split("&"))
            if (kv.startsWith(name + "=")) return URLDecoder.decode(kv.substring(name.length() + 1), StandardCharsets.UTF_8);
        return "";
    }

    /** Puts the two-letter code in place of a state's full name (any case) in "state" and "mailing_state". */
    private static Map<String, Object> stateCodes(Map<String, Object> m) {
        for (String key : new String[]{"state", "mailing_state"})
            for (String s : STATES)
                if (s.substring(0, s.length() - 3).equalsIgnoreCase(str(m.get(key)).trim())) m.put(key, s.substring(s.length() - 2));
        return m;
    }

    private static Map<String, Object> first(Map<String, Object> lead) {
        return (Map<String, Object>) ((List<?>) lead.get("Customer")).get(0);
    }

    private static String name(Map<String, Object> user) {
        return user.get("first_name") + " " + user.get("last_name");
    }

    private static Map<String, Object> user(String key, String value) {
        for (Map<String, Object> u : list("users")) if (String.valueOf(u.get(key)).equalsIgnoreCase(value == null ? "" : value.trim())) return u;
        return null;
    }

    private static Map<String, Object> columns(String part) {
        Object like = COLUMNS.get(part);
        Map<String, Object> out = new LinkedHashMap<>();
        for (String k : ((Map<String, Object>) (like instanceof List ? ((List<?>) like).get(0) : like)).keySet()) out.put(k, "");
        return out;
    }

    private static Map<String, Object> msg(String type, String text) {
        return Seed.m("message", Seed.m("type", type, "text", text));
    }

    private static int next() {
        int id = (Integer) data().get("next_id");
        data().put("next_id", id + 1);
        return id;
    }

    private static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    private static int id(Map<String, Object> lead) {
        return toInt(map(lead, "Lead").get("id"));
    }

    static Map<String, Object> map(Map<String, Object> m, String key) {
        Object o = m.get(key);
        if (!(o instanceof Map)) m.put(key, o = new LinkedHashMap<String, Object>());
        return (Map<String, Object>) o;
    }

    static String str(Object o) {
        return o == null ? "" : o instanceof Double && (Double) o % 1 == 0 ? String.valueOf(((Double) o).longValue()) : o.toString();
    }

    private static boolean blank(Object o) {
        return str(o).isBlank() || str(o).equals("null");
    }

    static int toInt(Object o) {
        try {
            return o instanceof Number ? ((Number) o).intValue() : Integer.parseInt(str(o).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static Double toDouble(Object o) {
        try {
            return Double.valueOf(str(o).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
