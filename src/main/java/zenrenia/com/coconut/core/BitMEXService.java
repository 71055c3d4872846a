/*
 * Keeps a single client for the exchange. It makes REST calls through a Retrofit interface
 * (authentication checks, symbol lookup, chat, order placement and cancellation) and holds one
 * WebSocket stream whose messages it parses into in-memory caches. Callers get the instance
 * through instance(), register listeners by key, and call connectSocket. Stream messages then
 * update the order book, trades, chats, positions, orders and wallet, and listeners are notified
 * for the trade, chat, position and order tables. The user, symbols, listeners, channel and
 * currency are static and shared. Most REST results go back as Handler messages whose what is
 * RESP_SUCCESS, RESP_ERROR or RESP_FAIL, with an "ErrMsg" bundle entry; authentication results go
 * to listeners instead.
 */
package zenrenia.com.coconut.core;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import zenrenia.com.coconut.common.AuthGenerator;
import zenrenia.com.coconut.common.Utils;
import zenrenia.com.coconut.core.params.ChatParams;
import zenrenia.com.coconut.core.params.OrderCancelParams;
import zenrenia.com.coconut.core.params.OrderParams;
import zenrenia.com.coconut.data.BitMEXBook;
import zenrenia.com.coconut.data.BitMEXChat;
import zenrenia.com.coconut.data.BitMEXOrder;
import zenrenia.com.coconut.data.BitMEXPosition;
import zenrenia.com.coconut.data.BitMEXSymbol;
import zenrenia.com.coconut.data.BitMEXTrade;
import zenrenia.com.coconut.data.BitMEXUser;
import zenrenia.com.coconut.data.BitMEXWallet;
import zenrenia.com.coconut.data.Depth;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Extends WebSocketListener so that the singleton itself receives the socket callbacks;
 * connectSocket passes the static instance as the listener.
 */
public class BitMEXService extends WebSocketListener {
    /**
     * Created lazily by instance() and never replaced afterwards.
     */
    private static BitMEXService service;
    /**
     * Assigned only in the constructor, so every call through it, including those from the static
     * AuthenticationTask, needs instance() to have run first.
     */
    private static BitMEXInterface api;
    /**
     * Keyed by a caller-chosen string, so adding again under the same key replaces the earlier
     * listener; each broadcast loops over the values.
     */
    private static HashMap<String, BitMEXListener> listener = new HashMap<>();
    /**
     * Holds the API key, secret, account id, username and permissions; clearAuthentication swaps
     * in a fresh object.
     */
    private static BitMEXUser user;

    // trollbox channel
    private static int currentChannel = 1;

    // currency
    private static String currentCurrency = "XBTUSD";

    // symbol
    private static BitMEXSymbol defaultSymbol = new BitMEXSymbol();
    /**
     * Maps instrument name to symbol data; AuthenticationTask refills it, and getSymbol falls back
     * to defaultSymbol when a name is missing.
     */
    private static HashMap<String, BitMEXSymbol> symbols = new HashMap<>();

    // socket
    private WebSocket socket;
    /**
     * connecting stays true from connectSocket until onOpen, and connected from onOpen until a
     * close; both flags are changed while holding the monitor of connecting.
     */
    private final AtomicBoolean connecting = new AtomicBoolean(false);
    private final AtomicBoolean connected = new AtomicBoolean(false);

    // data
    private BitMEXBook orderbook = new BitMEXBook();
    /**
     * Newest trade first, capped at 12 entries by parseTrading.
     */
    private ArrayList<BitMEXTrade> trades = new ArrayList<>();
    /**
     * Oldest message first; parseChat trims it to the last 60.
     */
    private ArrayList<BitMEXChat> chats = new ArrayList<>();
    private HashMap<String, BitMEXPosition> positions = new HashMap<>();
    /**
     * A LinkedHashMap keeps orders in the sequence the stream first inserted them, and updates
     * keep their position.
     */
    private LinkedHashMap<String, BitMEXOrder> orders = new LinkedHashMap<>();
    private BitMEXWallet wallet = new BitMEXWallet();

    // message type
    private static final String TABLE_BOOK = "orderBook10";
    private static final String TABLE_TRADE = "trade";
    private static final String TABLE_CHAT = "chat";

    // private message type
    private static final String TABLE_POSITION = "position";
    private static final String TABLE_ORDER = "order";
    private static final String TABLE_MARGIN = "margin";

    // handler result codes
    public static final int RESP_SUCCESS = 0;
    public static final int RESP_ERROR = 1;
    public static final int RESP_FAIL = -1;

