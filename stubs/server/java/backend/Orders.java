package backend;

import static backend.BackendServer.GSON;
import static backend.BackendServer.data;

import backend.BackendServer.Action;
import backend.BackendServer.Fail;
import backend.BackendServer.P;
import backend.BackendServer.Req;
import backend.Store.Order;
import backend.Store.User;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Order/*: orders and their status rules (0 waiting, 1 ready, 2 shipping, 3 delivered, 4 deleted,
 * 5 cancelled), shippers' asks and bids, ratings, receiver verification; plus the order-derived
 * Account/GetUserHistory and Account/GetFavoriteAddress.
 */
final class Orders {
    /** The template list ListTemplateOrderActivity asks for; Data {"Templates":[TemplateOrder...]}. */
    static final String TEMPLATES = "Order/GetTemplateOrders";
    static final String[] CATEGORIES = {"", "Quần áo", "Mỹ phẩm", "Đồ ăn uống", "Đồ dễ vỡ", "Cồng kềnh", "Khác", "Hỏa tốc"};
    static final int PAGE = 10;

    private Orders() {
    }

    static void register(Map<String, Action> m) {
        m.put("Order/CreateOrderWithImage", r -> save(r, false));
        m.put("Order/EditOrderWithImage", r -> save(r, true));
        m.put("Order/GetOrderDetail", Orders::detail);
        m.put("Order/GetSellerActiveOrders", r -> list(r, "seller"));
        m.put("Order/GetShipperOpenOrders", r -> list(r, "open"));
        m.put("Order/GetShipperReceivedOrders", r -> list(r, "received"));
        m.put("Order/AskToAcceptOrder", Orders::ask);
        m.put("Order/ApproveShipper", Orders::approve);
        m.put("Order/ChangeStatus", Orders::changeStatus);
        m.put("Order/HideOrder", r -> {
            User me = r.user();
            order(r).hiddenBy.add(me.UserId);
            return null;
        });
        m.put("Order/CreateUserRate", Orders::rate);
        m.put("Order/VerifiedOrder", Orders::verified);
        m.put("Order/VerifyOrderWithImage", Orders::verifyImage);
        m.put(TEMPLATES, Orders::templates);
        m.put("Account/GetUserHistory", Orders::history);
        m.put("Account/GetFavoriteAddress", Orders::favoriteAddresses);
    }

    // ------------------------------------------------------------------ who is who on an order

    static boolean onJob(Order o, long userId) {
        return userId == o.ShipperId || (o.child != null && o.child.shipperId == userId)
                || (o.taking != null && o.taking.shipperId == userId);
    }

    static boolean related(Order o, long userId) {
        return o.SellerId == userId || onJob(o, userId);
    }

    /** Whether a waiting order is offered to this shipper (FavoriteType 0 all, 1 seller's favourites, 3 trusted shippers, 4 one shipper). */
    static boolean offeredTo(Store s, Order o, User u) {
        if (o.Status != 0 || u.UserType != 2 || o.SellerId == u.UserId) return false;
        switch (o.FavoriteType) {
            case 1: return s.users.get(o.SellerId).favorites.contains(u.UserId);
            case 3: return u.ShipperType == 1 || u.ShipperType == 2;
            case 4: return o.targetShipperId == u.UserId;
            default: return true;
        }
    }

    static Order order(Req r) throws Fail {
        Order o = r.s.orders.get(r.p.lng("OrderId", 0));
        if (o == null) throw new Fail("Không tìm thấy đơn hàng");
        return o;
    }

