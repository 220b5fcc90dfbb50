package backend;

import static backend.BackendServer.GSON;
import static backend.BackendServer.data;

import backend.BackendServer.Action;
import backend.BackendServer.Fail;
import backend.BackendServer.P;
import backend.BackendServer.Req;
import backend.Store.User;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/** Account/*: sign-up and sign-in, profiles and pictures, verification, credit, notifications, feedback, nearby users. */
final class Accounts {
    // Configuration the User reply carries.
    static final String[][] BANKS = {{"99001", "Agribank"}, {"99008", "VietinBank"}, {"99009", "Techcombank"},
            {"99015", "BIDV"}, {"99021", "Vietcombank"}, {"99023", "ACB"}, {"99031", "Visa / Master"}};
    /** Key = xu bought, Value = price in VND. */
    static final String[][] BUDGETS = {{"50", "50000"}, {"100", "100000"}, {"200", "200000"}, {"500", "500000"}};
    static final String[] CANCEL_REASONS = {"Người nhận hủy đơn", "Không liên lạc được", "Hàng chưa sẵn sàng", "Sai địa chỉ"};
    static final String[][] FB_GROUPS = {{"100000000000001", "Ship hàng Hà Nội"}, {"100000000000002", "Ship hàng Sài Gòn"}};
    static final String[] EPARTNERS = {"", "kno", "crm"};
    static final int VERSION_CODE = 1;
    static final String HOTLINE = "0900000000", SUPPORT_ID = "000000000000000";
    static final double EVENT_CODE_BONUS = 20;
    static final double NEARBY_KM = 10;

    private Accounts() {
    }

    static void register(Map<String, Action> m) {
        m.put("Account/Register", Accounts::register);
        m.put("Account/Login", Accounts::login);
        m.put("Account/FacebookLogin", Accounts::facebookLogin);
        m.put("Account/PhoneSignIn", Accounts::phoneSignIn);
        m.put("Account/DeactivateDevice", r -> {
            r.user().devices.remove(r.p.str("DeviceId"));
            r.s.tokens.remove(r.token);
            return null;
        });
        m.put("Account/RegisterDevice", r -> { // the device's push registration id now reaches this user only
            User me = r.user();
            String id = r.p.str("DeviceId");
            if (empty(id)) throw new Fail("Thiếu mã thiết bị");
            for (User u : r.s.users.values()) u.devices.remove(id);
            me.devices.add(id);
            return null;
        });
        m.put("Account/GetUserInfo", Accounts::userInfo);
        m.put("Account/GetUserPicture", Accounts::userPictures);
        m.put("Account/UploadPicture", Accounts::uploadPicture);
        m.put("Account/ChangeProfileWithAvatar", Accounts::changeProfile);
        m.put("Account/RequestVerificationCode", Accounts::requestCode);
        m.put("Account/Verify", Accounts::verify);
        m.put("Account/LinkToEmail", Accounts::linkToEmail);
        m.put("Account/LinkToFacebook", Accounts::linkToFacebook);
        m.put("Account/ChangePassword", Accounts::changePassword);
        m.put("Account/GetCredit", r -> data("Credit", r.user().Credit));
        m.put("Account/ChargingEventCode", Accounts::eventCode);
        m.put("Account/Charging", Accounts::charging);
        m.put("Account/CreatePayment", Accounts::createPayment);
        m.put("Account/PendingPayment", r -> data("Payment", pending(r.s, r.user().UserId)));
        m.put("Account/Checkout", Accounts::checkout);
        m.put("Account/GetHistoryNotification", r -> data("Notifications", r.s.notificationsOf(r.user().UserId)));
        m.put("Account/SendFeedback", Accounts::feedback);
        m.put("Account/SendFeedbackImage", Accounts::feedback);
        m.put("Account/RegisterEpartnerAccount", Accounts::registerEpartner);
        m.put("Account/GetShippersNearBy", r -> data("Shippers", nearby(r, 2)));
        // GetShopNearBy answers both callers: shops near Lat/Lng (UserNearbyActivity) and the credit ledger (HistoryFragment).
        m.put("Account/GetShopNearBy", r -> {
            JsonArray shops = nearby(r, 1);
            List<Store.CreditHistory> mine = new ArrayList<>();
            for (Store.CreditHistory h : r.s.ledger) if (h.userId == r.user().UserId) mine.add(0, h);
            JsonObject d = data("CreditHistory", Store.page(mine, r.p.integer("PageIndex", 1), 10));
            d.add("Shops", shops);
            return d;
        });
    }

