/*
 * Stand-in for the exchange's REST API (/api/v1) and realtime WebSocket (/realtime), which can't
 * be reached from here. It runs on this machine's loopback through okhttp's mockwebserver and
 * works from its own state, loaded from stubs/exchange.json: instruments with their books and
 * last trades, accounts with key, secret and balance, referral codes and chat history. Signed
 * calls are checked the way the app signs them; orders match against the book, make trades and
 * move the account's position and margin; changes are pushed to the socket's subscribers.
 */
package exchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class ExchangeServer extends Dispatcher {
    private static final double SATOSHI = 1e8;
    private static ExchangeServer shared;

    private final MockWebServer server = new MockWebServer();
    private final String dataFile;
    private final Map<String, Instrument> instruments = new LinkedHashMap<>();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Object> referralCodes = new HashMap<>();
    private final List<JSONObject> chats = new ArrayList<>();
    private final List<Subscriber> subscribers = new ArrayList<>();

    public ExchangeServer(String dataFile) {
        this.dataFile = dataFile;
    }

    /**
     * The one stand-in of this process, started on a free loopback port, with the app's setting
     * (coconut.exchange.port) pointed at it.
     */
    public static synchronized ExchangeServer shared() throws IOException {
        if (shared == null) {
            shared = new ExchangeServer("stubs/exchange.json");
            shared.start(0);
            System.setProperty("coconut.exchange.port", String.valueOf(shared.getPort()));
        }
        return shared;
    }

    public void start(int port) throws IOException {
        reset();
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), port);
    }

    public int getPort() {
        return server.getPort();
    }

    /** Drops every change and loads the data file again; open sockets are closed. */
    public synchronized void reset() throws IOException {
        for (Subscriber s : new ArrayList<>(subscribers)) {
            s.socket.close(1000, "reset");
        }
        subscribers.clear();
        instruments.clear();
        accounts.clear();
        referralCodes.clear();
        chats.clear();
        try {
            JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
            JSONArray list = data.getJSONArray("instruments");
            for (int i = 0; i < list.length(); i++) {
                Instrument inst = new Instrument(list.getJSONObject(i));
                instruments.put(inst.symbol, inst);
            }
            list = data.getJSONArray("accounts");
            for (int i = 0; i < list.length(); i++) {
                Account account = new Account(list.getJSONObject(i));
                accounts.put(account.key, account);
            }
            JSONObject codes = data.getJSONObject("referralCodes");
            for (Iterator<String> it = codes.keys(); it.hasNext(); ) {
                String code = it.next();
                referralCodes.put(code, codes.get(code));
            }
            list = data.getJSONArray("chats");
            for (int i = 0; i < list.length(); i++) {
                JSONObject c = list.getJSONObject(i);
                addChat(c.getInt("channelID"), c.getString("user"), c.getString("message"));
            }
        } catch (JSONException e) {
            throw new IOException("bad data file " + dataFile, e);
        }
    }

    // REST

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String body = request.getBody().readUtf8();
        try {
            switch (request.getMethod() + " " + url.encodedPath()) {
                case "GET /realtime":
                    return openSocket(request, url);
                case "GET /api/v1/instrument":
                    return reply(200, instruments(url));
                case "GET /api/v1/chat":
                    return reply(200, lastChats(url));
                case "POST /api/v1/chat":
                    return reply(200, postChat(auth(request, body), new JSONObject(body)));
                case "GET /api/v1/user": {
                    Account account = auth(request, body);
                    return reply(200, new JSONObject().put("id", account.id).put("username", account.username));
                }
                case "GET /api/v1/apiKey": {
                    Account account = auth(request, body);
                    JSONObject key = new JSONObject().put("id", account.key).put("permissions", account.permissions);
                    return reply(200, new JSONArray().put(key));
                }
                case "POST /api/v1/order":
                    return reply(200, placeOrder(auth(request, body), new JSONObject(body)));
                case "DELETE /api/v1/order":
                    // Only one orderID string is read, whereas BitMEX also accepts an array of
                    // order IDs.
                    return reply(200, cancelOrder(auth(request, body), new JSONObject(body).getString("orderID")));
                case "GET /api/v1/user/checkReferralCode": {
                    Object discount = referralCodes.get(url.queryParameter("referralCode"));
                    if (discount == null) {
                        throw new Refusal(404, "Referral code not found.");
                    }
                    return reply(200, discount);
                }
                default:
                    throw new Refusal(404, "Not Found");
            }
        } catch (Refusal e) {
            return error(e.status, e.getMessage());
        } catch (JSONException | RuntimeException e) {
            return error(400, "Bad request: " + e.getMessage());
        }
    }

    private static MockResponse reply(int status, Object json) {
        return new MockResponse().setResponseCode(status)
                .setHeader("Content-Type", "application/json").setBody(json.toString());
    }

    private static MockResponse error(int status, String message) {
        try {
            JSONObject error = new JSONObject().put("message", message).put("name", "HTTPError");
            return reply(status, new JSONObject().put("error", error));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The account of the api-key header, when the api-signature is HMAC-SHA256 of verb, path, nonce and body under its secret. */
    private Account auth(RecordedRequest request, String body) throws Refusal {
        return checkSignature(request.getHeader("api-key"), request.getHeader("api-nonce"),
                request.getHeader("api-signature"), request.getMethod() + request.getPath(), body);
    }

    private Account checkSignature(String key, String nonce, String signature, String verbAndPath, String body) throws Refusal {
        Account account = key == null ? null : accounts.get(key);
        if (account == null) {
            throw new Refusal(401, "Invalid API Key.");
        }
        // Any nonce is accepted here, even a repeated one, whereas BitMEX requires each api-nonce
        // to be higher than the last one used with that key.
        if (nonce == null || signature == null || !signature.equals(hmac(account.secret, verbAndPath + nonce + body))) {
            throw new Refusal(401, "Signature not valid.");
        }
        return account;
    }

    static String hmac(String secret, String message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(message.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONArray instruments(HttpUrl url) throws JSONException {
        String filter = url.queryParameter("filter");
        // Only the filter's state key is read and any other key is ignored, whereas BitMEX filters
        // on any field of the instrument. Each row also carries just symbol and tickSize, not the
        // full instrument record.
        String state = filter == null ? null : new JSONObject(filter).optString("state", null);
        JSONArray list = new JSONArray();
        for (Instrument inst : instruments.values()) {
            if (state == null || state.equals(inst.state)) {
                list.put(new JSONObject().put("symbol", inst.symbol).put("tickSize", inst.tickSize));
            }
        }
        return list;
    }

    private JSONArray lastChats(HttpUrl url) {
        int channel = (int) Double.parseDouble(url.queryParameter("channelID"));
        int count = (int) Double.parseDouble(url.queryParameter("count"));
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject chat : chats) {
            if (chat.optInt("channelID") == channel) {
                found.add(chat);
            }
        }
        found = found.subList(Math.max(0, found.size() - count), found.size());
        if (Boolean.parseBoolean(url.queryParameter("reverse"))) {
            Collections.reverse(found);
        }
        return new JSONArray(found);
    }

    private JSONObject addChat(int channel, String user, String message) throws JSONException {
        JSONObject chat = new JSONObject().put("id", chats.size() + 1).put("time", now()).put("user", user)
                .put("message", message).put("html", message).put("fromBot", false).put("channelID", channel);
        chats.add(chat);
        return chat;
    }

    private JSONObject postChat(Account account, JSONObject params) throws JSONException, Refusal {
        String message = params.optString("message", "");
        if (message.trim().isEmpty()) {
            throw new Refusal(400, "Message is empty.");
        }
        int channel = params.getInt("channelID");
        JSONObject chat = addChat(channel, account.username, message);
        publish("chat:" + channel, null, "chat", "insert", new JSONArray().put(chat));
        return chat;
    }

    // orders

    private JSONObject placeOrder(Account account, JSONObject params) throws JSONException, Refusal {
        Instrument inst = instruments.get(params.optString("symbol"));
        if (inst == null || !"Open".equals(inst.state)) {
            throw new Refusal(400, "Invalid symbol.");
        }
        String side = params.optString("side");
        if (!side.equals("Buy") && !side.equals("Sell")) {
            throw new Refusal(400, "Invalid side.");
        }
        long qty = params.optLong("orderQty", 0);
        if (qty <= 0) {
            throw new Refusal(400, "Invalid orderQty.");
        }
        Double price = params.isNull("price") ? null : Double.valueOf(params.getString("price"));
        if (price != null && (price <= 0 || Math.abs(price / inst.tickSize - Math.rint(price / inst.tickSize)) > 1e-6)) {
            throw new Refusal(400, "Invalid price tickSize.");
        }

        Order order = new Order(inst.symbol, side, price, qty);
        account.orders.put(order.id, order);
        Map<Account, Set<String>> touched = new LinkedHashMap<>();
        touched.put(account, new LinkedHashSet<>(Collections.singleton(order.id)));
        Set<String> newPositions = new LinkedHashSet<>();
        JSONArray trades = new JSONArray();

        TreeMap<Double, Deque<Resting>> opposite = order.isBuy() ? inst.asks : inst.bids;
        while (order.leaves() > 0 && !opposite.isEmpty()) {
            Map.Entry<Double, Deque<Resting>> best = opposite.firstEntry();
            double px = best.getKey();
            if (price != null && (order.isBuy() ? px > price : px < price)) {
                break;
            }
            Resting maker = best.getValue().peekFirst();
            long q = Math.min(order.leaves(), maker.qty);
            maker.qty -= q;
            if (maker.qty == 0) {
                best.getValue().pollFirst();
                if (best.getValue().isEmpty()) {
                    opposite.remove(px);
                }
            }
            order.fill(q, px);
            fillPosition(account, inst.symbol, order.isBuy() ? q : -q, px, newPositions);
            if (maker.order != null) {
                maker.order.fill(q, px);
                fillPosition(maker.account, inst.symbol, order.isBuy() ? -q : q, px, newPositions);
                touched.computeIfAbsent(maker.account, a -> new LinkedHashSet<>()).add(maker.order.id);
            }
            JSONObject trade = new JSONObject().put("timestamp", now()).put("symbol", inst.symbol)
                    .put("side", side).put("size", q).put("price", px);
            inst.trades.add(trade);
            trades.put(trade);
        }
        if (order.leaves() > 0) {
            if (price == null) {
                order.status = "Canceled";
            } else {
                (order.isBuy() ? inst.bids : inst.asks).computeIfAbsent(price, p -> new ArrayDeque<>())
                        .add(new Resting(order, account, order.leaves()));
            }
        }

        publish("orderBook10:" + inst.symbol, null, "orderBook10", "update", new JSONArray().put(inst.book10()));
        if (trades.length() > 0) {
            publish("trade:" + inst.symbol, null, "trade", "insert", trades);
        }
        for (Map.Entry<Account, Set<String>> entry : touched.entrySet()) {
            Account a = entry.getKey();
            for (String id : entry.getValue()) {
                String action = id.equals(order.id) ? "insert" : "update";
                publish("order", a, "order", action, new JSONArray().put(a.orders.get(id).toJson()));
            }
            Position p = a.positions.get(inst.symbol);
            if (p != null) {
                String action = newPositions.contains(a.key) ? "insert" : "update";
                publish("position", a, "position", action, new JSONArray().put(p.toJson(this, a)));
            }
            publish("margin", a, "margin", "update", new JSONArray().put(margin(a)));
        }
        return order.toJson();
    }

    private JSONArray cancelOrder(Account account, String orderID) throws JSONException, Refusal {
        Order order = account.orders.get(orderID);
        if (order == null || !order.isOpen()) {
            throw new Refusal(400, "Unable to cancel order: not found or not open.");
        }
        Instrument inst = instruments.get(order.symbol);
        TreeMap<Double, Deque<Resting>> side = order.isBuy() ? inst.bids : inst.asks;
        Deque<Resting> level = side.get(order.price);
        level.removeIf(r -> r.order == order);
        if (level.isEmpty()) {
            side.remove(order.price);
        }
        order.status = "Canceled";
        publish("orderBook10:" + inst.symbol, null, "orderBook10", "update", new JSONArray().put(inst.book10()));
        publish("order", account, "order", "update", new JSONArray().put(order.toJson()));
        publish("margin", account, "margin", "update", new JSONArray().put(margin(account)));
        return new JSONArray().put(order.toJson());
    }

    /** Inverse contracts: a contract is worth 1/price XBT, so entry prices average harmonically. */
    private void fillPosition(Account account, String symbol, long signedQty, double price, Set<String> newPositions) {
        Position p = account.positions.get(symbol);
        if (p == null) {
            p = new Position(symbol);
            account.positions.put(symbol, p);
            newPositions.add(account.key);
        }
        if (p.qty == 0 || Long.signum(p.qty) == Long.signum(signedQty)) {
            long total = Math.abs(p.qty) + Math.abs(signedQty);
            double value = (p.qty == 0 ? 0 : Math.abs(p.qty) / p.entry) + Math.abs(signedQty) / price;
            p.entry = total / value;
            p.qty += signedQty;
            return;
        }
        long closed = Math.min(Math.abs(p.qty), Math.abs(signedQty));
        // Realised profit enters the wallet balance at once, and no fill pays a fee. BitMEX
        // charges trading fees and moves realised PnL to the wallet at its daily settlement.
        account.walletBalance += Math.round(Long.signum(p.qty) * closed * (1 / p.entry - 1 / price) * SATOSHI);
        p.qty += signedQty;
        if (Long.signum(p.qty) == Long.signum(signedQty)) {
            p.entry = price;
        }
    }

    /**
     * Marks at the mid of best ask and best bid, else at the last trade, else at the fallback.
     * BitMEX instead marks at a fair price built from its index price plus a funding basis, not
     * from its own book.
     */
    private double markPrice(String symbol, double fallback) {
        Instrument inst = instruments.get(symbol);
        if (!inst.asks.isEmpty() && !inst.bids.isEmpty()) {
            return (inst.asks.firstKey() + inst.bids.firstKey()) / 2;
        }
        return inst.trades.isEmpty() ? fallback : inst.trades.get(inst.trades.size() - 1).optDouble("price");
    }

    private JSONObject margin(Account account) throws JSONException {
        long unrealised = 0;
        double positionMargin = 0;
        double exposure = 0;
        for (Position p : account.positions.values()) {
            if (p.qty != 0) {
                double mark = markPrice(p.symbol, p.entry);
                unrealised += p.unrealisedPnl(mark);
                positionMargin += Math.abs(p.qty) / p.entry / account.leverage * SATOSHI;
                exposure += Math.abs(p.qty) / mark * SATOSHI;
            }
        }
        double orderMargin = 0;
        for (Order o : account.orders.values()) {
            if (o.isOpen()) {
                orderMargin += o.leaves() / o.price / account.leverage * SATOSHI;
            }
        }
        long marginBalance = account.walletBalance + unrealised;
        return new JSONObject().put("account", account.id)
                .put("walletBalance", account.walletBalance)
                .put("unrealisedPnl", unrealised)
                .put("marginBalance", marginBalance)
                .put("maintMargin", Math.round(positionMargin))
                .put("initMargin", Math.round(orderMargin))
                .put("availableMargin", Math.round(marginBalance - positionMargin - orderMargin))
                .put("marginUsedPcnt", (positionMargin + orderMargin) / marginBalance)
                .put("marginLeverage", exposure / marginBalance);
    }

    // realtime

    private MockResponse openSocket(RecordedRequest request, HttpUrl url) {
        Set<String> topics = new LinkedHashSet<>();
        String subscribe = url.queryParameter("subscribe");
        if (subscribe != null) {
            Collections.addAll(topics, subscribe.split(","));
        }
        Account account = null;
        String refusal = null;
        if (url.queryParameter("api-key") != null) {
            try {
                account = checkSignature(url.queryParameter("api-key"), url.queryParameter("api-nonce"),
                        url.queryParameter("api-signature"), "GET" + url.encodedPath(), "");
            } catch (Refusal e) {
                refusal = e.getMessage();
            }
        }
        if (account == null) {
            topics.removeAll(Arrays.asList("order", "position", "margin"));
        }
        return new MockResponse().withWebSocketUpgrade(new Subscriber(topics, account, refusal));
    }

    /**
     * No welcome info message and no subscribe success replies come before the partials. Each
     * partial carries only table, action and data, without the keys, types and filter fields that
     * BitMEX adds.
     */
    private synchronized void sendPartials(Subscriber s) throws JSONException {
        if (s.refusal != null) {
            s.socket.send(new JSONObject().put("status", 401).put("error", s.refusal).toString());
        }
        for (String topic : s.topics) {
            String[] parts = topic.split(":");
            JSONArray data = new JSONArray();
            switch (parts[0]) {
                case "orderBook10":
                    data.put(instruments.get(parts[1]).book10());
                    break;
                case "trade":
                    List<JSONObject> trades = instruments.get(parts[1]).trades;
                    data = new JSONArray(trades.subList(Math.max(0, trades.size() - 12), trades.size()));
                    break;
                case "order":
                    for (Order o : s.account.orders.values()) {
                        data.put(o.toJson());
                    }
                    break;
                case "position":
                    for (Position p : s.account.positions.values()) {
                        data.put(p.toJson(this, s.account));
                    }
                    break;
                case "margin":
                    data.put(margin(s.account));
                    break;
                default:
                    break; // chat history comes through GET chat
            }
            s.socket.send(table(parts[0], "partial", data));
        }
        subscribers.add(s);
    }

    private void publish(String topic, Account account, String table, String action, JSONArray data) throws JSONException {
        String message = table(table, action, data);
        for (Subscriber s : subscribers) {
            if (s.topics.contains(topic) && (account == null || account == s.account)) {
                s.socket.send(message);
            }
        }
    }

    private static String table(String table, String action, JSONArray data) throws JSONException {
        return new JSONObject().put("table", table).put("action", action).put("data", data).toString();
    }

    private synchronized void drop(Subscriber s) {
        subscribers.remove(s);
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private final class Subscriber extends WebSocketListener {
        final Set<String> topics;
        final Account account;
        final String refusal;
        WebSocket socket;

        Subscriber(Set<String> topics, Account account, String refusal) {
            this.topics = topics;
            this.account = account;
            this.refusal = refusal;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            socket = webSocket;
            try {
                sendPartials(this);
            } catch (JSONException e) {
                webSocket.close(1011, e.getMessage());
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            drop(this);
            webSocket.close(1000, reason);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            drop(this);
        }
    }

    // state

    private static final class Refusal extends Exception {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static final class Instrument {
        final String symbol;
        final double tickSize;
        final String state;
        final TreeMap<Double, Deque<Resting>> asks = new TreeMap<>();
        final TreeMap<Double, Deque<Resting>> bids = new TreeMap<>(Collections.reverseOrder());
        final List<JSONObject> trades = new ArrayList<>();

        Instrument(JSONObject json) throws JSONException {
            symbol = json.getString("symbol");
            tickSize = json.getDouble("tickSize");
            state = json.getString("state");
            load(json.getJSONArray("asks"), asks);
            load(json.getJSONArray("bids"), bids);
            JSONArray list = json.getJSONArray("trades");
            for (int i = 0; i < list.length(); i++) {
                JSONArray t = list.getJSONArray(i);
                trades.add(new JSONObject().put("timestamp", now()).put("symbol", symbol)
                        .put("side", t.getString(2)).put("size", t.getLong(1)).put("price", t.getDouble(0)));
            }
        }

        private static void load(JSONArray levels, TreeMap<Double, Deque<Resting>> side) throws JSONException {
            for (int i = 0; i < levels.length(); i++) {
                JSONArray level = levels.getJSONArray(i);
                side.computeIfAbsent(level.getDouble(0), p -> new ArrayDeque<>())
                        .add(new Resting(null, null, level.getLong(1)));
            }
        }

        JSONObject book10() throws JSONException {
            return new JSONObject().put("symbol", symbol).put("asks", levels(asks)).put("bids", levels(bids))
                    .put("timestamp", now());
        }

        private static JSONArray levels(TreeMap<Double, Deque<Resting>> side) throws JSONException {
            JSONArray list = new JSONArray();
            for (Map.Entry<Double, Deque<Resting>> level : side.entrySet()) {
                long size = 0;
                for (Resting r : level.getValue()) {
                    size += r.qty;
                }
                list.put(new JSONArray().put(level.getKey()).put(size));
                if (list.length() == 10) {
                    break;
                }
            }
            return list;
        }
    }

    /** Size resting at a price level: an account's order, or the book's own liquidity (order null). */
    private static final class Resting {
        final Order order;
        final Account account;
        long qty;

        Resting(Order order, Account account, long qty) {
            this.order = order;
            this.account = account;
            this.qty = qty;
        }
    }

    private static final class Account {
        final String id;
        final String username;
        final String key;
        final String secret;
        final JSONArray permissions;
        final int leverage;
        long walletBalance;
        final Map<String, Position> positions = new LinkedHashMap<>();
        final Map<String, Order> orders = new LinkedHashMap<>();

        Account(JSONObject json) throws JSONException {
            id = json.getString("id");
            username = json.getString("username");
            key = json.getString("key");
            secret = json.getString("secret");
            permissions = json.getJSONArray("permissions");
            leverage = json.getInt("leverage");
            walletBalance = json.getLong("walletBalance");
        }
    }

    private static final class Order {
        final String id = UUID.randomUUID().toString();
        final String symbol;
        final String side;
        final Double price;
        final long qty;
        long cumQty;
        double filledValue;
        String status = "New";
        String timestamp = now();

        Order(String symbol, String side, Double price, long qty) {
            this.symbol = symbol;
            this.side = side;
            this.price = price;
            this.qty = qty;
        }

        boolean isBuy() {
            return side.equals("Buy");
        }

        long leaves() {
            return status.equals("Canceled") ? 0 : qty - cumQty;
        }

        boolean isOpen() {
            return status.equals("New") || status.equals("Partially Filled");
        }

        void fill(long q, double px) {
            cumQty += q;
            filledValue += q * px;
            status = cumQty == qty ? "Filled" : "Partially Filled";
            timestamp = now();
        }

        JSONObject toJson() throws JSONException {
            return new JSONObject().put("orderID", id).put("symbol", symbol).put("side", side)
                    .put("ordType", price == null ? "Market" : "Limit").put("ordStatus", status)
                    .put("price", price == null ? JSONObject.NULL : price).put("orderQty", qty)
                    .put("leavesQty", leaves()).put("cumQty", cumQty)
                    .put("avgPx", cumQty == 0 ? JSONObject.NULL : filledValue / cumQty)
                    .put("stopPx", JSONObject.NULL).put("timestamp", timestamp);
        }
    }

    private static final class Position {
        final String symbol;
        long qty;
        double entry;

        Position(String symbol) {
            this.symbol = symbol;
        }

        long unrealisedPnl(double mark) {
            return Math.round(qty * (1 / entry - 1 / mark) * SATOSHI);
        }

        /** Liquidation where the loss eats the position's initial margin (1 / leverage). */
        JSONObject toJson(ExchangeServer exchange, Account account) throws JSONException {
            JSONObject json = new JSONObject().put("account", account.id).put("symbol", symbol).put("currentQty", qty);
            if (qty == 0) {
                return json.put("avgEntryPrice", JSONObject.NULL).put("unrealisedPnl", 0).put("liquidationPrice", JSONObject.NULL);
            }
            double lev = account.leverage;
            // Maintenance margin, funding and fees are ignored here, though BitMEX counts them, so
            // this price lies further from entry than the exchange's would.
            double liquidation = qty > 0 ? entry * lev / (lev + 1) : entry * lev / (lev - 1);
            return json.put("avgEntryPrice", entry)
                    .put("unrealisedPnl", unrealisedPnl(exchange.markPrice(symbol, entry)))
                    .put("liquidationPrice", liquidation);
        }
    }
}
