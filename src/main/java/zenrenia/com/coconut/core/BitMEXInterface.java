/*
 * Declares the BitMEX REST endpoints as a Retrofit interface. Each method builds a Call whose raw
 * ResponseBody the caller reads and parses itself. Public reads (chat, instrument, referral check)
 * pass only query parameters. The user, apiKey and order calls, and sending chat, carry the
 * api-nonce, api-signature and api-key headers, which callers must compute before the call because
 * nothing here signs requests.
 */
package zenrenia.com.coconut.core;

import zenrenia.com.coconut.core.params.ChatParams;
import zenrenia.com.coconut.core.params.OrderCancelParams;
import zenrenia.com.coconut.core.params.OrderParams;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * BitMEX REST API
 *
 * 여기에 사용할 API 들을 선언한다.
 * 응답은 ResponseBody 로 그대로 받는다.
 */
public interface BitMEXInterface {

    /*
     * get chat
     */
    @GET("chat")
    Call<ResponseBody> getChat(@Query("reverse") boolean reverse, @Query("count") double count, @Query("channelID") double channelID);

    /**
     * Unlike getChat, posting needs the authentication headers, and the channel and message go in
     * the ChatParams body rather than the query.
     */
    @POST("chat")
    Call<ResponseBody> sendChat(@Header("api-nonce") long api_nonce,
                                @Header("api-signature") String api_signature,
                                @Header("api-key") String api_key,
                                @Body ChatParams chat);

    /*
     * get instrument
     */
    @GET("instrument")
    Call<ResponseBody> getInstrument(@Query("filter") String filter,
                             @Query("columns") String columns);

    @GET("user")
    Call<ResponseBody> getUser(@Header("api-nonce") long api_nonce,
                                @Header("api-signature") String api_signature,
                                @Header("api-key") String api_key);

    @GET("apiKey")
    Call<ResponseBody> getApiKey(@Header("api-nonce") long api_nonce,
                                 @Header("api-signature") String api_signature,
                                 @Header("api-key") String api_key);

    @POST("order")
    Call<ResponseBody> createOrder (@Header("api-nonce") long api_nonce,
                                    @Header("api-signature") String api_signature,
                                    @Header("api-key") String api_key,
                                    @Body OrderParams order);

    /**
     * Retrofit's plain DELETE annotation cannot carry a body, so the generic HTTP form with
     * hasBody set is used to send OrderCancelParams in the request body.
     */
    @HTTP(method = "DELETE", path="order", hasBody = true)
    Call<ResponseBody> deleteOrder (@Header("api-nonce") long api_nonce,
                                    @Header("api-signature") String api_signature,
                                    @Header("api-key") String api_key,
                                    @Body OrderCancelParams orders);


    /*
     * Check Referral Code
     */
    @GET("user/checkReferralCode")
    Call<ResponseBody> checkReferral(@Query("referralCode") String code);
}
