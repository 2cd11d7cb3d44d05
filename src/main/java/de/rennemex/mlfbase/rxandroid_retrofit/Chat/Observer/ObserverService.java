package de.rennemex.mlfbase.rxandroid_retrofit.Chat.Observer;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Survey service: observers who receive the questions of a feature.
 */
public interface ObserverService {
    @POST("observers/delete")
    Call<ResponseBody> delete(@Body DeleteObserverBody body);
}