    // ------------------------------------------------------------------ sign-up and sign-in

    private static JsonObject register(Req r) throws Fail {
        String email = r.p.str("Username"), pass = r.p.raw("Password");
        int type = r.p.integer("UserType", 0);
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail("Email không hợp lệ");
        if (pass.isEmpty()) throw new Fail("Vui lòng nhập mật khẩu");
        checkType(type);
        if (r.s.userByEmail(email) != null) throw new Fail("Email " + email + " đã được sử dụng");
        User u = r.s.newUser(type);
        u.Email = email;
        u.password = pass;
        u.IsLinkedEmail = true;
        return loginReply(r.s, u, r.s.issueToken(u));
    }

    /** An email account's sign-in with the password it registered or last changed. */
    private static JsonObject login(Req r) throws Fail {
        User u = r.s.userByEmail(r.p.str("Username"));
        if (u == null || u.password == null) throw new Fail("Email chưa được đăng ký");
        if (!u.password.equals(r.p.raw("Password"))) throw new Fail("Mật khẩu không đúng");
        return loginReply(r.s, u, r.s.issueToken(u));
    }

    /**
     * Three forms: a Facebook access token (a first login for a new Facebook identity answers
     * IsFirstLogin and the next one, with the chosen UserType, creates the user), or no access token
     * and the stored AuthToken (silent re-login).
     */
    private static JsonObject facebookLogin(Req r) throws Fail {
        String access = r.p.str("AccessToken");
        if (access == null || access.isEmpty()) return loginReply(r.s, r.user(), r.token);
        User u = r.s.userByFacebook(access);
        if (u == null) {
            if (!r.s.pendingFacebook.contains(access)) {
                r.s.pendingFacebook.add(access);
                return data("IsFirstLogin", true);
            }
            int type = r.p.integer("UserType", 0);
            checkType(type);
            r.s.pendingFacebook.remove(access);
            u = r.s.newUser(type);
            u.facebookToken = access;
            u.IsLinkedFacebook = true;
        }
        return loginReply(r.s, u, r.s.issueToken(u));
    }

    private static JsonObject phoneSignIn(Req r) throws Fail {
        String phone = accountKitPhone(r.p.str("AccessToken"));
        User u = r.s.userByVerifiedPhone(phone);
        if (u == null) {
            int type = r.p.integer("UserType", 0);
            checkType(type);
            u = r.s.newUser(type);
            u.Phone = phone;
            u.IsVerifiedPhone = true;
        }
        return loginReply(r.s, u, r.s.issueToken(u));
    }

    /**
     * Stands in for Account Kit's look-up of a phone login token: the token carries the verified
     * phone number ("+84912345678" or "0912345678").
     */
    static String accountKitPhone(String token) throws Fail {
        String phone = Store.normPhone(token);
        if (phone == null) throw new Fail("Mã xác thực số điện thoại không hợp lệ");
        return phone;
    }

    private static void checkType(int type) throws Fail {
        if (type != 1 && type != 2) throw new Fail("Vui lòng chọn loại tài khoản: người bán hoặc shipper");
    }

    private static JsonObject loginReply(Store s, User u, String token) {
        JsonObject d = new JsonObject();
        d.add("User", userJson(s, u, token));
        d.add("Notifications", GSON.toJsonTree(Store.page(s.notificationsOf(u.UserId), 1, 20)));
        d.addProperty("IsMissingUserInfo", empty(u.DisplayName));
        d.addProperty("IsFirstLogin", false);
        return d;
    }

    // ------------------------------------------------------------------ users as the app reads them

    static String name(User u) {
        return u == null ? null : empty(u.DisplayName) ? u.Number : u.DisplayName;
    }

    static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    static List<Store.Rate> ratesOf(Store s, long userId) {
        List<Store.Rate> out = new ArrayList<>();
        for (Store.Rate r : s.rates) if (r.to == userId) out.add(0, r);
        return out;
    }

    static float rate(Store s, long userId) {
        List<Store.Rate> rs = ratesOf(s, userId);
        float sum = 0;
        for (Store.Rate r : rs) sum += r.rate;
        return rs.isEmpty() ? 0 : sum / rs.size();
    }

