package de.rennemex.mlfbase.rxandroid_retrofit.Chat.Contacts;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Chat service: logs a contact in on this device (create, or relocate when it is logged in on
 * another device) and logs it out (dismiss).
 */
public interface ContactService {
    @POST("contacts/create")
    Call<ResponseBody> create(@Body ContactBody body);

    @POST("contacts/relocate")
    Call<ResponseBody> relocate(@Body ContactBody body);

    @POST("contacts/dismiss")
    Call<ResponseBody> dismiss(@Body ContactBody body);
}