    // endpoints and request header
    // -Dcoconut.exchange.port=N points both at an exchange on this machine's loopback, port N
    private static final String EXCHANGE_PORT = System.getProperty("coconut.exchange.port");
    /**
     * Both URLs are fixed when the class loads. The REST base ends with "/" because Retrofit
     * requires that to resolve relative paths.
     */
    private static final String BASE_REST_URL = EXCHANGE_PORT == null ? "https://www.bitmex.com/api/v1/" : "http://127.0.0.1:" + EXCHANGE_PORT + "/api/v1/";
    private static final String BASE_SOCK_URL = EXCHANGE_PORT == null ? "wss://www.bitmex.com/realtime" : "ws://127.0.0.1:" + EXCHANGE_PORT + "/realtime";
    /**
     * These names are the keys of the map built by getAuthHeaderMap and the parameter names in the
     * query built by getAuthQuery.
     */
    private static final String HEADER_NONCE = "api-nonce";
    private static final String HEADER_SIGNATURE = "api-signature";
    private static final String HEADER_KEY = "api-key";

    /**
     * Synchronized so that two threads calling it first at the same time still create only one
     * instance.
     */
    public static synchronized BitMEXService instance() {
        if (service == null) {
            service = new BitMEXService();
        }

        return service;
    }

    /**
     * Builds the Retrofit client with a Gson converter. The constructor runs once, so api and user
     * are set up before any other method can be used.
     */
    private BitMEXService() {
        final OkHttpClient client = new OkHttpClient();
        final Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(BASE_REST_URL)
                .client(client)
                .build();

        api = retrofit.create(BitMEXInterface.class);
        user = new BitMEXUser();
    }

    public boolean isConnected() {
        return connected.get();
    }

    public void addListener(String key, BitMEXListener listener) {
        BitMEXService.listener.put(key, listener);
    }

    public void removeListener(String key) {
        BitMEXService.listener.remove(key);
    }

    /**
     * Needs both a key and a username. The username is set only by AuthenticationTask after the
     * user and key requests both succeed, so a newly entered key counts once that task has
     * finished.
     */
    public static boolean isAuthenticated() {
        return user.hasApiKey() && !TextUtils.isEmpty(user.getUsername());
    }

    /**
     * Loads the stored key pair from PrefService and checks it in the background; the outcome
     * reaches listeners through onAuthenticationChanged with TASK_CHECK.
     */
    public void setAuthentication() {
        final HashMap<String, String> authMap = PrefService.instance().decrypt();
        final String apiKey = authMap.get(PrefService.Alias.KEY);
        final String apiSecret = authMap.get(PrefService.Alias.SECRET);
        user.setAuthentication(apiKey, apiSecret);
        new AuthenticationTask(AuthenticationTask.TASK_CHECK).execute();
    }

    /**
     * Saves the pair encrypted before it is checked, so a failed check does not remove it here;
     * listeners get the result with TASK_REGISTER.
     */
    public void setAuthentication(String apiKey, String apiSecret) {
        PrefService.instance().encrypt(apiKey, apiSecret);
        user.setAuthentication(apiKey, apiSecret);
        new AuthenticationTask(AuthenticationTask.TASK_REGISTER).execute();
    }

    /**
     * Wipes the stored pair and the in-memory user, then runs the task so that listeners receive
     * TASK_UNREGISTER; the symbol list is refreshed as part of that run.
     */
    public void clearAuthentication() {
        PrefService.instance().clearApiStore();
        user = new BitMEXUser();
        new AuthenticationTask(AuthenticationTask.TASK_UNREGISTER).execute();
    }

    /**
     * Runs the REST checks off the main thread. The task code is only echoed back to listeners and
     * does not change what doInBackground does.
     */
    public static class AuthenticationTask extends AsyncTask<Void, Void, Boolean> {
        public static final int TASK_CHECK = 1;
        public static final int TASK_REGISTER = 2;
        public static final int TASK_UNREGISTER = 3;
        private int task;