    /** objects/Order.java shape as the viewer sees it. */
    static JsonObject json(Store s, Order o, User viewer) {
        JsonObject j = GSON.toJsonTree(o).getAsJsonObject();
        User seller = s.users.get(o.SellerId), shipper = s.users.get(o.ShipperId);
        j.addProperty("SellerName", Accounts.name(seller));
        j.addProperty("SellerEmail", seller.Email);
        j.addProperty("SellerPhone", seller.Phone);
        j.addProperty("SellerPictureUrl", seller.PictureUrl);
        j.addProperty("SellerRate", Accounts.rate(s, seller.UserId));
        j.addProperty("SellerFaceId", (String) null);
        if (shipper != null) {
            j.addProperty("ShipperName", Accounts.name(shipper));
            j.addProperty("ShipperEmail", shipper.Email);
            j.addProperty("ShipperPhone", shipper.Phone);
            j.addProperty("ShipperPictureUrl", shipper.PictureUrl);
            j.addProperty("ShipperRate", Accounts.rate(s, shipper.UserId));
            j.addProperty("ShipperType", shipper.ShipperType);
            j.addProperty("ShipperLat", shipper.lat);
            j.addProperty("ShipperLng", shipper.lng);
            j.addProperty("ShipperFaceId", (String) null);
        }
        j.addProperty("Views", o.viewers.size());
        j.addProperty("Waittings", o.asks.size());
        Store.Ask mine = o.asks.get(viewer.UserId);
        if (o.Status == 0 && mine != null) j.addProperty("BidPrice", mine.bid);
        j.addProperty("PrivateStatus", o.raters.contains(viewer.UserId) ? 2 : o.Status == 0 && mine != null ? 1 : 0);
        j.add("ChildShipper", forward(s, o.child, false));
        j.add("TakingShipper", forward(s, o.taking, true));
        return j;
    }

    private static JsonObject forward(Store s, Store.Forward f, boolean hub) {
        if (f == null) return null;
        User u = s.users.get(f.shipperId);
        JsonObject j = new JsonObject();
        j.addProperty("ShipperId", u.UserId);
        j.addProperty("Name", Accounts.name(u));
        j.addProperty("Email", u.Email);
        j.addProperty("Phone", u.Phone);
        j.addProperty("PictureUrl", u.PictureUrl);
        j.addProperty("Rate", Accounts.rate(s, u.UserId));
        j.addProperty("ForwardPrice", f.price);
        j.addProperty("FaceId", (String) null);
        j.addProperty("Lat", u.lat);
        j.addProperty("Lng", u.lng);
        if (hub) {
            j.addProperty("HubAddress", f.hubAddress);
            j.addProperty("HubLat", f.hubLat);
            j.addProperty("HubLng", f.hubLng);
        }
        return j;
    }

    // ------------------------------------------------------------------ create, edit, read

    private static JsonObject save(Req r, boolean edit) throws Fail {
        User me = r.user();
        P n = r.p.obj("NewOrder");
        Order o;
        if (edit) {
            o = r.s.orders.get(n.lng("Id", n.lng("OrderId", 0)));
            if (o == null) throw new Fail("Không tìm thấy đơn hàng");
            if (o.SellerId != me.UserId) throw new Fail("Đây không phải đơn hàng của bạn");
            if (o.Status != 0) throw new Fail("Chỉ sửa được đơn hàng đang chờ shipper");
        } else {
            if (me.UserType != 1) throw new Fail("Chỉ người bán mới tạo được đơn hàng");
            o = new Order();
        }
        String name = n.str("ReceiverName"), phone = n.str("ReceiverPhone"), from = n.str("FromAddress"), to = n.str("ToAddress");
        if (Accounts.empty(from)) throw new Fail("Vui lòng chọn điểm lấy hàng");
        if (Accounts.empty(to)) throw new Fail("Vui lòng chọn điểm giao hàng");
        if (Accounts.empty(name)) throw new Fail("Vui lòng nhập tên người nhận");
        if (Store.normPhone(phone) == null) throw new Fail("Số điện thoại người nhận không hợp lệ");
        double amount = n.num("Amount", -1), fee = n.num("DeliveryFee", -1);
        if (amount < 0 || fee < 0) throw new Fail("Tiền hàng và phí giao hàng không hợp lệ");
        String deadline = n.str("Deadline");
        if (Store.parse(deadline) == null) throw new Fail("Hạn giao hàng không hợp lệ");
        int category = n.integer("CategoryId", 6), favorite = n.integer("FavoriteType", 0);
        if (category < 1 || category >= CATEGORIES.length) category = 6;
        if (favorite != 0 && favorite != 1 && favorite != 3 && favorite != 4) throw new Fail("Hình thức gửi đơn không hợp lệ");
        User target = r.s.users.get(n.lng("ShipperId", 0));
        if (favorite == 4 && (target == null || target.UserType != 2)) throw new Fail("Vui lòng chọn shipper nhận đơn");
        o.ReceiverName = name;
        o.ReceiverPhone = phone;
        o.FromAddress = from;
        o.FromAddDetail = n.str("FromAddDetail");
        o.FromLat = n.num("FromLat", 0);
        o.FromLng = n.num("FromLng", 0);
        o.ToAddress = to;
        o.ToAddDetail = n.str("ToAddDetail");
        o.ToLat = n.num("ToLat", 0);
        o.ToLng = n.num("ToLng", 0);
        o.Description = n.str("Description");
        o.Distance = (float) n.num("Distance", 0);
        o.Amount = (float) amount;
        o.DeliveryFee = (float) fee;
        o.Deadline = deadline;
        o.CategoryId = category;
        o.Category = CATEGORIES[category];
        o.FavoriteType = favorite;
        o.targetShipperId = favorite == 4 ? target.UserId : 0;
        Multipart.Part image = r.image();
        if (image != null) o.PictureUrl = Store.pictureUrl(r.s.addPicture(me.UserId, image));
        if (!edit) {
            o.OrderId = r.s.nextOrderId();
            o.SellerId = me.UserId;
            o.CreatedTime = Store.now();
            r.s.orders.put(o.OrderId, o);
        }
        if (favorite == 4) r.s.notify(target.UserId, o.OrderId, Accounts.name(me) + " gửi riêng cho bạn đơn #" + o.OrderId, 1);
        JsonObject j = json(r.s, o, me);
        j.addProperty("Id", o.OrderId);
        JsonObject d = new JsonObject();
        d.add("NewOrder", j);
        return d;
    }