    /** Orders created (seller) or delivered (shipper). */
    static int totalOrders(Store s, User u) {
        int n = 0;
        for (Store.Order o : s.orders.values()) {
            if (u.UserType == 1 ? o.SellerId == u.UserId : o.Status == 3 && Orders.onJob(o, u.UserId)) n++;
        }
        return n;
    }

    /** objects/User.java shape; token != null means the user's own copy (token, credit, configuration). */
    static JsonObject userJson(Store s, User u, String token) {
        JsonObject o = GSON.toJsonTree(u).getAsJsonObject();
        o.addProperty("Name", name(u));
        o.addProperty("Rate", rate(s, u.UserId));
        o.addProperty("TotalRecords", ratesOf(s, u.UserId).size());
        o.addProperty("TotalOrders", totalOrders(s, u));
        o.addProperty("FaceName", u.IsLinkedFacebook ? name(u) : null);
        if (token == null) {
            o.remove("Credit");
            o.remove("EventCode");
            return o;
        }
        o.addProperty("AuthToken", token);
        o.add("Notifications", GSON.toJsonTree(Store.page(s.notificationsOf(u.UserId), 1, 20)));
        o.add("SupportedBanks", pairs(BANKS));
        o.add("SupportedBudgets", pairs(BUDGETS));
        o.add("FbGroupPairs", pairs(FB_GROUPS));
        JsonArray groups = new JsonArray();
        for (String[] g : FB_GROUPS) groups.add(g[0]);
        o.add("FbGroups", groups);
        o.add("FbBlockUsers", new JsonArray());
        o.add("CancelReasons", GSON.toJsonTree(CANCEL_REASONS));
        o.addProperty("VersionCodeNo", s.versionCode);
        o.addProperty("HotLine", HOTLINE);
        o.addProperty("SupportId", SUPPORT_ID);
        JsonArray accounts = new JsonArray();
        for (int type = 1; type < EPARTNERS.length; type++) {
            JsonObject a = new JsonObject();
            a.addProperty("EpartnerType", type);
            a.addProperty("LoginUrl", u.epartners.get(type));
            a.addProperty("IsRegister", u.epartners.containsKey(type));
            accounts.add(a);
        }
        o.add("Accounts", accounts);
        return o;
    }

    private static JsonArray pairs(String[][] kv) {
        JsonArray a = new JsonArray();
        for (String[] p : kv) {
            JsonObject o = new JsonObject();
            o.addProperty("Key", p[0]);
            o.addProperty("Value", p[1]);
            a.add(o);
        }
        return a;
    }

    private static User target(Req r) throws Fail {
        User me = r.user();
        long id = r.p.lng("UserId", 0);
        User u = id == 0 ? me : r.s.users.get(id);
        if (u == null) throw new Fail("Không tìm thấy người dùng");
        return u;
    }

    private static JsonObject userInfo(Req r) throws Fail {
        User u = target(r);
        JsonObject info = userJson(r.s, u, u == r.user() ? r.token : null);
        List<Store.Rate> rates = ratesOf(r.s, u.UserId);
        JsonArray list = new JsonArray();
        for (Store.Rate rate : Store.page(rates, r.p.integer("PageIndex", 1), 10)) {
            User from = r.s.users.get(rate.from);
            JsonObject h = new JsonObject();
            h.addProperty("Rate", rate.rate);
            h.addProperty("CreatedDate", rate.time);
            h.addProperty("Name", name(from));
            h.addProperty("Phone", from.Phone);
            h.addProperty("Email", from.Email);
            h.addProperty("PictureUrl", from.PictureUrl);
            h.addProperty("Feedback", rate.feedback);
            list.add(h);
        }
        info.add("RateHistories", list);
        JsonObject d = new JsonObject();
        d.add("UserInfo", info);
        d.addProperty("TotalRecords", rates.size());
        return d;
    }

    static JsonArray pictures(List<Long> ids) {
        JsonArray a = new JsonArray();
        for (long id : ids) {
            JsonObject p = new JsonObject();
            p.addProperty("Url", Store.pictureUrl(id));
            p.addProperty("Name", "");
            p.addProperty("Desc", "");
            a.add(p);
        }
        return a;
    }

    private static JsonObject userPictures(Req r) throws Fail {
        JsonObject d = new JsonObject();
        d.add("Pictures", pictures(target(r).pictures));
        return d;
    }