        AuthenticationTask(int task) {
            this.task = task;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Becomes true only after both account requests succeed and their bodies parse; every
            // other path returns false.
            boolean result = false;

            try {
                // refresh symbols
                final Response<ResponseBody> s = checkSymbols();
                if (s.isSuccessful()) {
                    final Type type = new TypeToken<ArrayList<BitMEXSymbol>>(){}.getType();
                    final ArrayList<BitMEXSymbol> symbolArrayList
                            = new Gson().fromJson(s.body().string(), type);
                    // The map is replaced only when the parse yields a list, so a failed request
                    // or a null result keeps the old symbols.
                    if (symbolArrayList != null) {
                        // Cleared and refilled by name; if a name repeats, the later entry wins.
                        symbols.clear();
                        for (BitMEXSymbol symbol : symbolArrayList) {
                            symbols.put(symbol.name, symbol);
                        }
                    }
                }

                // Without a key, the run ends here with false after the symbol refresh.
                if (!user.hasApiKey()) {
                    return result;
                }

                // The two signed requests run one after the other on this background thread, and
                // each gets its own nonce from getAuthHeaderMap.
                final Response<ResponseBody> u = checkUser();
                final Response<ResponseBody> k = checkKey();
                if (u.isSuccessful() && k.isSuccessful()) {
                    final JSONObject userObj = new JSONObject(u.body().string());
                    final String id = userObj.getString("id");
                    final String name = userObj.getString("username");
                    user.setData(id, name);

                    final JSONArray keysArr = new JSONArray(k.body().string());
                    // Looks for the key entry whose id equals our key and copies its permissions.
                    // If none matches, the permissions are left as they were, but the result still
                    // becomes true.
                    for (int i = 0; i < keysArr.length(); i++) {
                        final JSONObject keyObj = keysArr.getJSONObject(i);
                        if (user.getApiKey().equals(keyObj.getString("id"))) {
                            user.setPermissions(keyObj.getJSONArray("permissions"));
                            break;
                        }
                    }

                    result = true;
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            for (BitMEXListener l : listener.values()) {
                l.onAuthenticationChanged(task, success);
            }
        }

        /**
         * Signs GET "/api/v1/apiKey" with no body. It is only called after the hasApiKey check, so
         * the header map holds all three entries and the unboxing casts succeed.
         */
        private Response<ResponseBody> checkKey() throws IOException {
            final HashMap<String, Object> header = getAuthHeaderMap("GET", "/api/v1/apiKey", null);
            final long nonce = (long) header.get(HEADER_NONCE);
            final String apiKey = (String) header.get(HEADER_KEY);
            final String signature = (String) header.get(HEADER_SIGNATURE);
            return api.getApiKey(nonce, signature, apiKey).execute();
        }

        /**
         * Same signing pattern as checkKey, for GET "/api/v1/user"; the endpoint string must match
         * the path the request actually hits.
         */
        private Response<ResponseBody> checkUser() throws IOException {
            final HashMap<String, Object> header = getAuthHeaderMap("GET", "/api/v1/user", null);
            final long nonce = (long) header.get(HEADER_NONCE);
            final String apiKey =  (String) header.get(HEADER_KEY);
            final String signature =  (String) header.get(HEADER_SIGNATURE);
            return api.getUser(nonce, signature, apiKey).execute();
        }

        /**
         * Sends a filter of state Open and a column list of symbol and tickSize, both as JSON text
         * in the query.
         */
        private Response<ResponseBody> checkSymbols() throws IOException {
            final JSONObject filter = new JSONObject();
            // put on a new object with a non-null value does not fail in practice; the catch only
            // satisfies the checked exception.
            try {
                filter.put("state", "Open");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            final JSONArray columns = new JSONArray();
            columns.put("symbol");
            columns.put("tickSize");

            return api.getInstrument(filter.toString(), columns.toString()).execute();
        }
    }

    /**
     * Unsigned request. The Handler gets only a what code, with no bundle, and a null Handler
     * makes the call fire-and-forget.
     */
    public void checkReferral(String referral, final Handler handler) {
        api.checkReferral(referral).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (handler != null) {
                    int statusCode = response.isSuccessful() ? RESP_SUCCESS : RESP_ERROR;

                    handler.obtainMessage(statusCode).sendToTarget();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (handler != null) {
                    handler.obtainMessage(RESP_FAIL).sendToTarget();
                }
            }
        });
    }