    private static JsonObject detail(Req r) throws Fail {
        User me = r.user();
        Order o = order(r);
        if (!related(o, me.UserId) && !offeredTo(r.s, o, me) && !o.asks.containsKey(me.UserId)) {
            throw new Fail("Bạn không xem được đơn hàng này");
        }
        if (me.UserType == 2 && o.SellerId != me.UserId) o.viewers.add(me.UserId);
        JsonObject j = json(r.s, o, me);
        if (o.SellerId == me.UserId && o.Status == 0) {
            JsonArray shippers = new JsonArray();
            for (Map.Entry<Long, Store.Ask> e : o.asks.entrySet()) {
                User u = r.s.users.get(e.getKey());
                JsonObject sj = new JsonObject();
                sj.addProperty("ShipperId", u.UserId);
                sj.addProperty("Name", Accounts.name(u));
                sj.addProperty("Email", u.Email);
                sj.addProperty("PhoneNumber", u.Phone);
                sj.addProperty("PictureUrl", u.PictureUrl);
                sj.addProperty("Rate", Accounts.rate(r.s, u.UserId));
                sj.addProperty("CalledTime", e.getValue().time);
                sj.addProperty("BidPrice", e.getValue().bid);
                sj.addProperty("FaceId", (String) null);
                sj.addProperty("ShipperType", u.ShipperType);
                shippers.add(sj);
            }
            j.add("Shippers", shippers);
        }
        JsonObject d = new JsonObject();
        d.add("OrderDetail", j);
        return d;
    }

    private static boolean statusMatches(Order o, int status) {
        return status < 0 || (status == 4 ? o.Status == 4 || o.Status == 5 : o.Status == status);
    }

    private static boolean keywordMatches(Order o, String kw) {
        if (Accounts.empty(kw)) return true;
        String k = kw.trim().toLowerCase(Locale.ROOT).replace("#", "");
        for (String f : new String[]{String.valueOf(o.OrderId), o.ReceiverName, o.ReceiverPhone, o.FromAddress, o.ToAddress, o.Description}) {
            if (f != null && f.toLowerCase(Locale.ROOT).contains(k)) return true;
        }
        return false;
    }

    /** seller: my orders; open: waiting orders offered to me, nearest first; received: orders I carry or asked for. */
    private static JsonObject list(Req r, String which) throws Fail {
        final User me = r.user();
        int status = which.equals("open") ? 0 : r.p.integer("Status", -1);
        String kw = which.equals("open") ? null : r.p.str("Keyword");
        List<Order> found = new ArrayList<>();
        for (Order o : r.s.orders.values()) {
            boolean mine;
            if (which.equals("seller")) mine = o.SellerId == me.UserId;
            else if (which.equals("open")) mine = offeredTo(r.s, o, me) && !o.hiddenBy.contains(me.UserId);
            else mine = onJob(o, me.UserId) || (o.Status == 0 && o.asks.containsKey(me.UserId));
            if (mine && statusMatches(o, status) && keywordMatches(o, kw)) found.add(0, o);
        }
        if (which.equals("open") && me.posTime != null) {
            Collections.sort(found, Comparator.comparingDouble(o -> o.FromLat == 0 && o.FromLng == 0 ? Double.MAX_VALUE
                    : Store.distanceKm(me.lat, me.lng, o.FromLat, o.FromLng)));
        }
        JsonArray orders = new JsonArray();
        for (Order o : Store.page(found, r.p.integer("PageIndex", 1), PAGE)) orders.add(json(r.s, o, me));
        JsonObject d = new JsonObject();
        d.add("Orders", orders);
        d.addProperty("TotalRecords", found.size());
        return d;
    }

