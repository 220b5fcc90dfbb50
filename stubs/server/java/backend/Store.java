/*
 * Keeps every user, token, order, picture, code, rate, notification, ledger entry, payment and
 * feedback in memory for one run, in maps and lists that the handlers change directly. Ids for
 * users, orders, pictures, notifications and payments come from counters that start at 1. The
 * public hooks each lock on BackendServer.class before touching that state. The shared
 * SimpleDateFormat WIRE is always used inside a lock on itself, because SimpleDateFormat is not
 * thread-safe. notify records a notification and pushes the same fields through PushService to
 * each device the user registered. Event codes and verification codes are drawn from SecureRandom,
 * and an event code is drawn again until no user already has it.
 */
package backend;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import push.PushService;

/**
 * Everything the backend replacement knows, in memory, for one run. Entity fields named like the
 * app's objects/*.java are the JSON keys; transient fields stay on the server.
 */
public class Store {
    /** Constants.FullDateTimeSendFormat of the app: the date format on the wire. */
    private static final SimpleDateFormat WIRE = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    private static final SecureRandom RANDOM = new SecureRandom();

    public static class User {
        long UserId;
        int UserType, ShipperType;
        String DisplayName, Name, Email, Phone, OnlineTime, OfflineTime, WorkingAddress, Description, ShortDesc,
                PictureUrl, Number, EventCode;
        boolean IsVerifiedEmail, IsVerifiedPhone, IsLinkedEmail, IsLinkedFacebook, IsInGroup;
        double Credit;
        transient String password, facebookToken, redeemedCode;
        transient long parentId;
        transient double lat, lng;
        transient String posTime;
        transient Set<Long> favorites = new LinkedHashSet<>();
        transient Set<String> devices = new LinkedHashSet<>(); // push registration ids
        transient List<Long> pictures = new ArrayList<>();
        transient List<JsonObject> hubs = new ArrayList<>();
        transient Map<Integer, String> epartners = new HashMap<>();
    }

    public static class Order {
        long OrderId, SellerId, ShipperId;
        int Status, CategoryId, FavoriteType, BrokenBy;
        String Title, Description, Category, FromAddress, FromAddDetail, ToAddress, ToAddDetail, ReceiverName,
                ReceiverPhone, Deadline, CreatedTime, AcceptedTime, BrokenTime, DeliverTime, CanceledReason,
                PictureUrl, VerifyImageUrl;
        double FromLat, FromLng, ToLat, ToLng;
        float Amount, DeliveryFee, BidPrice, Distance;
        boolean IsVerified, HasVerifyImage;
        transient long targetShipperId, verifyPictureId;
        transient Map<Long, Ask> asks = new LinkedHashMap<>();
        transient Set<Long> viewers = new HashSet<>(), hiddenBy = new HashSet<>(), raters = new HashSet<>();
        transient Forward child, taking;
    }

    static class Ask {
        float bid;
        String time;
    }

    /** An order handed on by a parent shipper: to an employee (child) or to a taking shipper via a hub. */
    static class Forward {
        long shipperId;
        float price;
        String hubAddress;
        double hubLat, hubLng;
    }

    static class Rate {
        long from, to, orderId;
        float rate;
        String feedback, time;
    }

    public static class Notification {
        int Id, MessageType;
        long OrderId;
        String CreatedDate, Message;
        transient long userId;
    }

    public static class CreditHistory {
        String Notes, ChangedTime;
        float OldCredit, NewCredit;
        int OrderId, ChangeType;
        long FromUserId, FromNewsId;
        transient long userId;
    }

    /** A bank top-up or a phone card waiting for the payment side; only confirmPayment credits it. */
    public static class Payment {
        String BankId, UserName, Url;
        float Amount;
        int TranNo;
        transient long userId;
        transient int provider;
        transient String cardNo, cardSerial;
        transient boolean done;
    }

    static class Picture {
        byte[] bytes;
        String name;
        long owner;

        String contentType() {
            if (bytes.length > 3 && (bytes[0] & 0xff) == 0xFF && (bytes[1] & 0xff) == 0xD8) return "image/jpeg";
            if (bytes.length > 3 && (bytes[0] & 0xff) == 0x89 && bytes[1] == 'P') return "image/png";
            if (bytes.length > 3 && bytes[0] == 'G' && bytes[1] == 'I') return "image/gif";
            return "application/octet-stream";
        }
    }

