// Stand-in for the card-clearing server (the real one cannot be had), for local runs and tests.
// Run: java stubs/clearing-server/clearingserver/ClearingServer.java [dataFile]
// Serves http://localhost:18765/ClearingService/<command>; answers are computed from the posted
// form by the rules below and the data file (default stubs/clearing-server/terminals.txt).
package clearingserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ClearingServer {
    static final int DEFAULT_PORT = 18765;
    static final String BASE = "/ClearingService";
    static final String DEFAULT_DATA = "stubs/clearing-server/terminals.txt";
    static final String INT_IN_TAIL = "C100D011100J2";
    static final Pattern TRACK2 = Pattern.compile(";?(\\d{7,19})=(\\d{4})\\d*\\??");
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    /** An answer of three digits: the app shows it as an error code. */
    static final class Refusal extends Exception {
        private static final long serialVersionUID = 1L;
        final String code;
        Refusal(String code) { super(code, null, false, false); this.code = code; }
    }

    static final class Terminal {
        String user, password, number, name;
        long ceiling;
        final Map<String, String> suppliers = new HashMap<>();
    }

    static final class Company {
        String code, name, phone, brand;
        List<String> prefixes;
    }

    /** A card number with its expiry month. */
    static final class Card {
        final String number;
        final YearMonth expiry;
        Card(String number, YearMonth expiry) { this.number = number; this.expiry = expiry; }
    }

    static final class Deal {
        final Map<String, String> values;
        final String card;
        final LocalDate date;
        Deal(Map<String, String> values, String card, LocalDate date) {
            this.values = values; this.card = card; this.date = date;
        }
    }

    private final Map<String, Terminal> terminals = new LinkedHashMap<>();
    private final Map<String, Company> companies = new LinkedHashMap<>();
    private final List<Deal> deals = new ArrayList<>();
    private long nextTransaction = 10000001;
    private long confirmations = 0;
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        String dataFile = args.length > 0 ? args[0] : DEFAULT_DATA;
        ClearingServer s = start(DEFAULT_PORT, dataFile);
        System.out.println("Clearing stand-in listening on http://localhost:"
                + s.server.getAddress().getPort() + BASE + "/<command> (data " + dataFile + ")");
    }

    public static ClearingServer start(int port, String dataFile) throws IOException {
        ClearingServer s = new ClearingServer();
        s.load(Path.of(dataFile));
        s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.server.createContext(BASE, s::handle);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    /** Posted values of every approved deal, in order, plus "command", "confirmation", "transaction", "date". */
    public synchronized List<Map<String, String>> deals() {
        List<Map<String, String>> copy = new ArrayList<>();
        for (Deal d : deals) copy.add(new LinkedHashMap<>(d.values));
        return copy;
    }

    private void load(Path file) throws IOException {
        for (String raw : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            if (f[0].equals("terminal") && f.length == 7 && f[4].trim().length() > 3) {
                Terminal t = new Terminal();
                t.user = f[1].trim(); t.password = f[2].trim(); t.number = f[3].trim(); t.name = f[4].trim();
                t.ceiling = Long.parseLong(f[5].trim());
                for (String s : f[6].trim().split("\\s+")) {
                    if (s.isEmpty()) continue;
                    String[] kv = s.split(":", 2);
                    t.suppliers.put(kv[0], kv[1]);
                }
                terminals.put(t.number, t);
            } else if (f[0].equals("company") && f.length == 6 && f[5].trim().matches("\\d")) {
                Company c = new Company();
                c.code = f[1].trim(); c.name = f[2].trim(); c.phone = f[3].trim(); c.brand = f[5].trim();
                c.prefixes = Arrays.asList(f[4].trim().split("\\s+"));
                companies.put(c.code, c);
            } else {
                throw new IOException("bad line in " + file + ": " + raw);
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = ex.getRequestURI().getPath();
            String command = path.startsWith(BASE + "/") ? path.substring(BASE.length() + 1) : "";
            String answer;
            synchronized (this) {
                answer = answer(command, parseForm(body));
            }
            if (answer == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><string>" + escape(answer) + "</string>";
            byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            ex.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
        } finally {
            ex.close();
        }
    }

    /** The answer to a command, or null for an unknown command. */
    private String answer(String command, Map<String, String> form) {
        try {
            switch (command) {
                case "GetRetNum": return terminal(form).number;
                case "GetRetName": return terminal(form).name;
                case "GetSapakNo": {
                    String supplier = terminal(form).suppliers.get(form.get("creditCoCode"));
                    if (supplier == null || !companies.containsKey(form.get("creditCoCode"))) throw new Refusal("503");
                    return supplier;
                }
                case "GetCoPhonNo": {
                    terminal(form);
                    Company c = companies.get(form.get("creditCoCode"));
                    if (c == null) throw new Refusal("503");
                    return c.phone;
                }
                case "ShvIntr99": return cardInfo(form);
                case "DebitRegularType":
                case "DebitPaymntsType":
                case "DebitCreditType": return debit(command, form);
                case "GetTransData": return transactions(form);
                default: return null;
            }
        } catch (Refusal r) {
            return r.code;
        } catch (RuntimeException e) {
            System.err.println("ClearingServer: " + command + " failed: " + e);
            return "599";
        }
    }

    private Terminal terminal(Map<String, String> form) throws Refusal {
        Terminal t = terminals.get(form.get("termNo"));
        if (t == null || !t.user.equals(form.get("userName")) || !t.password.equals(form.get("password")))
            throw new Refusal("501");
        return t;
    }

    private String cardInfo(Map<String, String> form) throws Refusal {
        terminal(form);
        String in = form.getOrDefault("intIn", "");
        if (!in.startsWith("A") || !in.endsWith(INT_IN_TAIL) || in.length() < 1 + INT_IN_TAIL.length())
            throw new Refusal("502");
        Card card = checked(track2(in.substring(1, in.length() - INT_IN_TAIL.length())));
        Company c = company(card.number);
        StringBuilder sb = new StringBuilder("0000");                       // 0-2 answer, 3 '0'
        sb.append(pad(card.number, 19));                                    // 4-22 card number
        sb.append("000000");                                                // 23-28
        sb.append(card.expiry.format(DateTimeFormatter.ofPattern("MMyy")));  // 29-32 validity MMYY
        sb.append(c == null ? "0" : c.code).append(c == null ? "0" : c.brand); // 33 company, 34 brand
        return fill(sb, 40).toString();
    }

    private String debit(String command, Map<String, String> form) throws Refusal {
        Terminal t = terminal(form);
        long total;
        try {
            total = Long.parseLong(form.getOrDefault("total", ""));
        } catch (NumberFormatException e) {
            throw new Refusal("502");
        }
        if (total == 0 || !List.of("1", "2", "978").contains(form.get("currency"))) throw new Refusal("502");
        if (!command.equals("DebitRegularType")) {
            try {
                if (Integer.parseInt(form.getOrDefault("paymentsNo", "")) < 2) throw new Refusal("502");
            } catch (NumberFormatException e) {
                throw new Refusal("502");
            }
        }
        String cardField = form.getOrDefault("creditCard", "").trim();
        Card card;
        if (cardField.contains("=")) {
            card = track2(cardField);
        } else {
            String mmyy = form.getOrDefault("creditCardDateMmyy", "").trim();
            if (!cardField.matches("\\d{7,19}") || !mmyy.matches("(0[1-9]|1[0-2])\\d\\d")) throw new Refusal("502");
            card = new Card(cardField, YearMonth.of(2000 + Integer.parseInt(mmyy.substring(2)), Integer.parseInt(mmyy.substring(0, 2))));
        }
        checked(card);
        Company c = company(card.number);
        if (c == null) throw new Refusal("033");
        String authNum = form.getOrDefault("authNum", "").trim();
        if (total > t.ceiling * 100 && authNum.isEmpty()) {
            StringBuilder sb = new StringBuilder("003");
            fill(sb, 24).append(c.code);                                    // 24 card company
            return fill(sb, 30).toString();
        }
        String confirmation;
        if (!authNum.isEmpty()) {
            confirmation = authNum.length() > 7 ? authNum.substring(authNum.length() - 7) : pad(authNum, 7);
        } else {
            long last4 = Long.parseLong(card.number.substring(card.number.length() - 4));
            confirmation = pad(String.valueOf((++confirmations * 7919 + last4 * 31 + Math.abs(total)) % 10_000_000), 7);
        }
        String transaction = String.valueOf(nextTransaction++);
        LocalDate today = LocalDate.now();
        char[] a = new char[103];
        Arrays.fill(a, '0');
        a[24] = c.code.charAt(0);                                            // card company code
        a[59] = c.brand.charAt(0);                                           // brand code
        confirmation.getChars(0, 7, a, 70);                                  // 70-76 confirmation
        transaction.getChars(0, 8, a, 95);                                   // 95-102 transaction
        Map<String, String> values = new LinkedHashMap<>(form);
        values.put("command", command);
        values.put("confirmation", confirmation);
        values.put("transaction", transaction);
        values.put("date", today.format(DAY));
        deals.add(new Deal(values, card.number, today));
        return new String(a);
    }

    private String transactions(Map<String, String> form) throws Refusal {
        Terminal t = terminal(form);
        LocalDate from, to;
        try {
            from = LocalDate.parse(form.getOrDefault("startDate", ""), DAY);
            to = LocalDate.parse(form.getOrDefault("endDate", ""), DAY);
        } catch (RuntimeException e) {
            throw new Refusal("502");
        }
        StringBuilder sb = new StringBuilder();
        for (Deal d : deals) {
            if (!t.number.equals(d.values.get("termNo")) || d.date.isBefore(from) || d.date.isAfter(to)) continue;
            if (sb.length() > 0) sb.append('\n');
            sb.append(d.values.get("transaction")).append('|').append(d.values.get("total")).append('|')
              .append(d.values.get("currency")).append('|').append(d.card.substring(d.card.length() - 4));
        }
        return sb.length() == 0 ? "0 deals" : sb.toString();
    }

    /** Card number and expiry from a track 2: [;]digits=YYMM[digits][?]; malformed -> 502. */
    private static Card track2(String track) throws Refusal {
        Matcher m = TRACK2.matcher(track.trim());
        if (!m.matches()) throw new Refusal("502");
        int month = Integer.parseInt(m.group(2).substring(2));
        if (month < 1 || month > 12) throw new Refusal("502");
        return new Card(m.group(1), YearMonth.of(2000 + Integer.parseInt(m.group(2).substring(0, 2)), month));
    }

    /** Luhn check digit (033), then expiry: valid through the end of its month (036). */
    private static Card checked(Card card) throws Refusal {
        int sum = 0;
        for (int i = 0; i < card.number.length(); i++) {
            int d = card.number.charAt(card.number.length() - 1 - i) - '0';
            if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        if (sum % 10 != 0) throw new Refusal("033");
        if (card.expiry.isBefore(YearMonth.now())) throw new Refusal("036");
        return card;
    }

    /** The company whose longest prefix starts the card number, or null. */
    private Company company(String number) {
        Company best = null;
        int bestLength = 0;
        for (Company c : companies.values())
            for (String p : c.prefixes)
                if (!p.isEmpty() && number.startsWith(p) && p.length() > bestLength) { best = c; bestLength = p.length(); }
        return best;
    }

    private static String pad(String s, int width) {
        return s.length() >= width ? s : "0".repeat(width - s.length()) + s;
    }

    private static StringBuilder fill(StringBuilder sb, int length) {
        while (sb.length() < length) sb.append('0');
        return sb;
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            form.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
