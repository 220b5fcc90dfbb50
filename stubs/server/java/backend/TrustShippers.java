/*
 * Registers trusted-shipper action handlers in the map passed to register. The handlers read the
 * caller through r.user() and parameters through r.p, and they change users and orders held in
 * r.s. Bad input is rejected by throwing Fail, and a handler returns either null or an object
 * built by data. Group membership is kept in each User's ShipperType and parentId. An Order holds
 * one child Forward and one taking Forward, and checkQr keeps label codes mapped to order ids in
 * the shared qrCodes map. Affected users are told of changes through r.s.notify.
 */
package backend;

import static backend.BackendServer.data;

import backend.BackendServer.Action;
import backend.BackendServer.Fail;
import backend.BackendServer.Req;
import backend.Store.Order;
import backend.Store.User;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * TrustShipper/*: the trusted-shipper group (ShipperType 0 none, 3 asked to join, 1 approved parent
 * who takes employees, 2 employee), favourite shippers, hubs, forwarding orders, QR labels.
 */
final class TrustShippers {

    private TrustShippers() {
    }

    static void register(Map<String, Action> m) {
        m.put("TrustShipper/RequestTrustShipper", r -> {
            User me = r.user();
            if (me.UserType != 2) throw new Fail("Chỉ shipper mới đăng ký được nhóm shipper tin cậy");
            if (!me.IsVerifiedPhone || !me.IsVerifiedEmail) throw new Fail("Vui lòng xác thực email và số điện thoại trước");
            if (me.ShipperType != 0) throw new Fail(me.ShipperType == 3 ? "Bạn đã gửi yêu cầu, vui lòng chờ duyệt" : "Bạn đã ở trong nhóm shipper tin cậy");
            me.ShipperType = 3;
            return null;
        });
        m.put("TrustShipper/LeaveFromTrustShipper", r -> {
            User me = r.user();
            if (me.ShipperType != 2 && me.ShipperType != 3) throw new Fail("Bạn không ở trong nhóm shipper tin cậy");
            if (me.parentId != 0) r.s.notify(me.parentId, 0, Accounts.name(me) + " đã rời nhóm của bạn", 2);
            me.ShipperType = 0;
            me.parentId = 0;
            return null;
        });
        m.put("TrustShipper/GetFavoriteShippers", TrustShippers::favorites);
        m.put("TrustShipper/AddFavoriteShipper", TrustShippers::addFavorite);
        m.put("TrustShipper/GetHubAddress", r -> {
            User me = r.user();
            User owner = me.ShipperType == 2 ? r.s.users.get(me.parentId) : me;
            return data("HubAddress", Store.page(owner.hubs, r.p.integer("PageIndex", 1), 50));
        });
        m.put("TrustShipper/ForwardOrder", r -> forward(r, false));
        m.put("TrustShipper/ForwardOrderToTakingShipper", r -> forward(r, true));
        m.put("TrustShipper/CheckQrCode", TrustShippers::checkQr);
    }