    private static JsonObject uploadPicture(Req r) throws Fail {
        User me = r.user();
        List<Long> added = new ArrayList<>();
        for (Multipart.Part f : r.files) if (f.data.length > 0) added.add(r.s.addPicture(me.UserId, f));
        if (added.isEmpty()) throw new Fail("Chưa có ảnh để tải lên");
        me.pictures.addAll(added);
        JsonObject d = new JsonObject();
        d.add("Pictures", pictures(added));
        return d;
    }

    private static JsonObject changeProfile(Req r) throws Fail {
        User me = r.user();
        P np = r.p.obj("NewProfile");
        String email = np.str("Email"), phone = np.str("Phone");
        if (!empty(email) && !email.equalsIgnoreCase(me.Email)) {
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail("Email không hợp lệ");
            if (r.s.userByEmail(email) != null) throw new Fail("Email " + email + " đã được sử dụng");
        }
        if (!empty(phone) && Store.normPhone(phone) == null) throw new Fail("Số điện thoại không hợp lệ");
        if (!empty(email) && !email.equalsIgnoreCase(me.Email)) {
            me.Email = email;
            me.IsVerifiedEmail = false;
            me.IsLinkedEmail = false;
        }
        if (!empty(phone) && !Store.normPhone(phone).equals(Store.normPhone(me.Phone))) {
            me.Phone = Store.normPhone(phone);
            me.IsVerifiedPhone = false;
        }
        if (np.has("DisplayName")) me.DisplayName = np.str("DisplayName");
        if (np.has("Description")) me.Description = np.str("Description");
        if (np.has("ShortDesc")) me.ShortDesc = np.str("ShortDesc");
        if (np.has("WorkingAddress")) me.WorkingAddress = np.str("WorkingAddress");
        if (np.has("OnlineTime")) me.OnlineTime = np.str("OnlineTime");
        if (np.has("OfflineTime")) me.OfflineTime = np.str("OfflineTime");
        Multipart.Part image = r.image();
        if (image != null) me.PictureUrl = Store.pictureUrl(r.s.addPicture(me.UserId, image));
        JsonObject d = new JsonObject();
        d.add("NewProfile", userJson(r.s, me, r.token));
        return d;
    }

    // ------------------------------------------------------------------ verification and links

    private static JsonObject requestCode(Req r) throws Fail {
        User me = r.user();
        int type = r.p.integer("CodeType", 0);
        if (type == 1 && empty(me.Email)) throw new Fail("Vui lòng cập nhật email trước");
        if (type == 2 && Store.normPhone(me.Phone) == null) throw new Fail("Vui lòng cập nhật số điện thoại trước");
        if (type != 1 && type != 2) throw new Fail("Loại mã xác thực không hợp lệ");
        r.s.newCode(me.UserId, type);
        return null;
    }

    private static void checkCode(Req r, User me, int type) throws Fail {
        String want = r.s.codes.get(me.UserId + ":" + type);
        if (want == null || !want.equals(r.p.str("Code"))) throw new Fail("Mã xác thực không đúng");
        r.s.codes.remove(me.UserId + ":" + type);
    }

    /** CodeType 1: the code mailed to the email; 2: an Account Kit token for the phone (or the code sent to it). */
    private static JsonObject verify(Req r) throws Fail {
        User me = r.user();
        int type = r.p.integer("CodeType", 0);
        if (type == 1) {
            checkCode(r, me, 1);
            me.IsVerifiedEmail = true;
        } else if (type == 2) {
            String phone;
            if (!empty(r.p.str("AccessToken"))) {
                phone = accountKitPhone(r.p.str("AccessToken"));
            } else {
                checkCode(r, me, 2);
                phone = Store.normPhone(me.Phone);
            }
            User other = r.s.userByVerifiedPhone(phone);
            if (other != null && other != me) throw new Fail("Số điện thoại đã được dùng cho tài khoản khác");
            me.Phone = phone;
            me.IsVerifiedPhone = true;
        } else {
            throw new Fail("Loại mã xác thực không hợp lệ");
        }
        return null;
    }

    private static JsonObject linkToEmail(Req r) throws Fail {
        User me = r.user();
        String email = r.p.str("Email");
        if (empty(email) || !email.equalsIgnoreCase(me.Email) || !me.IsVerifiedEmail) throw new Fail("Vui lòng xác thực email trước");
        me.IsLinkedEmail = true;
        return null;
    }

