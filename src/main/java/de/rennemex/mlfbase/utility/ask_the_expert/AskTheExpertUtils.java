/*
 * Sends a fire-and-forget request that removes the observer for a feature id and email, using the
 * survey Retrofit instance and the app's API key. The call is queued asynchronously. Only
 * exceptions thrown while building or queuing the request are logged.
 */
package de.rennemex.mlfbase.utility.ask_the_expert;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.rxandroid_retrofit.Chat.Observer.DeleteObserverBody;
import de.rennemex.mlfbase.rxandroid_retrofit.Chat.Observer.ObserverService;
import de.rennemex.mlfbase.utility.Logger;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class AskTheExpertUtils {

    public static void deleteObserver(String featureId, String email){
        try {
            Retrofit retrofit = App.getInstance().getSurveytRetrofit();
            ObserverService service = retrofit.create(ObserverService.class);
            Call<ResponseBody> call = service.delete(new DeleteObserverBody(App.getInstance().APIKey, featureId, email));
            // Both callbacks are empty, so callers get no signal of success or failure.
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {

                }
            });
        } catch (Exception e) {
            Logger.LogError(e.getMessage());
        }
    }
}