    /**
     * Asks for the last amount messages of the current channel and appends them to chats. This
     * list is not trimmed here; the 60-entry cap applies on the next stream chat message.
     */
    private void fetchLastChats(final int amount) {
        api.getChat(true, amount, currentChannel).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                        final Type type = new TypeToken<ArrayList<BitMEXChat>>(){}.getType();
                        final ArrayList<BitMEXChat> chatArrayList
                                = new Gson().fromJson(response.body().string(), type);
                        if (chatArrayList != null) {
                            chats.addAll(chatArrayList);
                        }

                        // Listeners are notified only after a successful response; parse
                        // exceptions are printed and swallowed.
                        for (BitMEXListener l : listener.values()) {
                            l.onReceiveChat();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    /**
     * The JSON body feeds only the signature, while the request sends ChatParams, so both must
     * carry the same channelID and message.
     */
    public void sendChat(String message, final Handler handler) {
        final JSONObject body = new JSONObject();
        try {
            body.put("channelID", currentChannel);
            body.put("message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Requires a stored API key: the casts below expect all three header entries to be
        // present.
        final HashMap<String, Object> header = getAuthHeaderMap("POST", "/api/v1/chat", body);
        final long nonce = (long) header.get(HEADER_NONCE);
        final String apiKey = (String) header.get(HEADER_KEY);
        final String signature = (String) header.get(HEADER_SIGNATURE);
        final ChatParams params = new ChatParams();
        params.message = message;
        params.channelID = currentChannel;

        api.sendChat(nonce, signature, apiKey, params).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (handler != null) {
                    int statusCode = response.isSuccessful() ? RESP_SUCCESS : RESP_ERROR;
                    // Stays empty on success; on an HTTP error it is filled from error.message in
                    // the error body when that parses.
                    String message = "";

                    if (statusCode != RESP_SUCCESS) {
                        try {
                            final JSONObject errorObj = new JSONObject(response.errorBody().string());
                            message = errorObj.getJSONObject("error").getString("message");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    // "ErrMsg" is always set, as an empty string on success, so receivers can read
                    // it without a null check.
                    final Bundle bundle = new Bundle();
                    bundle.putString("ErrMsg", message);
                    final Message msg = handler.obtainMessage(statusCode);
                    msg.setData(bundle);
                    msg.sendToTarget();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (handler != null) {
                    final Message msg = handler.obtainMessage(RESP_FAIL);
                    final Bundle bundle = new Bundle();
                    // A transport failure gets fixed text instead of a server message.
                    bundle.putString("ErrMsg", "REST API FAIL");
                    msg.setData(bundle);
                    msg.sendToTarget();
                }
            }
        });
    }

    /**
     * Precondition: type must not be null. The price is formatted to the decimals that
     * countFloatingPoints gives for the symbol, using defaultSymbol if the name is unknown. For
     * example, 2 gives "%.2f", and 6543.216 is sent as "6543.22". Locale.US keeps a dot as the
     * decimal separator on any device.
     */
    public void createOrder(String symbol, String side, int amount, Double price, String type, final Handler handler) {
        final int points = getSymbol(symbol).countFloatingPoints();
        final String sp = "%." + points + "f";

        final JSONObject body = new JSONObject();
        try {
            body.put("orderQty", amount);
            // Only "Limit" sends a price. org.json removes a key when put receives null, so for
            // other types the signed body has no price field at all.
            if (type.equals("Limit")) {
                body.put("price", String.format(Locale.US, sp, price));
            } else {
                body.put("price", null);
            }
            body.put("side", side);
            body.put("symbol", symbol);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final HashMap<String, Object> header = getAuthHeaderMap("POST", "/api/v1/order", body);
        final long nonce = (long) header.get(HEADER_NONCE);
        final String apiKey = (String) header.get(HEADER_KEY);
        final String signature = (String) header.get(HEADER_SIGNATURE);
        // The params mirror the signed body field for field. Gson leaves out null fields by
        // default, so a null price is omitted here too and the two stay in step.
        final OrderParams params = new OrderParams();
        params.symbol = symbol;
        params.side = side;
        if (type.equals("Limit")) {
            params.price = String.format(Locale.US, sp, price);
        } else {
            params.price = null;
        }
        params.orderQty = amount;

        api.createOrder(nonce, signature, apiKey, params).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (handler != null) {
                    int statusCode = response.isSuccessful() ? RESP_SUCCESS : RESP_ERROR;
                    String message = "";
                    // Stays null on errors, so "successMsg" in the bundle can be null.
                    BitMEXOrder order = null;

                    if (statusCode != RESP_SUCCESS) {
                        try {
                            final JSONObject errorObj = new JSONObject(response.errorBody().string());
                            if (errorObj != null && !errorObj.isNull("error")) {
                                message = errorObj.getJSONObject("error").getString("message");
                            }
                        } catch (JSONException | IOException e) {
                            e.printStackTrace();
                        }
                    } else if (statusCode == RESP_SUCCESS) {
                        try {
                            final JSONObject successObj = new JSONObject(response.body().string());
                            if (successObj != null) {
                                // A missing orderID or symbol throws JSONException; order then
                                // stays null although the status sent is still RESP_SUCCESS.
                                final String id = successObj.getString("orderID");
                                final String symbol = successObj.getString("symbol");
                                final String side = successObj.isNull("side") ? null : successObj.getString("side");
                                final String status = successObj.isNull("ordStatus") ? null : successObj.getString("ordStatus");
                                final Double price = successObj.isNull("price") ? null : successObj.getDouble("price");
                                final Integer qty = successObj.isNull("orderQty") ? null : successObj.getInt("orderQty");
                                final Double stopPx = successObj.isNull("stopPx") ? null : successObj.getDouble("stopPx");
                                final Double avgPx = successObj.isNull("avgPx") ? null : successObj.getDouble("avgPx");
                                final Integer cumQty = successObj.isNull("cumQty") ? null : successObj.getInt("cumQty");
                                final String rawTimestamp = successObj.isNull("timestamp") ? null : successObj.getString("timestamp");
                                final Date timestamp = Utils.convertTimestamp(rawTimestamp);
                                order = new BitMEXOrder(id, symbol, side, status, price, qty, stopPx, avgPx, cumQty, timestamp);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    final Bundle bundle = new Bundle();
                    bundle.putString("ErrMsg", message);
                    // putSerializable requires BitMEXOrder to be Serializable; receivers read it
                    // under "successMsg".
                    bundle.putSerializable("successMsg", order);
                    final Message msg = handler.obtainMessage(statusCode);
                    msg.setData(bundle);
                    msg.sendToTarget();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (handler != null) {
                    final Message msg = handler.obtainMessage(RESP_FAIL);
                    final Bundle bundle = new Bundle();
                    bundle.putString("ErrMsg", "REST API FAIL");
                    msg.setData(bundle);
                    msg.sendToTarget();
                }
            }
        });
    }

    /**
     * Signs DELETE "/api/v1/order" over an orderID body, and OrderCancelParams carries the same
     * single field so the signature matches.
     */
    public void cancelOrder(String id, final Handler handler) {
        final JSONObject body = new JSONObject();
        try {
            body.put("orderID", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final HashMap<String, Object> header = getAuthHeaderMap("DELETE", "/api/v1/order", body);
        final long nonce = (long) header.get(HEADER_NONCE);
        final String apiKey = (String) header.get(HEADER_KEY);
        final String signature = (String) header.get(HEADER_SIGNATURE);
        final OrderCancelParams params = new OrderCancelParams();
        params.orderID = id;

        api.deleteOrder(nonce, signature, apiKey, params).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (handler != null) {
                    int statusCode = response.isSuccessful() ? RESP_SUCCESS : RESP_ERROR;
                    String message = "";

                    if (statusCode != RESP_SUCCESS) {
                        try {
                            final JSONObject errorObj = new JSONObject(response.errorBody().string());
                            message = errorObj.getJSONObject("error").getString("message");
                        } catch (JSONException | IOException e) {
                            e.printStackTrace();
                        }
                    }

                    final Bundle bundle = new Bundle();
                    bundle.putString("ErrMsg", message);
                    final Message msg = handler.obtainMessage(statusCode);
                    msg.setData(bundle);
                    msg.sendToTarget();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (handler != null) {
                    final Message msg = handler.obtainMessage(RESP_FAIL);
                    final Bundle bundle = new Bundle();
                    bundle.putString("ErrMsg", "REST API FAIL");
                    msg.setData(bundle);
                    msg.sendToTarget();
                }
            }
        });
    }

    /**
     * With channel 1, currency XBTUSD and no authentication, this gives
     * "subscribe=chat:1,trade:XBTUSD,orderBook10:XBTUSD". An authenticated user adds
     * ",order,position,margin".
     */
    private static String getSubscribeString() {
        ArrayList<String> subscribe = new ArrayList<>();
        subscribe.add(TABLE_CHAT + ":" + currentChannel);
        subscribe.add(TABLE_TRADE + ":" + currentCurrency);
        subscribe.add(TABLE_BOOK + ":" + currentCurrency);
        if (isAuthenticated()) {
            subscribe.add(TABLE_ORDER);
            subscribe.add(TABLE_POSITION);
            subscribe.add(TABLE_MARGIN);
        }

        return "subscribe=" + TextUtils.join(",", subscribe);
    }

    /**
     * Without a key, returns an empty map and callers' unboxing casts then fail. Otherwise it
     * signs verb, endpoint, nonce and the optional body with the secret, and stores the nonce as a
     * Long.
     */
    private static HashMap<String, Object> getAuthHeaderMap(String verb, String endpoint, JSONObject data) {
        if (!user.hasApiKey()) {
            return new HashMap<>();
        }

        final long nonce = AuthGenerator.generateNonce(5000);
        final String signature = AuthGenerator.generateSignature(user.getApiSecret(), verb, endpoint, nonce, data);

        HashMap<String, Object> headers = new HashMap<>();
        headers.put(HEADER_NONCE, nonce);
        headers.put(HEADER_SIGNATURE, signature);
        headers.put(HEADER_KEY, user.getApiKey());
        return headers;
    }

    /**
     * Gives "api-nonce=N&api-signature=S&api-key=K" when a key exists and an empty string
     * otherwise; the signature covers no body.
     */
    private static String getAuthQuery(String verb, String endpoint) {
        ArrayList<String> query = new ArrayList<>();
        if (user.hasApiKey()) {
            final long nonce = AuthGenerator.generateNonce(5000);
            final String signature = AuthGenerator.generateSignature(user.getApiSecret(), verb, endpoint, nonce, null);

            query.add(HEADER_NONCE + "=" + nonce);
            query.add(HEADER_SIGNATURE + "=" + signature);
            query.add(HEADER_KEY + "=" + user.getApiKey());
        }

        return TextUtils.join("&", query);
    }

    /**
     * Resets both flags under the lock, then drops every cache. The book and wallet are replaced
     * with new objects, so references callers hold from the getters go stale.
     */
    public void closeSocket(boolean force) {
        synchronized (connecting) {
            connecting.set(false);
            connected.set(false);
        }

        orderbook = new BitMEXBook();
        trades.clear();
        chats.clear();
        positions.clear();
        orders.clear();
        wallet = new BitMEXWallet();

        // Closes with code 1000 and reason "force" or null. onClosed reconnects when the reason it
        // receives is empty, and changeChannel and changeCurrency pass false for that reason.
        if (socket != null) {
            socket.close(1000, force ? "force" : null);
        }
        // Nulling the field keeps a later close from touching this socket again.
        socket = null;
    }

    /**
     * The check-and-set under the lock allows only one connection attempt at a time; a call while
     * connecting or connected returns at once.
     */
    public void connectSocket() {
        synchronized (connecting) {
            if (connecting.get() || connected.get()) {
                return;
            } else {
                connecting.set(true);
            }
        }

        // Channel and currency are reloaded from preferences, so the values saved by changeChannel
        // and changeCurrency take effect here.
        currentChannel = Utils.getPrefChannelId();
        currentCurrency = Utils.getPrefCurrency();
        fetchLastChats(10);

        final String authQuery = getAuthQuery("GET", "/realtime");
        final String subscribe = getSubscribeString();
        String url;
        // Only authenticated users get the signed query for GET "/realtime" in front of the
        // subscription, so unauthenticated streams ask for public tables only.
        if (isAuthenticated()) {
            url = BASE_SOCK_URL + "?" + authQuery + "&" + subscribe;
        } else {
            url = BASE_SOCK_URL + "?" + subscribe;
        }

        final OkHttpClient client = new OkHttpClient();
        final Request request = new Request.Builder().url(url).build();
        // A new OkHttpClient is built for each connection, and the static singleton receives the
        // callbacks.
        socket = client.newWebSocket(request, service);
    }

    /**
     * Values of zero or below are ignored. The new channel is saved and announced first, and
     * closing the socket with force false lets onClosed reconnect and subscribe to it.
     */
    public void changeChannel(int channel) {
        if (channel > 0) {
            currentChannel = channel;
            PrefService.instance().put(PrefService.Key.TROLL_CHANNEL, currentChannel);
            for (BitMEXListener l : listener.values()) {
                l.onChannelChanged();
            }
            closeSocket(false);
        }
    }

    /**
     * The stored copy is upper-cased while currentCurrency keeps the given case until
     * connectSocket reloads it from preferences.
     */
    public void changeCurrency(String currency) {
        if (currency != null) {
            currentCurrency = currency;
            PrefService.instance().put(PrefService.Key.CURRENCY, currentCurrency.toUpperCase());
            for (BitMEXListener l : listener.values()) {
                l.onCurrencyChanged();
            }
            closeSocket(false);
        }
    }

    @Override
    public void onOpen(WebSocket webSocket, okhttp3.Response response) {
        super.onOpen(webSocket, response);
        synchronized (connecting) {
            connecting.set(false);
            connected.set(true);
        }
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        super.onMessage(webSocket, text);
        try {
            final JSONObject obj = new JSONObject(text);
            if (obj.has("action")) {
                switch (obj.getString("table")) {
                    case TABLE_BOOK:
                        parseBook(obj);
                        break;
                    case TABLE_TRADE:
                        parseTrading(obj);
                        for (BitMEXListener l : listener.values()) {
                            l.onReceiveTrading();
                        }
                        break;
                    case TABLE_CHAT:
                        parseChat(obj);
                        for (BitMEXListener l : listener.values()) {
                            l.onReceiveChat();
                        }
                        break;
                    case TABLE_POSITION:
                        parsePosition(obj);
                        for (BitMEXListener l : listener.values()) {
                            l.onReceivePosition();
                        }
                        break;
                    case TABLE_ORDER:
                        parseOrder(obj);
                        for (BitMEXListener l : listener.values()) {
                            l.onReceiveOrder();
                        }
                        break;
                    case TABLE_MARGIN:
                        parseMargin(obj);
                        break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        super.onClosed(webSocket, code, reason);
        synchronized (connecting) {
            connected.set(false);
            if (TextUtils.isEmpty(reason)) {
                service.connectSocket();
            }
        }
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, @Nullable okhttp3.Response response) {
        super.onFailure(webSocket, t, response);
        synchronized (connecting) {
            service.closeSocket(false);
        }
    }

    /**
     * Reads only the first data entry, where each level is a [price, size] pair, and keeps at most
     * six levels per side. The fourth Depth argument is a running total: ask sizes 100 then 50
     * give 100 and 150.
     */
    private void parseBook(JSONObject obj) throws JSONException {
        final JSONObject data = obj.getJSONArray("data").getJSONObject(0);
        final String symbol = data.getString("symbol");
        final JSONArray asks = data.getJSONArray("asks");
        final JSONArray bids = data.getJSONArray("bids");
        final ArrayList<Depth> askList = new ArrayList<>();
        final ArrayList<Depth> bidList = new ArrayList<>();
        double accuOffer = 0;
        double accuBid = 0;

        for (int i = 0; i < asks.length(); i++) {
            final JSONArray ask = asks.getJSONArray(i);
            final double askPrice = ask.getDouble(0);
            final double askAmount = ask.getDouble(1);
            accuOffer += askAmount;
            askList.add(new Depth(symbol, askPrice, askAmount, accuOffer, Depth.SIDE_SELL));
            if (askList.size() >= 6) {
                break;
            }
        }
        for (int i = 0; i < bids.length(); i++) {
            final JSONArray bid = bids.getJSONArray(i);
            final double bidPrice = bid.getDouble(0);
            final double bidAmount = bid.getDouble(1);
            accuBid += bidAmount;
            bidList.add(new Depth(symbol, bidPrice, bidAmount, accuBid, Depth.SIDE_BUY));
            if (bidList.size() >= 6) {
                break;
            }
        }

        // closeSocket always installs a new book, so the null branch only matters if the field is
        // set to null elsewhere.
        if (orderbook != null) {
            orderbook.setData(askList, bidList);
        } else {
            orderbook = new BitMEXBook(askList, bidList);
        }
        // The lists are cleared after being handed over, so BitMEXBook.setData and its constructor
        // must copy their contents rather than keep these references.
        askList.clear();
        bidList.clear();
    }

    /**
     * Each trade is inserted at index 0, so within one message the last entry ends up first. With
     * 10 stored and 5 arriving, 15 are trimmed to the first 12, dropping the 3 oldest. The trim
     * replaces the list object, so callers should fetch it again after each notification.
     */
    private void parseTrading(JSONObject obj) throws JSONException {
        final JSONArray datas = obj.getJSONArray("data");
        for (int i = 0; i < datas.length(); i++) {
            final JSONObject data = datas.getJSONObject(i);
            final String symbol = data.getString("symbol");
            final String price = data.getString("price");
            final String size = data.getString("size");
            final String rawTimestamp = data.getString("timestamp");
            // Any side other than "Buy", including an unexpected value, is stored as a sell.
            final String side = data.getString("side").equals("Buy") ? BitMEXTrade.SIDE_BUY : BitMEXTrade.SIDE_SELL;
            final Date timestamp = Utils.convertTimestamp(rawTimestamp);
            trades.add(0, new BitMEXTrade(symbol, price, size, side, timestamp));
        }

        if (trades.size() > 12) {
            trades = new ArrayList<>(trades.subList(0, 12));
        }
    }

    /**
     * Gson turns the data array into chat objects that are appended in arrival order. With 58
     * stored and 5 arriving, 63 become subList(3, 63), the newest 60.
     */
    private void parseChat(JSONObject obj) throws JSONException {
        final Type type = new TypeToken<ArrayList<BitMEXChat>>(){}.getType();
        final ArrayList<BitMEXChat> chatArrayList
                = new Gson().fromJson(obj.getJSONArray("data").toString(), type);
        if (chatArrayList != null) {
            chats.addAll(chatArrayList);
        }

        if (chats.size() > 60) {
            chats = new ArrayList<>(chats.subList(chats.size() - 60, chats.size()));
        }
    }

    /**
     * A partial message clears the map once before its entries are inserted. Entries are keyed by
     * symbol; updates change only symbols already present and are ignored otherwise, and deletes
     * remove the key.
     */
    private void parsePosition(JSONObject obj) throws JSONException {
        final String action = obj.getString("action");
        if (action.equals("partial")) {
            positions.clear();
        }

        final JSONArray data = obj.getJSONArray("data");
        for (int i = 0; i < data.length(); i++) {
            final JSONObject positionObj = data.getJSONObject(i);
            final String key = positionObj.getString("symbol");
            // Each optional field becomes null when it is missing or JSON null, so update receives
            // nulls for fields the message left out.
            final Integer qty = positionObj.isNull("currentQty") ? null : positionObj.getInt("currentQty");
            final Integer pnl = positionObj.isNull("unrealisedPnl") ? null : positionObj.getInt("unrealisedPnl");
            final Double liqPrice = positionObj.isNull("liquidationPrice") ? null : positionObj.getDouble("liquidationPrice");
            final Double entryPrice = positionObj.isNull("avgEntryPrice") ? null : positionObj.getDouble("avgEntryPrice");

            switch (action) {
                case "partial":
                case "insert":
                    positions.put(key, new BitMEXPosition(key, qty, pnl, liqPrice, entryPrice));
                    break;
                case "update":
                    final BitMEXPosition position = positions.get(key);
                    if (position != null) {
                        position.update(qty, pnl, liqPrice, entryPrice);
                    }
                    break;
                case "delete":
                    positions.remove(key);
                    break;
            }
        }
    }

    /**
     * Same action handling as parsePosition, keyed by orderID; an update for an unknown id is
     * dropped rather than inserted.
     */
    private void parseOrder(JSONObject obj) throws JSONException {
        final String action = obj.getString("action");
        if (action.equals("partial")) {
            orders.clear();
        }

        final JSONArray data = obj.getJSONArray("data");
        for (int i = 0; i < data.length(); i++) {
            final JSONObject orderObj = data.getJSONObject(i);
            // orderID and symbol are required: if either is missing, the JSONException ends the
            // whole message, and entries already handled stay applied.
            final String key = orderObj.getString("orderID");
            final String symbol = orderObj.getString("symbol");
            final String side = orderObj.isNull("side") ? null : orderObj.getString("side");
            final String status = orderObj.isNull("ordStatus") ? null : orderObj.getString("ordStatus");
            final Double price = orderObj.isNull("price") ? null : orderObj.getDouble("price");
            final Integer qty = orderObj.isNull("orderQty") ? null : orderObj.getInt("orderQty");
            final Double stopPx = orderObj.isNull("stopPx") ? null : orderObj.getDouble("stopPx");
            final Double avgPx = orderObj.isNull("avgPx") ? null : orderObj.getDouble("avgPx");
            final Integer cumQty = orderObj.isNull("cumQty") ? null : orderObj.getInt("cumQty");
            final String rawTimestamp = orderObj.isNull("timestamp") ? null : orderObj.getString("timestamp");
            final Date timestamp = Utils.convertTimestamp(rawTimestamp);

            switch (action) {
                case "partial":
                case "insert":
                    orders.put(key, new BitMEXOrder(key, symbol, side, status, price, qty, stopPx, avgPx, cumQty, timestamp));
                    break;
                case "update":
                    final BitMEXOrder order = orders.get(key);
                    if (order != null) {
                        order.update(side, status, price, qty, stopPx, avgPx, cumQty, timestamp);
                    }
                    break;
                case "delete":
                    orders.remove(key);
                    break;
            }
        }
    }

    /**
     * A partial message starts a new wallet. Each entry is then written into that one wallet in
     * turn, with missing fields passed as null.
     */
    private void parseMargin(JSONObject obj) throws JSONException {
        final String action = obj.getString("action");
        if (action.equals("partial")) {
            wallet = new BitMEXWallet();
        }

        final JSONArray data = obj.getJSONArray("data");
        for (int i = 0; i < data.length(); i++) {
            final JSONObject marginObj = data.getJSONObject(i);
            final Integer walletBalance = marginObj.isNull("walletBalance") ? null : marginObj.getInt("walletBalance");
            final Integer unrealisedPnl = marginObj.isNull("unrealisedPnl") ? null : marginObj.getInt("unrealisedPnl");
            final Integer marginBalance = marginObj.isNull("marginBalance") ? null : marginObj.getInt("marginBalance");
            final Integer maintMargin = marginObj.isNull("maintMargin") ? null : marginObj.getInt("maintMargin");
            final Integer initMargin = marginObj.isNull("initMargin") ? null : marginObj.getInt("initMargin");
            final Integer availableMargin = marginObj.isNull("availableMargin") ? null : marginObj.getInt("availableMargin");
            final Double marginUsedPcnt = marginObj.isNull("marginUsedPcnt") ? null : marginObj.getDouble("marginUsedPcnt");
            final Double marginLeverage = marginObj.isNull("marginLeverage") ? null : marginObj.getDouble("marginLeverage");

            wallet.setData(walletBalance, unrealisedPnl, marginBalance, maintMargin, initMargin, availableMargin, marginUsedPcnt, marginLeverage);
        }
    }

    public String getUsername() {
        return user.getUsername();
    }

    public int getCurrentChannel() {
        return currentChannel;
    }

    public String getCurrentCurrency() {
        return currentCurrency;
    }

    /**
     * Never returns null: a null or unknown name yields the shared defaultSymbol.
     */
    public BitMEXSymbol getSymbol(String name) {
        if (name == null) {
            return defaultSymbol;
        }

        final BitMEXSymbol s = symbols.get(name);

        return s == null ? defaultSymbol : s;
    }

    /**
     * Returns a live view of the map values, which changes when AuthenticationTask refills the
     * map.
     */
    public Collection<BitMEXSymbol> getSymbols() {
        return symbols.values();
    }

    /**
     * The getters hand out the live cached objects. The book, wallet, trade list and chat list can
     * be replaced by closeSocket, partial messages or trimming, so callers should fetch them again
     * after each notification.
     */
    public BitMEXBook getOrderbook() {
        return this.orderbook;
    }

    public ArrayList<BitMEXTrade> getTrades() {
        return this.trades;
    }

    public ArrayList<BitMEXChat> getChats() {
        return this.chats;
    }

    public HashMap<String, BitMEXPosition> getPositions() {
        return this.positions;
    }

    public LinkedHashMap<String, BitMEXOrder> getOrders() {
        return this.orders;
    }

    public BitMEXWallet getWallet() {
        return this.wallet;
    }
}