    private static JsonObject linkToFacebook(Req r) throws Fail {
        User me = r.user();
        String fb = r.p.str("FacebookToken");
        if (empty(fb)) throw new Fail("Chưa đăng nhập Facebook");
        User other = r.s.userByFacebook(fb);
        if (other != null && other != me) throw new Fail("Tài khoản Facebook này đã liên kết với tài khoản khác");
        me.facebookToken = fb;
        me.IsLinkedFacebook = true;
        r.s.pendingFacebook.remove(fb);
        return data("FaceName", name(me));
    }

    private static JsonObject changePassword(Req r) throws Fail {
        User me = r.user();
        String old = r.p.raw("OldPassword"), neu = r.p.raw("NewPassword");
        if (!(me.password == null ? "" : me.password).equals(old)) throw new Fail("Mật khẩu hiện tại không đúng");
        if (neu.isEmpty()) throw new Fail("Vui lòng nhập mật khẩu mới");
        me.password = neu;
        return null;
    }

    // ------------------------------------------------------------------ credit and payments

    private static JsonObject eventCode(Req r) throws Fail {
        User me = r.user();
        String code = r.p.str("Code");
        if (code == null || code.length() != 8) throw new Fail("Mã sự kiện gồm 8 ký tự");
        User owner = r.s.userByEventCode(code);
        if (owner == null) throw new Fail("Mã sự kiện không tồn tại");
        if (owner == me) throw new Fail("Bạn không thể dùng mã của chính mình");
        if (me.redeemedCode != null) throw new Fail("Bạn đã dùng mã sự kiện " + me.redeemedCode);
        me.redeemedCode = owner.EventCode;
        r.s.addCredit(me, EVENT_CODE_BONUS, "Mã sự kiện " + owner.EventCode, 0, 7, owner.UserId);
        r.s.addCredit(owner, EVENT_CODE_BONUS, name(me) + " đã dùng mã của bạn", 0, 7, me.UserId);
        r.s.notify(owner.UserId, 0, name(me) + " đã dùng mã sự kiện của bạn: +" + (long) EVENT_CODE_BONUS + " xu", 10);
        return data("Credit", me.Credit);
    }

    /** A phone card is recorded and waits for the carrier; no credit until confirmPayment. */
    private static JsonObject charging(Req r) throws Fail {
        User me = r.user();
        int provider = r.p.integer("Provider", 0);
        String no = r.p.str("CardNo"), serial = r.p.str("CardSerial");
        if (provider < 1 || provider > 7) throw new Fail("Vui lòng chọn nhà mạng");
        if (empty(no) || empty(serial)) throw new Fail("Vui lòng nhập mã thẻ và số seri");
        for (Store.Payment p : r.s.payments) {
            if (no.equals(p.cardNo) && provider == p.provider) throw new Fail("Thẻ này đã được nạp");
        }
        Store.Payment p = r.s.newPayment(me.UserId);
        p.provider = provider;
        p.cardNo = no;
        p.cardSerial = serial;
        throw new Fail("Thẻ đã được ghi nhận và đang chờ nhà mạng xác nhận; xu sẽ được cộng sau khi thẻ hợp lệ");
    }

    private static JsonObject createPayment(Req r) throws Fail {
        User me = r.user();
        P pay = r.p.obj("Payment");
        String bank = pay.str("BankId"), amount = pay.str("Amount"), userName = pay.str("UserName");
        boolean knownBank = false, knownBudget = false;
        for (String[] b : BANKS) knownBank |= b[0].equals(bank);
        for (String[] b : BUDGETS) knownBudget |= b[1].equals(amount);
        if (!knownBank) throw new Fail("Vui lòng chọn ngân hàng");
        if (!knownBudget) throw new Fail("Vui lòng chọn số xu cần mua");
        if (empty(userName)) throw new Fail("Vui lòng nhập tên chủ tài khoản");
        Store.Payment old = pending(r.s, me.UserId);
        if (old != null) old.done = true; // a new transfer replaces the unpaid one
        Store.Payment p = r.s.newPayment(me.UserId);
        p.BankId = bank;
        p.Amount = Float.parseFloat(amount);
        p.UserName = userName;
        p.Url = BackendServer.BASE + "Account/Checkout/" + p.TranNo;
        return data("Url", p.Url);
    }