    // ------------------------------------------------------------------ asks, approval, status

    private static JsonObject ask(Req r) throws Fail {
        User me = r.user();
        Order o = order(r);
        if (me.UserType != 2) throw new Fail("Chỉ shipper mới nhận được đơn hàng");
        if (o.Status != 0) throw new Fail("Đơn hàng không còn chờ shipper");
        if (!offeredTo(r.s, o, me)) throw new Fail("Đơn hàng này không dành cho bạn");
        float bid = (float) r.p.num("BidPrice", 0);
        if (bid < 0 || (bid > 0 && bid < o.DeliveryFee)) throw new Fail("Giá đề xuất không được thấp hơn phí giao hàng");
        Store.Ask a = new Store.Ask();
        a.bid = bid;
        a.time = Store.now();
        o.asks.put(me.UserId, a);
        r.s.notify(o.SellerId, o.OrderId, Accounts.name(me) + " muốn nhận đơn #" + o.OrderId
                + (bid > 0 ? " với giá " + (long) bid : ""), 1);
        return null;
    }

    private static JsonObject approve(Req r) throws Fail {
        User me = r.user();
        Order o = order(r);
        if (o.SellerId != me.UserId) throw new Fail("Đây không phải đơn hàng của bạn");
        if (o.Status != 0) throw new Fail("Đơn hàng đã có shipper hoặc đã kết thúc");
        long shipperId = r.p.lng("ShipperId", 0);
        Store.Ask a = o.asks.get(shipperId);
        if (a == null) throw new Fail("Shipper này chưa nhận đơn hàng");
        o.Status = 1;
        o.ShipperId = shipperId;
        o.BidPrice = a.bid;
        o.AcceptedTime = Store.now();
        r.s.notify(shipperId, o.OrderId, Accounts.name(me) + " đã chọn bạn giao đơn #" + o.OrderId, 1);
        return null;
    }

    /**
     * Seller: 0/1/2 -> 5 (cancel, with a Reason). Shipper on the job: 1 -> 2 (picked up), 2 -> 3
     * (delivered), 1/2 -> 5 (with a Reason). A shipper who only asked: 5 withdraws the ask.
     */
    private static JsonObject changeStatus(Req r) throws Fail {
        User me = r.user();
        Order o = order(r);
        int to = r.p.integer("Status", -1);
        String reason = r.p.str("Reason");
        if (to == 5 && Accounts.empty(reason)) throw new Fail("Vui lòng chọn lý do hủy");
        long other;
        if (o.SellerId == me.UserId) {
            if (to != 5 || o.Status > 2) throw new Fail("Không thể chuyển đơn hàng sang trạng thái này");
            other = o.ShipperId;
        } else if (o.Status == 0 && to == 5 && o.asks.containsKey(me.UserId)) {
            o.asks.remove(me.UserId);
            r.s.notify(o.SellerId, o.OrderId, Accounts.name(me) + " không nhận đơn #" + o.OrderId + " nữa: " + reason, 1);
            return null;
        } else if (onJob(o, me.UserId)) {
            boolean ok = (o.Status == 1 && to == 2) || (o.Status == 2 && to == 3) || ((o.Status == 1 || o.Status == 2) && to == 5);
            if (!ok) throw new Fail("Không thể chuyển đơn hàng sang trạng thái này");
            other = o.SellerId;
        } else {
            throw new Fail("Bạn không tham gia đơn hàng này");
        }
        o.Status = to;
        if (to == 3) o.DeliverTime = Store.now();
        if (to == 5) {
            o.CanceledReason = reason;
            o.BrokenBy = (int) me.UserId;
            o.BrokenTime = Store.now();
        }
        String[] words = {"", "", "đang được giao", "đã giao xong", "", "đã bị hủy: " + reason};
        if (other != 0) r.s.notify(other, o.OrderId, "Đơn #" + o.OrderId + " " + words[to], 1);
        return null;
    }

