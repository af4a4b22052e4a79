// Stand-in for the app's backend (which can't be had here): the in-memory data records
// (stores, coupons, customers, sessions, collected coupons, credit entries) and the seed loader.
package backend;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class Model {
    private Model() {
    }

    /** A shop; qrCode is the code printed on the shop's QR poster. */
    static final class Store {
        int id;
        String name;
        String city;
        double latitude;
        double longitude;
        String qrCode;
    }

    /** A coupon offered by a store (dates are "yyyy-MM-dd" in the seed). */
    static final class Coupon {
        int id;
        int storeId;
        String name;
        String title;
        String subTitle;
        String offer;
        String color;
        String endDate;
        String expiryDate;
        int credits;
        transient LocalDate end;
        transient LocalDate expiry;
    }

    /** A parent (customerId == parentId) or a linked child account. */
    static final class Customer {
        String customerId;
        String parentId;
        String firstName;
        String lastName;
        String mobile;
        String profilePicUrl = "";
    }

    static final class Session {
        String token;
        String parentId;
        long createdMillis;
    }

    /** A coupon collected by a parent. */
    static final class Collection {
        int id;
        String parentId;
        int couponId;
        String code;
        boolean redeemed;
        LocalDateTime updatedAt;
    }

    /** One line of the credit history: sign-up credits or a coupon purchase. */
    static final class CreditEntry {
        int id;
        String parentId;
        String type;
        int credits;
        LocalDate expiryDate;
        int redeemed;
        LocalDateTime redeemTime;
        LocalDateTime updatedAt;
        int couponId;
        String couponName;
    }

    static final class Seed {
        List<Store> stores = new ArrayList<>();
        List<Coupon> coupons = new ArrayList<>();

        static Seed load(Path file) throws IOException {
            if (file != null && Files.isRegularFile(file)) {
                try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    return parse(r, file.toString());
                }
            }
            InputStream in = BackendServer.class.getResourceAsStream("seed.json");
            if (in == null) {
                throw new IOException("Seed file not found: " + (file == null ? "(none)" : file.toAbsolutePath())
                        + " (and no backend/seed.json on the classpath)");
            }
            try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return parse(r, "classpath:backend/seed.json");
            }
        }

        private static Seed parse(Reader r, String source) {
            Gson gson = new GsonBuilder()
                    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
            Seed seed = gson.fromJson(r, Seed.class);
            if (seed == null || seed.stores == null || seed.coupons == null) {
                throw new IllegalStateException("Seed " + source + " needs \"stores\" and \"coupons\"");
            }
            Set<Integer> storeIds = new HashSet<>();
            for (Store s : seed.stores) {
                storeIds.add(s.id);
            }
            for (Coupon c : seed.coupons) {
                if (!storeIds.contains(c.storeId)) {
                    throw new IllegalStateException("Seed " + source + ": coupon " + c.id
                            + " names unknown store " + c.storeId);
                }
                c.end = LocalDate.parse(c.endDate);
                c.expiry = LocalDate.parse(c.expiryDate);
            }
            return seed;
        }
    }
}