    static class Feedback {
        long userId, pictureId;
        String name, text, time;
    }

    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<String, Long> tokens = new HashMap<>();
    final Set<String> pendingFacebook = new HashSet<>();
    final Map<Long, Order> orders = new LinkedHashMap<>();
    final Map<Long, Picture> pictures = new HashMap<>();
    final Map<String, Long> qrCodes = new HashMap<>();
    final Map<String, String> codes = new HashMap<>();
    final List<Rate> rates = new ArrayList<>();
    final List<Notification> notifications = new ArrayList<>();
    final List<CreditHistory> ledger = new ArrayList<>();
    final List<Payment> payments = new ArrayList<>();
    final List<Feedback> feedbacks = new ArrayList<>();
    /** The newest app version code, sent to users as VersionCodeNo. */
    int versionCode = Accounts.VERSION_CODE;
    final List<String> cleartext = new ArrayList<>();
    private long nextUser = 1, nextOrder = 1, nextPicture = 1;
    private int nextNotification = 1, nextTranNo = 1;

    // ------------------------------------------------------------------ test-only hooks

    /** The last verification code made for a user (type 1 email, 2 phone): no mail or SMS leaves here. */
    public String lastCode(long userId, int type) {
        synchronized (BackendServer.class) {
            return codes.get(userId + ":" + type);
        }
    }

    /** The payment side reports the user's oldest pending top-up (bank or card) paid: adds credit xu. */
    public boolean confirmPayment(long userId, double credit) {
        synchronized (BackendServer.class) {
            for (Payment p : payments) {
                if (p.userId == userId && !p.done) {
                    p.done = true;
                    User u = users.get(userId);
                    addCredit(u, credit, p.cardNo != null ? "Nạp thẻ " + p.cardSerial : "Chuyển khoản #" + p.TranNo, 0,
                            p.cardNo != null ? 2 : 1, 0);
                    notify(userId, 0, "Bạn đã được cộng " + (long) credit + " xu", 10);
                    return true;
                }
            }
            return false;
        }
    }

    /** How many devices (push registration ids) the user's app registered with Account/RegisterDevice. */
    public int pushDevices(long userId) {
        synchronized (BackendServer.class) {
            User u = users.get(userId);
            return u == null ? 0 : u.devices.size();
        }
    }

    /** The operator approves a shipper's request to join the trusted shippers (type 3 -> 1, may take employees). */
    public boolean approveTrustShipper(long userId) {
        synchronized (BackendServer.class) {
            User u = users.get(userId);
            if (u == null || u.ShipperType != 3) return false;
            u.ShipperType = 1;
            notify(userId, 0, "Yêu cầu tham gia nhóm shipper tin cậy đã được duyệt", 2);
            return true;
        }
    }

    /** A newer app version is released (users learn it at their next sign-in). */
    public void releaseVersion(int code) {
        synchronized (BackendServer.class) {
            versionCode = code;
        }
    }

    /** The feedback a user sent, oldest first: "name: text", with " + picture" when one came along. */
    public List<String> feedbackOf(long userId) {
        synchronized (BackendServer.class) {
            List<String> out = new ArrayList<>();
            for (Feedback f : feedbacks) if (f.userId == userId) out.add(f.name + ": " + f.text + (f.pictureId != 0 ? " + picture" : ""));
            return out;
        }
    }

    /** The Controller/Action of every API call that came over plain http, oldest first. */
    public List<String> cleartext() {
        synchronized (BackendServer.class) {
            return new ArrayList<>(cleartext);
        }
    }

    /** Moves an order's times back by days, as if it had been made then (orders of earlier weeks). */
    public void backdate(long orderId, int days) {
        synchronized (BackendServer.class) {
            Order o = orders.get(orderId);
            o.CreatedTime = earlier(o.CreatedTime, days);
            o.AcceptedTime = earlier(o.AcceptedTime, days);
            o.DeliverTime = earlier(o.DeliverTime, days);
        }
    }

    private static String earlier(String wire, int days) {
        Date d = parse(wire);
        synchronized (WIRE) {
            return d == null ? wire : WIRE.format(new Date(d.getTime() - days * 86400000L));
        }
    }

    // ------------------------------------------------------------------ users and tokens

    User newUser(int userType) {
        User u = new User();
        u.UserId = nextUser++;
        u.UserType = userType;
        u.Number = String.format(Locale.US, "SS%05d", u.UserId);
        do {
            u.EventCode = randomCode(8, "ABCDEFGHJKLMNPQRSTUVWXYZ23456789");
        } while (userByEventCode(u.EventCode) != null);
        users.put(u.UserId, u);
        return u;
    }