    static Store.Payment pending(Store s, long userId) {
        for (int i = s.payments.size() - 1; i >= 0; i--) {
            Store.Payment p = s.payments.get(i);
            if (p.userId == userId && !p.done && p.cardNo == null) return p;
        }
        return null;
    }

    /** The payment page the app opens (a browser, without token): the transfer it waits for. */
    private static JsonObject checkout(Req r) throws Fail {
        for (Store.Payment p : r.s.payments) {
            if (p.cardNo == null && !r.rest.isEmpty() && String.valueOf(p.TranNo).equals(r.rest.get(0))) {
                JsonObject d = data("Payment", p);
                d.addProperty("IsPaid", p.done);
                return d;
            }
        }
        throw new Fail("Không tìm thấy giao dịch");
    }

    // ------------------------------------------------------------------ feedback, partners, nearby

    private static JsonObject feedback(Req r) throws Fail {
        User me = r.user();
        String name = r.p.str("Name"), text = r.p.str("Feedback");
        if (empty(name) || name.length() > 200) throw new Fail("Vui lòng nhập tên (tối đa 200 ký tự)");
        if (empty(text) || text.length() > 2000) throw new Fail("Vui lòng nhập góp ý (tối đa 2000 ký tự)");
        Store.Feedback f = new Store.Feedback();
        f.userId = me.UserId;
        f.name = name;
        f.text = text;
        f.time = Store.now();
        Multipart.Part image = r.image();
        if (image != null) f.pictureId = r.s.addPicture(me.UserId, image);
        r.s.feedbacks.add(f);
        return null;
    }

    private static JsonObject registerEpartner(Req r) throws Fail {
        User me = r.user();
        int type = r.p.integer("EpartnerType", 0);
        if (type < 1 || type >= EPARTNERS.length) throw new Fail("Đối tác không hợp lệ");
        if (!me.IsVerifiedEmail || !me.IsVerifiedPhone) throw new Fail("Vui lòng xác thực email và số điện thoại trước");
        if (me.epartners.containsKey(type)) throw new Fail("Bạn đã đăng ký tài khoản đối tác này");
        String url = "http://" + EPARTNERS[type] + ".delivery.example/login?user=" + me.Number.toLowerCase();
        me.epartners.put(type, url);
        return data("LoginUrl", url);
    }

    /** Users of userType whose last known position is within NEARBY_KM of Lat/Lng, nearest first. */
    private static JsonArray nearby(Req r, int userType) throws Fail {
        final User me = r.user();
        final double lat = r.p.num("Lat", 0), lng = r.p.num("Lng", 0);
        JsonArray out = new JsonArray();
        if (lat == 0 && lng == 0) return out;
        List<User> near = new ArrayList<>();
        for (User u : r.s.users.values()) {
            if (u != me && u.UserType == userType && u.posTime != null && Store.distanceKm(lat, lng, u.lat, u.lng) <= NEARBY_KM) near.add(u);
        }
        Collections.sort(near, Comparator.comparingDouble(u -> Store.distanceKm(lat, lng, u.lat, u.lng)));
        for (User u : near) {
            JsonObject o = new JsonObject();
            o.addProperty("UserId", u.UserId);
            o.addProperty("DisplayName", name(u));
            o.addProperty("Description", u.Description);
            o.addProperty("ShortDesc", u.ShortDesc);
            o.addProperty("Distance", (float) Store.distanceKm(lat, lng, u.lat, u.lng));
            o.addProperty("UpdatedTime", u.posTime);
            o.addProperty("Latitude", u.lat);
            o.addProperty("Longitude", u.lng);
            o.addProperty("Rate", rate(r.s, u.UserId));
            o.addProperty("TotalRates", ratesOf(r.s, u.UserId).size());
            o.addProperty("TotalOrders", totalOrders(r.s, u));
            o.addProperty("IsSsEmployee", u.ShipperType == 1 || u.ShipperType == 2);
            o.addProperty("PictureUrl", u.PictureUrl);
            o.addProperty("IsVerifiedEmail", u.IsVerifiedEmail);
            o.addProperty("IsVerifiedPhone", u.IsVerifiedPhone);
            o.addProperty("IsLinkedFacebook", u.IsLinkedFacebook);
            o.addProperty("PhoneNumber", u.Phone);
            o.addProperty("FbId", (String) null);
            o.add("Images", pictures(u.pictures));
            out.add(o);
        }
        return out;
    }
}
