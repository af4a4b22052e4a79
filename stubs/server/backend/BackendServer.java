// Stand-in for the app's backend (which can't be had here): a small in-memory HTTP server speaking the
// app's protocol (form-encoded POSTs, "token" header, JSON envelopes) for sign-in by OTP, linked accounts,
// coupons near a point, collecting/redeeming coupons and credit history. Stores and coupons come from seed.json.
package backend;

import backend.Model.Collection;
import backend.Model.Coupon;
import backend.Model.CreditEntry;
import backend.Model.Customer;
import backend.Model.Seed;
import backend.Model.Session;
import backend.Model.Store;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public class BackendServer {
    /** Where the seed is looked for, relative to the working directory (Maven runs from the repo root). */
    public static final String DEFAULT_SEED = "stubs/server/backend/seed.json";

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Pattern MOBILE = Pattern.compile("[6-9][0-9]{9}");
    private static final int SIGN_UP_CREDITS = 100;
    private static final double DEFAULT_DISTANCE_KM = 50;
    private static final String INVALID_TOKEN = "Invalid token, please sign in again";
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    /** A refused request: becomes a "failure" envelope with this errCode. */
    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final String code;

        Fail(String code, String description) {
            super(description);
            this.code = code;
        }
    }

    private final int requestedPort;
    private final long tokenLifetimeMillis;
    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, Store> stores = new LinkedHashMap<>();
    private final Map<Integer, Coupon> coupons = new TreeMap<>();
    private final Map<String, Customer> customers = new LinkedHashMap<>(); // by customer_id
    private final Map<String, String> parentByMobile = new HashMap<>();     // sign-in mobile -> parent_id
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, String> pendingOtps = new HashMap<>();        // purpose key -> OTP
    private final Map<String, String> lastOtps = new ConcurrentHashMap<>(); // mobile -> last OTP
    private final List<Collection> collections = new ArrayList<>();
    private final List<CreditEntry> creditEntries = new ArrayList<>();
    private int nextCustomerId = 101;
    private int nextCollectionId = 1;
    private int nextCreditId = 1;
    private volatile LocalDate todayOverride;
    private HttpServer http;
    private ExecutorService executor;

    public BackendServer(int port, long tokenLifetimeMillis) {
        this(port, tokenLifetimeMillis, Paths.get(DEFAULT_SEED));
    }

    public BackendServer(int port, long tokenLifetimeMillis, Path seedFile) {
        this.requestedPort = port;
        this.tokenLifetimeMillis = tokenLifetimeMillis;
        Seed seed;
        try {
            seed = Seed.load(seedFile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (Store s : seed.stores) {
            stores.put(s.id, s);
        }
        for (Coupon c : seed.coupons) {
            coupons.put(c.id, c);
        }
    }

    // ---------------------------------------------------------------- lifecycle and test hooks

    public synchronized void start() {
        if (http != null) {
            return;
        }
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
            http = null;
        }
    }

    public synchronized int getPort() {
        if (http == null) {
            throw new IllegalStateException("server not started");
        }
        return http.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** The last OTP issued for this number (what the SMS would have said), or null. */
    public String otpFor(String mobile) {
        return lastOtps.get(mobile);
    }

    /** The server's "today"; null goes back to the real date. "Now" is today plus the real time of day. */
    public void setToday(LocalDate today) {
        this.todayOverride = today;
    }

    private LocalDate today() {
        LocalDate t = todayOverride;
        return t != null ? t : LocalDate.now();
    }

    private LocalDateTime now() {
        return LocalDateTime.of(today(), LocalTime.now().withNano(0));
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        JsonObject reply;
        try {
            Map<String, String> f = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), f);
            try (InputStream in = ex.getRequestBody()) {
                parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8), f);
            }
            if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
                throw new Fail("1000", "Only POST is supported");
            }
            String token = ex.getRequestHeaders().getFirst("token");
            synchronized (this) {
                reply = route(ex.getRequestURI().getPath(), f, token);
            }
        } catch (Fail e) {
            reply = failure(e.code, e.getMessage());
        } catch (RuntimeException e) {
            reply = failure("1999", "Server error: " + e);
        }
        byte[] body = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static JsonObject success(String description) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "success");
        o.addProperty("description", description);
        o.addProperty("errCode", "0");
        return o;
    }

    private static JsonObject failure(String code, String description) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "failure");
        o.addProperty("description", description);
        o.addProperty("errCode", code);
        return o;
    }

    private JsonObject route(String path, Map<String, String> f, String token) {
        switch (path) {
            case "/api/request-login":
                return requestLogin(f);
            case "/api/verify-otp":
                return verifyOtp(f);
            case "/api/create-token":
                return createToken(f, token);
            default:
                break;
        }
        Customer parent = authenticate(token, f);
        switch (path) {
            case "/api/customer-details":
                return withData(success("Customer details"), customerJson(parent, false));
            case "/api/child-accounts":
                return childAccounts(parent);
            case "/api/otp-to-new-mobile":
                return otpToNewMobile(parent, f);
            case "/api/verify-new-mobile":
                return verifyNewMobile(parent, f);
            case "/api/unlink-account":
                return unlinkAccount(parent, f);
            case "/api/list-coupons":
                return listCoupons(parent, f);
            case "/api/collected-coupons":
                return collectedCoupons(parent, f, Comparator.comparingInt((Collection c) -> c.id).reversed());
            case "/api/coupon-details":
                return couponDetails(parent, f);
            case "/api/collect-coupon":
                return collectCoupon(parent, f);
            case "/api/redeem-coupon":
                return redeemCoupon(parent, f);
            case "/api/coupon-history":
                return collectedCoupons(parent, f, Comparator.comparing((Collection c) -> c.updatedAt)
                        .thenComparingInt(c -> c.id).reversed());
            case "/api/credit-history":
                return creditHistory(parent, f);
            default:
                throw new Fail("1000", "Unknown API: " + path);
        }
    }

    private static JsonObject withData(JsonObject o, JsonElement data) {
        o.add("data", data);
        return o;
    }

    // ---------------------------------------------------------------- field helpers

    private static String field(Map<String, String> f, String name) {
        String v = f.get(name);
        return v == null || v.trim().isEmpty() ? null : v.trim();
    }

    private static int intField(Map<String, String> f, String name, int dflt) {
        String v = field(f, name);
        try {
            return v == null ? dflt : Integer.parseInt(v);
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static Double doubleField(Map<String, String> f, String name) {
        String v = field(f, name);
        try {
            return v == null ? null : Double.valueOf(v);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static <T> List<T> page(List<T> all, Map<String, String> f) {
        int offset = Math.max(0, intField(f, "offset", 0));
        int limit = intField(f, "limit", 10);
        if (limit <= 0) {
            limit = 10;
        }
        if (offset >= all.size()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(all.subList(offset, Math.min(all.size(), offset + limit)));
    }

    private String newOtp(String key, String mobile) {
        String otp = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
        pendingOtps.put(key, otp);
        lastOtps.put(mobile, otp);
        System.out.println("SMS to " + mobile + ": your OTP is " + otp);
        System.out.flush();
        return otp;
    }

    private boolean takeOtp(String key, String otp) {
        String expected = pendingOtps.get(key);
        if (expected == null || otp == null || !expected.equals(otp)) {
            return false;
        }
        pendingOtps.remove(key);
        return true;
    }

    private String newToken(String parentId) {
        Session s = new Session();
        s.token = UUID.randomUUID().toString();
        s.parentId = parentId;
        s.createdMillis = System.currentTimeMillis();
        sessions.put(s.token, s);
        return s.token;
    }

    private Customer authenticate(String token, Map<String, String> f) {
        Session s = token == null ? null : sessions.get(token.trim());
        if (s == null) {
            throw new Fail("1014", INVALID_TOKEN);
        }
        if (System.currentTimeMillis() - s.createdMillis > tokenLifetimeMillis) {
            throw new Fail("1015", "Your session has expired");
        }
        String parentId = field(f, "parent_id");
        if (parentId != null && !parentId.equals(s.parentId)) {
            throw new Fail("1014", INVALID_TOKEN);
        }
        return customers.get(s.parentId);
    }

    // ---------------------------------------------------------------- credits and JSON shapes

    private int spent(String parentId) {
        int sum = 0;
        for (CreditEntry e : creditEntries) {
            if (e.parentId.equals(parentId) && "debit".equals(e.type)) {
                sum += e.credits;
            }
        }
        return sum;
    }

    private int available(String parentId) {
        int sum = 0;
        for (CreditEntry e : creditEntries) {
            if (e.parentId.equals(parentId)) {
                sum += "credit".equals(e.type) ? e.credits : -e.credits;
            }
        }
        return sum;
    }

    private List<Customer> children(String parentId) {
        List<Customer> out = new ArrayList<>();
        for (Customer c : customers.values()) {
            if (c.parentId.equals(parentId) && !c.customerId.equals(parentId)) {
                out.add(c);
            }
        }
        return out;
    }

    private JsonObject customerJson(Customer c, boolean newParent) {
        JsonObject o = new JsonObject();
        o.addProperty("parent_id", c.parentId);
        o.addProperty("customer_id", c.customerId);
        o.addProperty("first_name", c.firstName);
        o.addProperty("last_name", c.lastName);
        o.addProperty("mobile", c.mobile);
        o.addProperty("profile_pic_url", c.profilePicUrl);
        o.addProperty("newParent", newParent);
        o.addProperty("available_credits", String.valueOf(available(c.parentId)));
        o.addProperty("credit_spent", String.valueOf(spent(c.parentId)));
        o.addProperty("child_count", children(c.parentId).size());
        return o;
    }

    private static JsonObject childJson(Customer c) {
        JsonObject o = new JsonObject();
        o.addProperty("customer_id", c.customerId);
        o.addProperty("first_name", c.firstName);
        o.addProperty("last_name", c.lastName);
        o.addProperty("parent_id", c.parentId);
        o.addProperty("mobile", c.mobile);
        return o;
    }

    private String status(Collection col) {
        if (col.redeemed) {
            return "2";
        }
        return coupons.get(col.couponId).expiry.isBefore(today()) ? "3" : "1";
    }

    private JsonObject couponJson(Coupon c, Collection col, Double distanceKm) {
        Store s = stores.get(c.storeId);
        JsonObject o = new JsonObject();
        o.addProperty("coupon_id", String.valueOf(c.id));
        o.addProperty("customer_coupon_id", col == null ? null : String.valueOf(col.id));
        o.addProperty("coupon_code", col == null ? null : col.code);
        o.addProperty("store_id", String.valueOf(s.id));
        o.addProperty("store_name", s.name);
        o.addProperty("store_latitude", String.valueOf(s.latitude));
        o.addProperty("store_longitude", String.valueOf(s.longitude));
        o.addProperty("name", c.name);
        o.addProperty("title", c.title);
        o.addProperty("sub_title", c.subTitle);
        o.addProperty("offer", c.offer);
        o.addProperty("color", c.color);
        o.addProperty("coupon_pic_url", "");
        o.addProperty("end_date", c.end.format(DATE));
        o.addProperty("expiry_date", c.expiry.format(DATE));
        o.addProperty("distance", distanceKm == null ? null : String.format(Locale.ROOT, "%.2f", distanceKm));
        o.addProperty("credits", String.valueOf(c.credits));
        o.addProperty("status", col != null ? status(col) : c.end.isBefore(today()) ? "3" : "1");
        o.addProperty("updated_at", col != null ? col.updatedAt.format(TIME) : today().format(DATE) + " 00:00:00");
        return o;
    }

    private static double haversineKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private Coupon couponOf(Map<String, String> f) {
        Coupon c = coupons.get(intField(f, "coupon_id", -1));
        if (c == null) {
            throw new Fail("1040", "No such coupon");
        }
        return c;
    }

    private Collection collectionOf(String parentId, int couponId) {
        for (Collection col : collections) {
            if (col.parentId.equals(parentId) && col.couponId == couponId) {
                return col;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- sign-in

    private JsonObject requestLogin(Map<String, String> f) {
        String mobile = field(f, "mobile");
        if (mobile == null || !MOBILE.matcher(mobile).matches()) {
            throw new Fail("1001", "Please enter a valid 10-digit mobile number");
        }
        newOtp("login:" + mobile, mobile);
        return success("OTP sent to " + mobile);
    }

    private JsonObject verifyOtp(Map<String, String> f) {
        String mobile = field(f, "mobile");
        if (mobile == null || !takeOtp("login:" + mobile, field(f, "otp"))) {
            throw new Fail("1002", "Invalid OTP");
        }
        boolean isNew = !parentByMobile.containsKey(mobile);
        if (isNew) {
            Customer c = new Customer();
            c.customerId = String.valueOf(nextCustomerId++);
            c.parentId = c.customerId;
            c.firstName = "Grahak";
            c.lastName = mobile.substring(mobile.length() - 4);
            c.mobile = mobile;
            customers.put(c.customerId, c);
            parentByMobile.put(mobile, c.customerId);
            CreditEntry e = new CreditEntry();
            e.id = nextCreditId++;
            e.parentId = c.customerId;
            e.type = "credit";
            e.credits = SIGN_UP_CREDITS;
            e.updatedAt = now();
            e.redeemTime = e.updatedAt;
            e.expiryDate = e.updatedAt.toLocalDate().plusYears(1);
            e.couponName = "Sign-up credits";
            creditEntries.add(e);
        }
        Customer parent = customers.get(parentByMobile.get(mobile));
        JsonObject o = success(isNew ? "Welcome! Your account has been created" : "Signed in successfully");
        o.addProperty("token", newToken(parent.parentId));
        o.add("data", customerJson(parent, isNew));
        return o;
    }

    private JsonObject createToken(Map<String, String> f, String token) {
        Session s = token == null ? null : sessions.get(token.trim());
        String parentId = field(f, "parent_id");
        if (s == null || !s.parentId.equals(parentId)) {
            throw new Fail("1014", INVALID_TOKEN);
        }
        JsonObject o = success("Token refreshed");
        o.addProperty("token", newToken(s.parentId));
        return o;
    }

    // ---------------------------------------------------------------- linked (child) accounts

    private JsonObject childAccounts(Customer parent) {
        JsonArray arr = new JsonArray();
        for (Customer c : children(parent.parentId)) {
            arr.add(childJson(c));
        }
        return withData(success("Child accounts"), arr);
    }

    private void checkLinkable(Customer parent, String mobile) {
        if (mobile == null || !MOBILE.matcher(mobile).matches()) {
            throw new Fail("1020", "Please enter a valid 10-digit mobile number");
        }
        if (mobile.equals(parent.mobile)) {
            throw new Fail("1021", "This is your own mobile number");
        }
        for (Customer c : customers.values()) {
            if (!c.customerId.equals(c.parentId) && mobile.equals(c.mobile)) {
                throw new Fail("1022", "This mobile number is already linked to an account");
            }
        }
    }

    private JsonObject otpToNewMobile(Customer parent, Map<String, String> f) {
        String mobile = field(f, "mobile");
        checkLinkable(parent, mobile);
        newOtp("link:" + parent.parentId + ":" + mobile, mobile);
        return success("OTP sent to " + mobile);
    }

    private JsonObject verifyNewMobile(Customer parent, Map<String, String> f) {
        String mobile = field(f, "mobile");
        if (mobile == null || !takeOtp("link:" + parent.parentId + ":" + mobile, field(f, "otp"))) {
            throw new Fail("1002", "Invalid OTP");
        }
        checkLinkable(parent, mobile);
        Customer c = new Customer();
        c.customerId = String.valueOf(nextCustomerId++);
        c.parentId = parent.parentId;
        c.firstName = f.getOrDefault("first_name", "").trim();
        c.lastName = f.getOrDefault("last_name", "").trim();
        c.mobile = mobile;
        customers.put(c.customerId, c);
        return withData(success("Account linked successfully"), customerJson(c, false));
    }

    private JsonObject unlinkAccount(Customer parent, Map<String, String> f) {
        String customerId = field(f, "customer_id");
        String mobile = field(f, "mobile");
        for (Customer c : children(parent.parentId)) {
            if (customerId != null ? c.customerId.equals(customerId) : c.mobile.equals(mobile)) {
                customers.remove(c.customerId);
                return success("Account removed successfully");
            }
        }
        throw new Fail("1030", "No such linked account");
    }

    // ---------------------------------------------------------------- coupons

    private JsonObject listCoupons(Customer parent, Map<String, String> f) {
        Double lat = doubleField(f, "latitude");
        Double lon = doubleField(f, "longitude");
        boolean point = lat != null && lon != null;
        String city = field(f, "city");
        Double maxKm = doubleField(f, "distance");
        double limitKm = maxKm == null ? DEFAULT_DISTANCE_KM : maxKm;
        LocalDate today = today();
        List<Coupon> hits = new ArrayList<>();
        Map<Integer, Double> distance = new HashMap<>();
        for (Coupon c : coupons.values()) {
            Store s = stores.get(c.storeId);
            if (c.end.isBefore(today) || collectionOf(parent.parentId, c.id) != null) {
                continue;
            }
            if (city != null && !city.equalsIgnoreCase(s.city)) {
                continue;
            }
            if (point) {
                double d = haversineKm(lat, lon, s.latitude, s.longitude);
                if (d > limitKm) {
                    continue;
                }
                distance.put(c.id, d);
            }
            hits.add(c);
        }
        if (point) {
            hits.sort(Comparator.comparingDouble((Coupon c) -> distance.get(c.id)).thenComparingInt(c -> c.id));
        }
        JsonArray arr = new JsonArray();
        for (Coupon c : page(hits, f)) {
            arr.add(couponJson(c, null, distance.get(c.id)));
        }
        return withData(success(hits.isEmpty() ? "No coupons found" : "Coupons"), arr);
    }

    private JsonObject collectedCoupons(Customer parent, Map<String, String> f, Comparator<Collection> order) {
        List<Collection> mine = new ArrayList<>();
        for (Collection col : collections) {
            if (col.parentId.equals(parent.parentId)) {
                mine.add(col);
            }
        }
        mine.sort(order);
        JsonArray arr = new JsonArray();
        for (Collection col : page(mine, f)) {
            arr.add(couponJson(coupons.get(col.couponId), col, null));
        }
        return withData(success(mine.isEmpty() ? "No coupons collected yet" : "Collected coupons"), arr);
    }

    private JsonObject couponDetails(Customer parent, Map<String, String> f) {
        Coupon c = couponOf(f);
        return withData(success("Coupon details"), couponJson(c, collectionOf(parent.parentId, c.id), null));
    }

    private JsonObject collectCoupon(Customer parent, Map<String, String> f) {
        Coupon c = couponOf(f);
        if (c.end.isBefore(today())) {
            throw new Fail("1041", "This coupon has expired");
        }
        if (collectionOf(parent.parentId, c.id) != null) {
            throw new Fail("1042", "You have already collected this coupon");
        }
        int have = available(parent.parentId);
        if (have < c.credits) {
            throw new Fail("1043", "Not enough credits: this coupon needs " + c.credits
                    + " credits and you have " + have);
        }
        LocalDateTime now = now();
        CreditEntry e = new CreditEntry();
        e.id = nextCreditId++;
        e.parentId = parent.parentId;
        e.type = "debit";
        e.credits = c.credits;
        e.expiryDate = c.expiry;
        e.redeemed = 1;
        e.redeemTime = now;
        e.updatedAt = now;
        e.couponId = c.id;
        e.couponName = c.name;
        creditEntries.add(e);
        Collection col = new Collection();
        col.id = nextCollectionId++;
        col.parentId = parent.parentId;
        col.couponId = c.id;
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            code.append((char) ('A' + random.nextInt(26)));
        }
        col.code = code.append(c.id).toString();
        col.updatedAt = now;
        collections.add(col);
        return withData(success("Coupon collected"), couponJson(c, col, null));
    }

    private JsonObject redeemCoupon(Customer parent, Map<String, String> f) {
        Collection col = collectionOf(parent.parentId, intField(f, "coupon_id", -1));
        if (col == null) {
            throw new Fail("1050", "You have not collected this coupon");
        }
        if (col.redeemed) {
            throw new Fail("1051", "This coupon has already been redeemed");
        }
        Coupon c = coupons.get(col.couponId);
        if (c.expiry.isBefore(today())) {
            throw new Fail("1041", "This coupon has expired");
        }
        String qr = field(f, "qr_code");
        if (qr == null || !qr.equals(stores.get(c.storeId).qrCode)) {
            throw new Fail("1052", "This QR code does not belong to this store");
        }
        col.redeemed = true;
        col.updatedAt = now();
        return withData(success("Coupon redeemed successfully"), couponJson(c, col, null));
    }

    private JsonObject creditHistory(Customer parent, Map<String, String> f) {
        List<CreditEntry> mine = new ArrayList<>();
        for (CreditEntry e : creditEntries) {
            if (e.parentId.equals(parent.parentId)) {
                mine.add(e);
            }
        }
        mine.sort(Comparator.comparingInt((CreditEntry e) -> e.id).reversed());
        JsonArray arr = new JsonArray();
        for (CreditEntry e : page(mine, f)) {
            JsonObject o = new JsonObject();
            o.addProperty("cch_id", e.id);
            o.addProperty("type", e.type);
            o.add("data", JsonNull.INSTANCE);
            o.addProperty("mobile", Long.parseLong(parent.mobile));
            o.addProperty("credits", e.credits);
            o.addProperty("expiry_date", e.expiryDate.format(DATE));
            o.addProperty("redeemed", e.redeemed);
            o.addProperty("redeem_time", e.redeemTime.format(TIME));
            o.addProperty("updated_at", e.updatedAt.format(TIME));
            o.addProperty("coupon_id", e.couponId);
            o.addProperty("coupon_name", e.couponName);
            arr.add(o);
        }
        return withData(success("Credit history"), arr);
    }

    // ---------------------------------------------------------------- command line

    public static void main(String[] args) throws InterruptedException {
        int port = 8080;
        long lifetimeSeconds = 3600;
        Path seed = Paths.get(DEFAULT_SEED);
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (i + 1 >= args.length) {
                throw new IllegalArgumentException("Missing value after " + a);
            }
            if ("--port".equals(a)) {
                port = Integer.parseInt(args[++i]);
            } else if ("--token-lifetime".equals(a)) {
                lifetimeSeconds = Long.parseLong(args[++i]);
            } else if ("--seed".equals(a)) {
                seed = Paths.get(args[++i]);
            } else {
                throw new IllegalArgumentException("Unknown option " + a
                        + " (use --port N, --token-lifetime SECONDS, --seed PATH)");
            }
        }
        BackendServer server = new BackendServer(port, lifetimeSeconds * 1000L, seed);
        server.start();
        System.out.println("Backend stand-in listening on " + server.getBaseUrl());
        System.out.flush();
        new CountDownLatch(1).await();
    }
}
