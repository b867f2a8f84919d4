package backend;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Seed data of the backend stand-in (BackendServer.reset() puts it back). Everything lives in one
 * account, account_id 1, in Phoenix, AZ (about 33.45,-112.07).
 *
 * Users (email / password, user_id, position, position_id, api_token = the APIKey header; every
 * call but auth/* and the Google ones needs UserID + APIKey of a user, else
 * {"message":{"type":"error","text":"Invalid API key."}}):
 *   setter@example.com    / setter123    11 "app_setter" "3" token-11   Sam Setter
 *   closer@example.com    / closer123    12 "closer"     "2" token-12   Carl Closer
 *   admin@example.com     / admin123     13 "admin"      "1" token-13   Ada Admin
 *   installer@example.com / installer123 14 "installer"  "4" token-14   Ian Installer
 *   closer2@example.com   / closer123    15 "closer"     "2" token-15   Cora Closer
 * A wrong password gives auth.message "Invalid email or password."; forgot_password for a known
 * email gives "A password reset link has been sent to <email>.", otherwise
 * "No account was found for that email address.".
 *
 * Sales areas (polygons): 1 "Downtown" lat 33.440..33.465, lng -112.095..-112.055 (colour "#1f77b4");
 *   2 "Midtown" lat 33.470..33.500, lng -112.095..-112.055 (colour "" = the app's default red).
 *   Inside area 1: 33.4580,-112.0750 (1000 N 1st Ave, no location there yet).
 *   Outside every area: 33.4100,-111.9950 (4000 S 40th St, Phoenix, AZ 85040).
 *
 * Locations (id: status, lat, lon, lead):
 *   501: "3" 33.4484,-112.0712 lead 1001     502: "3" 33.4512,-112.0701 lead 1002
 *   503: "3" 33.4515,-112.0790 lead 1003     504: "1" (Not Home) 33.4540,-112.0820 bare
 *   505: "2" (Not Interested) 33.4585,-112.0640 bare
 *   506: "4" (Return Later) 33.4560,-112.0680 bare     507: "5" (Has Solar) 33.4555,-112.0620 bare
 *
 * Leads (all owned by the setter 11, so in his my_leads; a closer sees the leads he has an
 * appointment with; admin sees all; installer sees the Closed (Won) ones, disposition type "1"):
 *   1001 John Smith (customer 2001, primary) + Jane Smith (2002), 201 E Washington St, Phoenix, AZ
 *        85001; energy 3001 (Arizona Public Service), monthly 3101; appointment 4001 with closer 12
 *        TOMORROW 10:00 AM-11:00 AM; disposition record 5001 with no type yet; 2 notes; documents
 *        6001 "Utility Bill.pdf" and 6002 proposal "Solar Proposal".
 *   1002 Maria Garcia (2003), 305 N 3rd St, Phoenix, AZ 85002; NO appointment (scheduler_id null);
 *        disposition 5002 type "10"; 1 note; no documents.
 *   1003 Robert Jones (2004), 410 W Van Buren St, Phoenix, AZ 85003; appointment 4002 with closer 15
 *        TOMORROW 2:00 PM-3:00 PM; disposition 5003 type "1" (Closed (Won)); no notes.
 *   Customer-type "Individual"; states "AZ"; phones 10 digits; month values integer strings.
 *
 * Closers' free times (every day): 12 Carl 8:00 AM-6:00 PM, 15 Cora 12:00 PM-8:00 PM, less their
 * appointments. So TOMORROW at 10:00 AM (1 hour) no closer is free, at 7:00 AM nobody ever is, and
 * TOMORROW 2:00 PM only Carl (12) is; today 3:00 PM both are. Times are read as "h:mm AM" or "H:mm";
 * replies (times_today keys, appointment start/end) use "h:mm AM" like "9:00 AM"; durations read
 * the first number, "min" in the text means minutes, else hours ("1 Hour", "1.5 Hours", "90 min").
 *
 * Utility companies by zip (auth/utility_companies_for_zip/{zip}; the same as the bundled
 * utilityCompanies.realm): 85001 Arizona Public Service, Salt River Project; 85002 Arizona Public
 * Service; 85003 Salt River Project, Tucson Electric Power. Any other zip: [].
 * Custom fields (CustomLeadField, in the order of the app's ids 38,39,136,163,591): Roof Type,
 * Roof Age, HOA, Shading, Main Panel Amps. Lead sources: Door Knock, Referral, Website, Home Show,
 * Phone, Mailer, Other.
 * Messages: 2 messages, 1 manager message. Action notifications: 7001 (user 12), 7002 and 7003 (user
 * 11); dismiss_notification/{id}/action removes one.
 * Address table (geocode / autocomplete, besides the leads' own addresses): the seven location
 * addresses above, 1000 N 1st Ave, Phoenix, AZ 85003 (inside area 1, unused) and 4000 S 40th St,
 * Phoenix, AZ 85040 (outside); autocomplete descriptions read "<street>, Phoenix, AZ <zip>".
 * New ids (locations, leads, customers, notes...) start at 9001.
 */
public final class Seed {
    public static final int ACCOUNT = 1, SETTER = 11, CLOSER = 12, ADMIN = 13, INSTALLER = 14, CLOSER2 = 15;
    public static final int LEAD_WITH_APPT = 1001, LEAD_NO_APPT = 1002, LEAD_WON = 1003;
    public static final int APPT_1001 = 4001, APPT_1003 = 4002, BARE_LOCATION = 504;
    public static final double IN_LAT = 33.4580, IN_LNG = -112.0750, OUT_LAT = 33.4100, OUT_LNG = -111.9950;

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static List<Object> l(Object... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    static Map<String, Object> user(int id, String email, String pw, String pos, String posId, String first, String last) {
        return m("id", id, "account_id", ACCOUNT, "email", email, "password", pw, "position", pos,
                "position_id", posId, "api_token", "token-" + id, "first_name", first, "last_name", last,
                "account", "active");
    }

    static Map<String, Object> customer(int id, boolean primary, String first, String last, String email, String phone,
                                        String street, String zip, String lat, String lon) {
        return m("id", id, "primary", primary, "organization", "", "title", "", "first_name", first, "last_name", last,
                "full_name", first + " " + last, "email", email, "home_phone", phone, "cell_phone", "", "work_phone", "",
                "work_phone_ext", "", "address", street, "address_line_2", "", "city", "Phoenix", "state", "AZ",
                "zip", zip, "mailing_street", street, "mailing_address_line_2", "", "mailing_city", "Phoenix",
                "mailing_state", "AZ", "mailing_zip", zip, "lat", lat, "lon", lon);
    }

    static Map<String, Object> lead(int id, String source, List<Object> customers, int energyId, String utility, int kwh,
                                    int bill, Map<String, Object> disposition, List<Object> notes) {
        Map<String, Object> c = (Map<String, Object>) customers.get(0);
        Map<String, Object> monthly = m("id", energyId + 100);
        for (String mon : "jan feb mar apr may jun jul aug sep oct nov dec".split(" ")) {
            monthly.put(mon + "_consumption", String.valueOf(kwh));
            monthly.put(mon + "_billing", String.valueOf(bill));
        }
        return m("Lead", m("id", id, "user_id", SETTER, "account_id", ACCOUNT, "type", "Individual",
                        "tax_entity", "Individual", "lead_source_id", source, "sales_owner", "Sam Setter",
                        "project_name", c.get("last_name") + "," + c.get("first_name") + " Project-11-SEED" + id,
                        "location_id", String.valueOf(id - 500)),
                "Customer", customers,
                "EnergyUsage", m("id", energyId, "service_type", "Residential", "utility", utility,
                        "service_config_voltage", "240 V : 120 V Split Phase", "utility_account_number", "AC-" + id,
                        "average_kwh", String.valueOf(kwh), "average_billing_amount", String.valueOf(bill), "total_kwh",
                        String.valueOf(kwh * 12), "total_billing_amount", String.valueOf(bill * 12), "notes", "South-facing roof"),
                "MonthlyUsage", monthly, "LeadDisposition", disposition, "LeadNote", notes, "CustomLeadField", m());
    }

    static Map<String, Object> location(int id, String status, String lat, String lon, Integer lead, String address) {
        return m("id", id, "location_status_id", status, "lat", lat, "lon", lon, "lead_id", lead, "address", address,
                "details", "", "user_id", SETTER);
    }

    static Map<String, Object> address(String street, String zip, double lat, double lng) {
        return m("address", street + ", Phoenix, AZ " + zip, "street", street, "lat", lat, "lng", lng);
    }

    static Map<String, Object> appointment(int id, int lead, int customer, int closer, String date, String start, String end) {
        return m("id", id, "lead_id", lead, "customer_id", customer, "closer_id", closer, "event_date", date,
                "start", start, "end", end, "duration", "1 Hour", "details", "Initial consultation",
                "appointment_type_id", "1", "created", "2025-01-15 09:30:00");
    }

    static Map<String, Object> note(int id, String created, String text, String by) {
        return m("id", id, "created", created, "notes", text, "User", m("full_name", by));
    }

    static Map<String, Object> data() {
        String tomorrow = LocalDate.now().plusDays(1).toString();
        return m(
                "next_id", 9001,
                "users", l(user(SETTER, "setter@example.com", "setter123", "app_setter", "3", "Sam", "Setter"),
                        user(CLOSER, "closer@example.com", "closer123", "closer", "2", "Carl", "Closer"),
                        user(ADMIN, "admin@example.com", "admin123", "admin", "1", "Ada", "Admin"),
                        user(INSTALLER, "installer@example.com", "installer123", "installer", "4", "Ian", "Installer"),
                        user(CLOSER2, "closer2@example.com", "closer123", "closer", "2", "Cora", "Closer")),
                "areas", l(m("id", 1, "name", "Downtown", "color", "#1f77b4", "points",
                                l(new double[]{33.440, -112.095}, new double[]{33.465, -112.095},
                                        new double[]{33.465, -112.055}, new double[]{33.440, -112.055})),
                        m("id", 2, "name", "Midtown", "color", "", "points",
                                l(new double[]{33.470, -112.095}, new double[]{33.500, -112.095},
                                        new double[]{33.500, -112.055}, new double[]{33.470, -112.055}))),
                "locations", l(location(501, "3", "33.4484", "-112.0712", 1001, "201 E Washington St, Phoenix"),
                        location(502, "3", "33.4512", "-112.0701", 1002, "305 N 3rd St, Phoenix"),
                        location(503, "3", "33.4515", "-112.0790", 1003, "410 W Van Buren St, Phoenix"),
                        location(504, "1", "33.4540", "-112.0820", null, "512 N 7th Ave, Phoenix"),
                        location(505, "2", "33.4585", "-112.0640", null, "620 E Roosevelt St, Phoenix"),
                        location(506, "4", "33.4560", "-112.0680", null, "715 N 5th St, Phoenix"),
                        location(507, "5", "33.4555", "-112.0620", null, "820 E Fillmore St, Phoenix")),
                "leads", l(lead(1001, "1", l(customer(2001, true, "John", "Smith", "john.smith@example.com", "6025550101",
                                        "201 E Washington St", "85001", "33.4484", "-112.0712"),
                                customer(2002, false, "Jane", "Smith", "jane.smith@example.com", "6025550102",
                                        "201 E Washington St", "85001", "33.4484", "-112.0712")),
                                3001, "Arizona Public Service", 1200, 150, m("id", 5001, "disposition_type_id", null),
                                l(note(8001, "2025-01-15 10:00:00", "Customer wants a quote for 20 panels.", "Sam Setter"),
                                        note(8002, "2025-01-16 14:30:00", "Roof was replaced in 2020.", "Carl Closer"))),
                        lead(1002, "2", l(customer(2003, true, "Maria", "Garcia", "maria.garcia@example.com", "6025550103",
                                        "305 N 3rd St", "85002", "33.4512", "-112.0701")),
                                3002, "Arizona Public Service", 900, 110, m("id", 5002, "disposition_type_id", "10"),
                                l(note(8003, "2025-01-17 11:00:00", "Call back after the holidays.", "Sam Setter"))),
                        lead(1003, "3", l(customer(2004, true, "Robert", "Jones", "robert.jones@example.com", "6025550104",
                                        "410 W Van Buren St", "85003", "33.4515", "-112.0790")),
                                3003, "Salt River Project", 1500, 190, m("id", 5003, "disposition_type_id", "1"), l())),
                "appointments", l(appointment(APPT_1001, 1001, 2001, CLOSER, tomorrow, "10:00 AM", "11:00 AM"),
                        appointment(APPT_1003, 1003, 2004, CLOSER2, tomorrow, "2:00 PM", "3:00 PM")),
                "free_times", l(m("closer_id", CLOSER, "from", "8:00 AM", "to", "6:00 PM"),
                        m("closer_id", CLOSER2, "from", "12:00 PM", "to", "8:00 PM")),
                "documents", l(m("id", 6001, "lead_id", 1001, "file_name", "Utility Bill.pdf", "lead_document_type_id", "2",
                                "url", "https://app.fieldcrm.example/files/leads/1001/utility_bill.pdf",
                                "site_url", "/files/leads/1001/utility_bill.pdf", "created", "2025-01-15 10:05:00", "signed", "false"),
                        m("id", 6002, "lead_id", 1001, "name", "Solar Proposal", "proposal_type_id", "1",
                                "url", "https://app.fieldcrm.example/files/leads/1001/solar proposal.pdf",
                                "site_url", "/files/leads/1001/solar proposal.pdf", "created", "2025-01-16 15:00:00", "signed", "true")),
                "messages", l(m("message", "Welcome to the team! Check the map for today's route.", "created", "2025-01-10 08:00:00"),
                        m("message", "New price sheet is up in the portal.", "created", "2025-01-12 12:00:00")),
                "manager_messages", l(m("manager_message", "Team meeting Friday at 9 AM.", "manager_created", "2025-01-11 09:00:00")),
                "notifications", l(m("id", 7001, "user_id", CLOSER, "subject", "New appointment", "message",
                                "You have a new appointment with John Smith.", "link", "leads/view/1001", "created", "2025-01-15 09:31:00"),
                        m("id", 7002, "user_id", SETTER, "subject", "Lead updated", "message", "Maria Garcia was dispositioned.",
                                "link", "leads/view/1002", "created", "2025-01-17 11:05:00"),
                        m("id", 7003, "user_id", SETTER, "subject", "Document signed", "message", "John Smith signed the proposal.",
                                "link", "leads/view/1001", "created", "2025-01-16 15:10:00")),
                "custom_fields", l("Roof Type", "Roof Age", "HOA", "Shading", "Main Panel Amps"),
                "lead_sources", l("Door Knock", "Referral", "Website", "Home Show", "Phone", "Mailer", "Other"),
                "utility_companies", m("85001", l("Arizona Public Service", "Salt River Project"),
                        "85002", l("Arizona Public Service"), "85003", l("Salt River Project", "Tucson Electric Power")),
                "addresses", l(address("201 E Washington St", "85001", 33.4484, -112.0712),
                        address("305 N 3rd St", "85002", 33.4512, -112.0701),
                        address("410 W Van Buren St", "85003", 33.4515, -112.0790),
                        address("512 N 7th Ave", "85003", 33.4540, -112.0820),
                        address("620 E Roosevelt St", "85002", 33.4585, -112.0640),
                        address("715 N 5th St", "85002", 33.4560, -112.0680),
                        address("820 E Fillmore St", "85002", 33.4555, -112.0620),
                        address("1000 N 1st Ave", "85003", IN_LAT, IN_LNG),
                        address("4000 S 40th St", "85040", OUT_LAT, OUT_LNG)),
                "quick_leads", l());
    }
}