    private static JsonObject rate(Req r) throws Fail {
        User me = r.user();
        Order o = order(r);
        if (o.Status != 3) throw new Fail("Chỉ đánh giá được đơn hàng đã giao");
        long target = o.SellerId == me.UserId ? o.ShipperId : onJob(o, me.UserId) ? o.SellerId : 0;
        if (target == 0) throw new Fail("Bạn không tham gia đơn hàng này");
        if (o.raters.contains(me.UserId)) throw new Fail("Bạn đã đánh giá đơn hàng này");
        double value = r.p.num("Rate", -1);
        if (value < 0 || value > 5) throw new Fail("Điểm đánh giá từ 0 đến 5");
        Store.Rate rate = new Store.Rate();
        rate.from = me.UserId;
        rate.to = target;
        rate.orderId = o.OrderId;
        rate.rate = (float) value;
        rate.feedback = r.p.str("Feedback");
        rate.time = Store.now();
        r.s.rates.add(rate);
        o.raters.add(me.UserId);
        r.s.notify(target, o.OrderId, Accounts.name(me) + " đã đánh giá bạn " + value + " sao (đơn #" + o.OrderId + ")", 1);
        return null;
    }

    /** The seller confirms with his own phone, a shipper with the receiver's (Account Kit token of that phone). */
    private static JsonObject verified(Req r) throws Fail {
        User me = r.user();
        Order o = order(r);
        if (!related(o, me.UserId)) throw new Fail("Bạn không tham gia đơn hàng này");
        if (o.Status != 3) throw new Fail("Đơn hàng chưa giao xong");
        String phone = Accounts.accountKitPhone(r.p.str("AccessToken"));
        String want = Store.normPhone(o.SellerId == me.UserId ? r.s.users.get(o.SellerId).Phone : o.ReceiverPhone);
        if (!phone.equals(want)) throw new Fail("Số điện thoại xác nhận không khớp với đơn hàng");
        o.IsVerified = true;
        r.s.notify(o.SellerId == me.UserId ? o.ShipperId : o.SellerId, o.OrderId, "Đơn #" + o.OrderId + " đã được xác nhận", 1);
        return null;
    }

    private static JsonObject verifyImage(Req r) throws Fail {
        User me = r.user();
        Order o = order(r);
        if (!onJob(o, me.UserId)) throw new Fail("Bạn không giao đơn hàng này");
        if (o.Status != 2 && o.Status != 3) throw new Fail("Đơn hàng chưa được giao");
        Multipart.Part image = r.image();
        if (image == null) throw new Fail("Chưa có ảnh xác nhận");
        o.verifyPictureId = r.s.addPicture(me.UserId, image);
        o.HasVerifyImage = true;
        o.VerifyImageUrl = BackendServer.BASE + "Order/VerifyImage/" + o.OrderId;
        r.s.notify(o.SellerId, o.OrderId, "Đơn #" + o.OrderId + " có ảnh xác nhận giao hàng", 1);
        return null;
    }

    // ------------------------------------------------------------------ derived from earlier orders

    /** The seller's earlier orders as templates (objects/TemplateOrder.java), newest first, one per route and receiver. */
    private static JsonObject templates(Req r) throws Fail {
        User me = r.user();
        JsonArray out = new JsonArray();
        Set<String> seen = new HashSet<>();
        List<Order> mine = new ArrayList<>();
        for (Order o : r.s.orders.values()) if (o.SellerId == me.UserId) mine.add(0, o);
        for (Order o : mine) {
            if (!seen.add(o.FromAddress + "|" + o.ToAddress + "|" + Store.normPhone(o.ReceiverPhone)) || out.size() >= 20) continue;
            JsonObject t = new JsonObject();
            t.addProperty("Id", o.OrderId);
            t.addProperty("SuggestName", o.ReceiverName + " - " + o.ToAddress);
            t.addProperty("Description", o.Description);
            t.addProperty("CategoryId", o.CategoryId);
            t.addProperty("Amount", o.Amount);
            t.addProperty("DeliveryFee", o.DeliveryFee);
            t.addProperty("FromAddress", o.FromAddress);
            t.addProperty("ToAddress", o.ToAddress);
            t.addProperty("FromLat", (float) o.FromLat);
            t.addProperty("FromLng", (float) o.FromLng);
            t.addProperty("ToLat", (float) o.ToLat);
            t.addProperty("ToLng", (float) o.ToLng);
            t.addProperty("Distance", o.Distance);
            t.addProperty("ReceiverName", o.ReceiverName);
            t.addProperty("ReceiverPhone", o.ReceiverPhone);
            t.addProperty("FavoriteType", o.FavoriteType);
            t.addProperty("IsAdminOrder", false);
            t.addProperty("UseAsTemplate", true);
            t.addProperty("Deadline", o.Deadline);
            out.add(t);
        }
        JsonObject d = new JsonObject();
        d.add("Templates", out);
        return d;
    }

