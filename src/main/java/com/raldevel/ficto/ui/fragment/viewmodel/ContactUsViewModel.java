/*
 * Sends a user's contact query as a JSON POST through Volley to a URL taken from string resources,
 * and reports the result through SendEmailCallback. The request queue is created on the first send
 * with the context passed in, and it is stopped when the view model is cleared. isValidEmail is a
 * separate check against Android's email address pattern.
 */
package com.raldevel.ficto.ui.fragment.viewmodel;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import androidx.lifecycle.ViewModel;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.raldevel.ficto.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactUsViewModel extends ViewModel {

    private RequestQueue requestQueue;

    /**
     * The result counts as a success only when the response's "message" is exactly "Contacted
     * successfully". A missing key leaves responseValue null and gives a failure. Network and HTTP
     * errors pass the VolleyError to onFailure.
     */
    public void postEmail(Context context,
                          String username
                          , String emailId, String query, SendEmailCallback callback){

        String emailUrl = context.getResources().getString(R.string.Staging_query_url);

        JSONObject params = new JSONObject();
        try {
            params.put("username", username);
            params.put("email_id", emailId);
            params.put("query", query);
        } catch (JSONException e) {
            Log.d("responseEmail"," fail ");
            e.printStackTrace();
        }

       Request request= new JsonObjectRequest(Request.Method.POST,
                emailUrl,
                params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("responseEmail"," "+response.toString());
                        String responseValue = null;
                        try {
                            responseValue = response.getString("message");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if("Contacted successfully".equals(responseValue)) {
                           Log.d("responseEmail"," send successfully");
                           callback.onSuccess();
                       } else {
                           callback.onFailure(new Exception("Something went wrong."));
                       }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("responseEmail"," failure "+error);
                        callback.onFailure(error);
                    }
                }
        );

       addToRequestQueue(request, "postRequest", context);
    }

    /**
     * Only the first call creates the queue; later calls return it and ignore their context.
     */
    public RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        return requestQueue;
    }

    /**
     * The queue's dispatcher threads end with this view model.
     */
    @Override
    protected void onCleared() {
        if (requestQueue != null) {
            requestQueue.stop();
        }
    }

    /**
     * Each request from postEmail gets the tag "postRequest", so cancelAll with that tag would
     * cancel every such request in the queue.
     */
    public void addToRequestQueue(Request req, String tag, Context context) {
        req.setTag(tag);
        getRequestQueue(context).add(req);
    }

    /**
     * Empty or null input gives false; otherwise the whole sequence must match the pattern, not
     * just a part of it.
     */
    public boolean isValidEmail(CharSequence emailId) {
        return !TextUtils.isEmpty(emailId) && Patterns.EMAIL_ADDRESS.matcher(emailId).matches();
    }

    /**
     * Exactly one of the two methods is called per postEmail response or error.
     */
    public interface SendEmailCallback {
        void onSuccess ();
        void onFailure (Exception exception);
    }
}
