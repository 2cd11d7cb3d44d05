package de.rennemex.mlfbase.rxandroid_retrofit.Chat.Messages;

import de.rennemex.mlfbase.rxandroid_retrofit.Chat.Messages.Get.GetMessage;
import de.rennemex.mlfbase.rxandroid_retrofit.Chat.Messages.My.MyMessagesData;
import de.rennemex.mlfbase.rxandroid_retrofit.Chat.Messages.Others.OtherMessagesData;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Messages of the chat service and of the survey (ask the expert) service.
 */
public interface MessageService {
    /**
     * The messages the user has sent.
     */
    @GET("messages/my")
    Call<MyMessagesData> myMessages(@Query("app") String app, @Query("user") String user);

    /**
     * The messages sent to the user with an id above lastMessageId, newest first.
     */
    @GET("messages/others")
    Call<OtherMessagesData> otherMessages(@Query("app") String app, @Query("user") String user,
                                          @Query("lastMessageId") int lastMessageId);

    @GET("messages/get")
    Call<GetMessage> get(@Query("app") String app, @Query("messageId") String messageId);

    @POST("messages/tag")
    Call<ResponseBody> tag(@Body TagMessageBody body);

    @POST("messages/delete")
    Call<ResponseBody> delete(@Body DeleteMessageBody body);

    @POST("messages/send")
    Call<ResponseBody> send(@Body MessageBody body);

    @POST("messages/anonymous")
    Call<ResponseBody> createAnonymous(@Body CreateAnonymousMessageBody body);
}