    private static JsonObject favoriteAddresses(Req r) throws Fail {
        User me = r.user();
        List<JsonObject> all = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        List<Order> mine = new ArrayList<>();
        for (Order o : r.s.orders.values()) if (related(o, me.UserId)) mine.add(0, o);
        for (Order o : mine) {
            for (int i = 0; i < 2; i++) {
                boolean start = i == 0;
                String address = start ? o.FromAddress : o.ToAddress;
                if (Accounts.empty(address) || !seen.add(start + "|" + address)) continue;
                JsonObject a = new JsonObject();
                a.addProperty("Address", address);
                a.addProperty("AddressDetail", start ? o.FromAddDetail : o.ToAddDetail);
                a.addProperty("Lat", start ? o.FromLat : o.ToLat);
                a.addProperty("Lng", start ? o.FromLng : o.ToLng);
                a.addProperty("IsStartAddress", start);
                all.add(a);
            }
        }
        return data("FavoriteAddress", Store.page(all, r.p.integer("PageIndex", 1), r.p.integer("PageSize", 20)));
    }

    /** What the user earns (shipper side) or pays (seller side) for a delivered order. */
    private static float fee(Order o, long userId) {
        if (o.child != null && o.child.shipperId == userId) return o.child.price;
        if (o.taking != null && o.taking.shipperId == userId) return o.taking.price;
        return o.BidPrice > 0 ? o.BidPrice : o.DeliveryFee;
    }

    /** Orders of the user between FromDate and ToDate (yyyy-MM-dd, both whole days), with totals: a seller's created, a shipper's delivered. */
    private static JsonObject history(Req r) throws Fail {
        User me = r.user();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        day.setLenient(false);
        Date from, to;
        try {
            from = day.parse(r.p.str("FromDate"));
            Calendar c = Calendar.getInstance();
            c.setTime(day.parse(r.p.str("ToDate")));
            c.add(Calendar.DATE, 1);
            to = c.getTime();
        } catch (ParseException | NullPointerException e) {
            throw new Fail("Khoảng thời gian không hợp lệ");
        }
        if (!from.before(to)) throw new Fail("Ngày bắt đầu phải trước ngày kết thúc");
        List<Order> found = new ArrayList<>();
        final boolean seller = me.UserType == 1;
        for (Order o : r.s.orders.values()) {
            Date when = Store.parse(seller ? o.CreatedTime : o.DeliverTime);
            boolean mine = seller ? o.SellerId == me.UserId : o.Status == 3 && onJob(o, me.UserId);
            if (mine && when != null && !when.before(from) && when.before(to)) found.add(0, o);
        }
        Collections.sort(found, Comparator.comparing((Order o) -> Store.parse(seller ? o.CreatedTime : o.DeliverTime)).reversed());
        double amount = 0, fees = 0;
        for (Order o : found) {
            amount += o.Amount;
            fees += fee(o, me.UserId);
        }
        JsonArray rows = new JsonArray();
        for (Order o : Store.page(found, r.p.integer("PageIndex", 1), PAGE)) {
            JsonObject h = new JsonObject();
            h.addProperty("OrderId", o.OrderId);
            h.addProperty("Amount", o.Amount);
            h.addProperty("ShipFee", fee(o, me.UserId));
            h.addProperty("ShippedTime", o.DeliverTime);
            rows.add(h);
        }
        JsonObject d = new JsonObject();
        d.addProperty("TotalRecords", found.size());
        d.addProperty("TotalAmount", amount);
        d.addProperty("TotalShipFee", fees);
        d.add("UserHistory", rows);
        return d;
    }
}