    String issueToken(User u) {
        String t = UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, u.UserId);
        return t;
    }

    User userByToken(String token) {
        Long id = token == null ? null : tokens.get(token);
        return id == null ? null : users.get(id);
    }

    User userByEventCode(String code) {
        for (User u : users.values()) if (code.equalsIgnoreCase(u.EventCode)) return u;
        return null;
    }

    User userByEmail(String email) {
        for (User u : users.values()) if (u.Email != null && u.Email.equalsIgnoreCase(email)) return u;
        return null;
    }

    User userByVerifiedPhone(String phone) {
        for (User u : users.values()) if (u.IsVerifiedPhone && phone.equals(normPhone(u.Phone))) return u;
        return null;
    }

    User userByFacebook(String token) {
        for (User u : users.values()) if (token.equals(u.facebookToken)) return u;
        return null;
    }

    /** A user named by what people type to find them: number, phone or email. */
    User userBySearch(String text) {
        if (text == null || text.trim().isEmpty()) return null;
        String t = text.trim();
        for (User u : users.values()) {
            if (t.equalsIgnoreCase(u.Number) || t.equalsIgnoreCase(u.Email)
                    || (normPhone(t) != null && normPhone(t).equals(normPhone(u.Phone)))) return u;
        }
        return null;
    }

    String newCode(long userId, int type) {
        String code = randomCode(6, "0123456789");
        codes.put(userId + ":" + type, code);
        return code;
    }

    // ------------------------------------------------------------------ pictures, notifications, credit

    long addPicture(long owner, Multipart.Part part) {
        Picture p = new Picture();
        p.bytes = part.data;
        p.name = part.fileName;
        p.owner = owner;
        long id = nextPicture++;
        pictures.put(id, p);
        return id;
    }

    static String pictureUrl(long id) {
        return BackendServer.BASE + "Account/Picture/" + id;
    }

    void notify(long userId, long orderId, String message, int type) {
        Notification n = new Notification();
        n.Id = nextNotification++;
        n.userId = userId;
        n.OrderId = orderId;
        n.Message = message;
        n.MessageType = type;
        n.CreatedDate = now();
        notifications.add(n);
        Map<String, String> push = new HashMap<>();
        push.put("Id", String.valueOf(n.Id));
        push.put("Message", message);
        push.put("OrderId", String.valueOf(orderId));
        push.put("Type", String.valueOf(type));
        push.put("CreatedDate", n.CreatedDate);
        User u = users.get(userId);
        if (u != null) for (String device : u.devices) PushService.send(device, push);
    }

    List<Notification> notificationsOf(long userId) {
        List<Notification> out = new ArrayList<>();
        for (int i = notifications.size() - 1; i >= 0; i--) if (notifications.get(i).userId == userId) out.add(notifications.get(i));
        return out;
    }

    void addCredit(User u, double delta, String notes, long orderId, int changeType, long fromUserId) {
        CreditHistory h = new CreditHistory();
        h.userId = u.UserId;
        h.OldCredit = (float) u.Credit;
        u.Credit += delta;
        h.NewCredit = (float) u.Credit;
        h.Notes = notes;
        h.OrderId = (int) orderId;
        h.ChangeType = changeType;
        h.FromUserId = fromUserId;
        h.ChangedTime = now();
        ledger.add(h);
    }

    Payment newPayment(long userId) {
        Payment p = new Payment();
        p.userId = userId;
        p.TranNo = nextTranNo++;
        payments.add(p);
        return p;
    }

    long nextOrderId() {
        return nextOrder++;
    }

    // ------------------------------------------------------------------ helpers

    static String now() {
        synchronized (WIRE) {
            return WIRE.format(new Date());
        }
    }

    static Date parse(String wire) {
        if (wire == null) return null;
        synchronized (WIRE) {
            try {
                return WIRE.parse(wire);
            } catch (ParseException e) {
                return null;
            }
        }
    }

    /** Digits only, +84/84 written as the national 0 ("+84 912 345 678" -> "0912345678"); null if too short. */
    static String normPhone(String phone) {
        if (phone == null) return null;
        String d = phone.replaceAll("[^0-9]", "");
        if (d.startsWith("84") && d.length() >= 11) d = "0" + d.substring(2);
        else if (!d.startsWith("0") && d.length() == 9) d = "0" + d;
        return d.length() >= 10 && d.length() <= 11 ? d : null;
    }

    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371.0, dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** Page pageIndex (1-based; 0 counts as 1) of size items. */
    static <T> List<T> page(List<T> all, int pageIndex, int size) {
        int from = (Math.max(1, pageIndex) - 1) * size;
        return from >= all.size() ? new ArrayList<T>() : new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }

    private static String randomCode(int n, String alphabet) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        return sb.toString();
    }
}