    /** favoriteType 1: my favourite shippers; 2: my employees. searchText filters by name, number, phone or email. */
    private static JsonObject favorites(Req r) throws Fail {
        User me = r.user();
        int type = r.p.integer("FavoriteType", 1);
        String text = r.p.str("SearchText");
        String k = text == null || text.equals("null") ? "" : text.toLowerCase(Locale.ROOT);
        List<JsonObject> found = new ArrayList<>();
        for (User u : r.s.users.values()) {
            boolean listed = type == 2 ? u.parentId == me.UserId && u.ShipperType == 2 : me.favorites.contains(u.UserId);
            String hay = (Accounts.name(u) + " " + u.Number + " " + u.Phone + " " + u.Email).toLowerCase(Locale.ROOT);
            if (!listed || !hay.contains(k)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("ShipperId", u.UserId);
            o.addProperty("Name", Accounts.name(u));
            o.addProperty("PhoneNumber", u.Phone);
            o.addProperty("Email", u.Email);
            o.addProperty("ShortDesc", u.ShortDesc);
            o.addProperty("Description", u.Description);
            o.addProperty("Lat", u.lat);
            o.addProperty("Lng", u.lng);
            o.addProperty("Address", u.WorkingAddress);
            o.addProperty("CheckInAt", u.posTime);
            o.addProperty("TotalRates", Accounts.ratesOf(r.s, u.UserId).size());
            o.addProperty("TotalOrders", Accounts.totalOrders(r.s, u));
            o.addProperty("IsVerifiedEmail", u.IsVerifiedEmail);
            o.addProperty("IsVerifiedPhone", u.IsVerifiedPhone);
            o.addProperty("IsLinkToFaceBook", u.IsLinkedFacebook);
            o.addProperty("PictureUrl", u.PictureUrl);
            o.addProperty("Number", u.Number);
            o.addProperty("Rate", Accounts.rate(r.s, u.UserId));
            found.add(o);
        }
        JsonObject d = data("Shippers", Store.page(found, r.p.integer("PageIndex", 1), 10));
        d.addProperty("TotalRecords", found.size());
        return d;
    }

    /** FavoriteType 1 adds a favourite, 2 takes an employee (SearchText = number, phone or email); 0 removes ShipperId = SearchText. */
    private static JsonObject addFavorite(Req r) throws Fail {
        User me = r.user();
        int type = r.p.integer("FavoriteType", -1);
        String text = r.p.str("SearchText");
        if (type == 0) {
            User u = r.s.users.get((long) r.p.num("SearchText", 0));
            boolean removed = u != null && me.favorites.remove(u.UserId);
            if (u != null && u.parentId == me.UserId) {
                u.parentId = 0;
                u.ShipperType = 0;
                r.s.notify(u.UserId, 0, Accounts.name(me) + " đã đưa bạn ra khỏi nhóm", 2);
                removed = true;
            }
            if (!removed) throw new Fail("Shipper không có trong danh sách");
            return null;
        }
        User u = r.s.userBySearch(text);
        if (u == null || u.UserType != 2) throw new Fail("Không tìm thấy shipper " + (text == null ? "" : text));
        if (u == me) throw new Fail("Bạn không thể thêm chính mình");
        if (type == 1) {
            if (!me.favorites.add(u.UserId)) throw new Fail("Shipper đã có trong danh sách");
        } else if (type == 2) {
            if (me.ShipperType != 1) throw new Fail("Bạn chưa là shipper tin cậy nên chưa thêm được nhân viên");
            if (u.ShipperType == 1 || u.ShipperType == 2) throw new Fail("Shipper này đã thuộc một nhóm");
            u.ShipperType = 2;
            u.parentId = me.UserId;
            r.s.notify(u.UserId, 0, Accounts.name(me) + " đã thêm bạn vào nhóm shipper tin cậy", 2);
        } else {
            throw new Fail("Loại danh sách không hợp lệ");
        }
        return null;
    }

    /**
     * The order's shipper, a parent (ShipperType 1), hands an order in status 1 or 2 to one of his
     * employees (IsForward true, at Price), or takes it back (IsForward false, ShipperId = current one).
     * taking: the employee fetches the goods to a hub (HubAddress, HubLat, HubLng).
     */
    private static JsonObject forward(Req r, boolean taking) throws Fail {
        User me = r.user();
        Order o = Orders.order(r);
        if (o.ShipperId != me.UserId || me.ShipperType != 1) throw new Fail("Chỉ shipper quản lý của đơn hàng mới chuyển được đơn");
        if (o.Status != 1 && o.Status != 2) throw new Fail("Đơn hàng không ở trạng thái chuyển được");
        long id = r.p.lng("ShipperId", 0);
        Store.Forward current = taking ? o.taking : o.child;
        if (!r.p.bool("IsForward")) {
            if (current == null || current.shipperId != id) throw new Fail("Đơn hàng không ở chỗ shipper này");
            if (taking) o.taking = null;
            else o.child = null;
            r.s.notify(id, o.OrderId, Accounts.name(me) + " đã lấy lại đơn #" + o.OrderId, 1);
            return null;
        }
        User emp = r.s.users.get(id);
        if (emp == null || emp.parentId != me.UserId || emp.ShipperType != 2) throw new Fail("Shipper này không phải nhân viên của bạn");
        if (current != null && current.shipperId != id) throw new Fail("Đơn hàng đang ở chỗ shipper khác, hãy lấy lại trước");
        double price = r.p.num("Price", 0);
        if (price < 0) throw new Fail("Giá chuyển không hợp lệ");
        Store.Forward f = new Store.Forward();
        f.shipperId = id;
        f.price = (float) price;
        if (taking) {
            f.hubAddress = r.p.str("HubAddress");
            f.hubLat = r.p.num("HubLat", 0);
            f.hubLng = r.p.num("HubLng", 0);
            if (Accounts.empty(f.hubAddress)) throw new Fail("Vui lòng chọn hub");
            boolean known = false;
            for (JsonObject h : me.hubs) known |= h.get("Address").getAsString().equals(f.hubAddress);
            if (!known) {
                JsonObject h = new JsonObject();
                h.addProperty("Address", f.hubAddress);
                h.addProperty("Lat", f.hubLat);
                h.addProperty("Lng", f.hubLng);
                me.hubs.add(h);
            }
            o.taking = f;
        } else {
            o.child = f;
        }
        r.s.notify(id, o.OrderId, Accounts.name(me) + " chuyển cho bạn đơn #" + o.OrderId, 1);
        return null;
    }

    /** With OrderId: attach the QR label to that order. Without: which order carries this label. */
    private static JsonObject checkQr(Req r) throws Fail {
        User me = r.user();
        String code = r.p.str("QrCode");
        if (Accounts.empty(code)) throw new Fail("Mã QR trống");
        Long attached = r.s.qrCodes.get(code);
        if (r.p.lng("OrderId", 0) > 0) {
            Order o = Orders.order(r);
            if (!Orders.related(o, me.UserId)) throw new Fail("Bạn không tham gia đơn hàng này");
            if (attached != null && attached != o.OrderId) throw new Fail("Mã đã được gán cho đơn #" + attached);
            r.s.qrCodes.put(code, o.OrderId);
            return data("OrderId", o.OrderId);
        }
        if (attached == null) throw new Fail("Mã chưa được gán cho đơn hàng nào");
        return data("OrderId", attached);
    }
}
