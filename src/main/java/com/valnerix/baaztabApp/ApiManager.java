/*
 * Wraps each server call the app makes in a Volley GET request and hands the result back through a
 * small callback interface declared at the bottom of the class. Each public request method
 * rebuilds the shared API_URL string from a base URL supplied by Resourses, appends an action name
 * and query parameters, and queues a JsonObjectRequest or JsonArrayRequest with the same retry
 * policy. The response listeners check a "success" flag or walk a JSON array, map rows into data
 * objects, and call either onRegisterOk or onError on the caller's interface. JSON parse failures
 * and network errors in most methods are also sent back to the server through SendErrorRequest,
 * which reuses the same URL-building path. Adding a new endpoint normally means copying one method
 * and declaring a matching interface.
 */
package com.valnerix.baaztabApp;

import android.content.Context;
import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiManager {
    /**
     * Supplies the base URLs (getApiUrl, getVerifyUrl) and the device description string that
     * several requests send.
     */
    private final Resourses resourses = new Resourses();
    /**
     * Scratch string rebuilt from scratch at the start of every request method, including
     * SendErrorRequest. Each request object is given the finished string when it is constructed,
     * so a later overwrite does not change a request that is already queued.
     */
    private String API_URL;
    /**
     * Used only to look up the shared request queue when a request is added.
     */
    Context context;

    public ApiManager(Context context) {
        this.context = context;
    }

    /**
     * Signs up a new user. Success needs both a true "success" flag and an "sms" value starting
     * with "1-"; the confirmation code and the new user id are then passed to onRegisterOk in that
     * order.
     */
    public void RegisterRequest(String user_name, String phone, String pass, String edu, String city, String old, String sex, final RegisterInterface registerInterface) {
        API_URL = resourses.getApiUrl();
        // The action name is appended directly after the base string with no separator, and every
        // parameter after it starts with "&".
        API_URL += "request_sign_up";
        // Spaces become underscores before percent-encoding, so "Ali Reza" is sent as "Ali_Reza"
        // and the server receives no encoded spaces in the name.
        API_URL += "&user_name=" + Uri.encode(user_name.replace(" ", "_"));
        API_URL += "&password=" + Uri.encode(pass);
        API_URL += "&phone=" + Uri.encode(phone);
        API_URL += "&edu=" + Uri.encode(edu);
        API_URL += "&city=" + Uri.encode(city);
        API_URL += "&old=" + Uri.encode(old);
        API_URL += "&sex=" + Uri.encode(sex);
        // The device string only has its spaces replaced and is not passed through Uri.encode,
        // unlike the user fields above.
        API_URL += "&device=" + resourses.getDeviceInfo().replace(" ", "_");
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, API_URL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // getBoolean is evaluated first, so when "success" is false the "sms"
                            // key is never read. A missing key of either kind throws JSONException
                            // and goes to the catch block instead of the else branch.
                            if (response.getBoolean("success") && response.getString("sms").startsWith("1-")) {
                                String confirm = response.getString("confirmCode");
                                // The key "useruserId" is read exactly as spelled; the server
                                // response must use that name.
                                String UserId = response.getString("useruserId");
                                registerInterface.onRegisterOk(confirm, UserId);
                            } else {
                                registerInterface.onError("شماره تلفن وارد شده تکراری میباشد ، ویا مشخصات وارد شده معتبر نیستند.");
                            }
                        } catch (JSONException e) {
                            // The parse error is reported to the server first, then the caller
                            // gets a generic connection message rather than the exception text.
                            SendErrorRequest("registerRequest", e.toString());
                            registerInterface.onError("خطا در اتصال به اینترنت");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                registerInterface.onError("خطا در اتصال به اینترنت");
                SendErrorRequest("registerRequest", error.toString());
            }
        });
        // First attempt times out after 2000 ms and Volley retries at most 2 more times, growing
        // the timeout by the default backoff multiplier on each retry; all other requests in this
        // class use the same settings.
        req.setRetryPolicy(new DefaultRetryPolicy(2000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The request runs asynchronously; this method returns at once and the outcome arrives
        // only through the interface callbacks.
        RequestQueueContainer.getQueue(context).add(req);

    }

    /**
     * Signs in with phone and password. On success the profile fields are read from the response
     * and handed to onRegisterOk; a false flag yields a wrong-credentials message.
     */
    public void LoginRequest(String phone, String pass, final LoginInterface loginInterface) {
        API_URL = resourses.getApiUrl();
        API_URL += "request_sign_in";
        API_URL += "&password=" + Uri.encode(pass);
        API_URL += "&phone=" + Uri.encode(phone);
        API_URL += "&device=" + resourses.getDeviceInfo().replace(" ", "_");
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, API_URL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getBoolean("success")) {
                                String s_user_id = response.getString("user_id");
                                String s_user_title = response.getString("user_name");
                                // The one-letter keys "e", "c", "o" and "s" are read into edu,
                                // city, old and sex in that order; all six keys must be present or
                                // the catch block runs.
                                String edu = response.getString("e");
                                String city = response.getString("c");
                                String old = response.getString("o");
                                String sex = response.getString("s");
                                loginInterface.onRegisterOk(s_user_id, s_user_title, edu, city, old, sex);
                            } else {
                                loginInterface.onError("شماره تلفن یا رمز عبور اشتباه است!");
                            }
                        } catch (JSONException e) {
                            SendErrorRequest("loginRequest", e.toString());
                            loginInterface.onError("خطا در اتصال به اینترنت");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loginInterface.onError("خطا در اتصال به اینترنت");
                SendErrorRequest("loginRequest", error.toString());
            }
        });
        req.setRetryPolicy(new DefaultRetryPolicy(2000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueueContainer.getQueue(context).add(req);

    }

    /**
     * Fetches the URL of the banner identified by id and returns it through onRegisterOk.
     */
    public void bannerRequest(String id, final BannerInterface bannerInterface) {
        API_URL = resourses.getApiUrl();
        API_URL += "request_banner";
        // The id is appended as-is, without Uri.encode, so callers must pass a value that is
        // already safe for a query string.
        API_URL += "&id=" + id;
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, API_URL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getBoolean("success")) {
                                String url = response.getString("url");
                                bannerInterface.onRegisterOk(url);
                            } else {
                                bannerInterface.onError("banner url not found!");
                            }
                        } catch (JSONException e) {
                            SendErrorRequest("bannerrequest", e.toString());
                            bannerInterface.onError("خطا در اتصال به اینترنت");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                bannerInterface.onError("خطا در اتصال به اینترنت");
                SendErrorRequest("bannerrequest", error.toString());
            }
        });
        req.setRetryPolicy(new DefaultRetryPolicy(2000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueueContainer.getQueue(context).add(req);

    }

    /**
     * Creates an address in two chained requests: the first registers the name and phone for the
     * user and returns a new id, the second stores the text under that id. onRegisterOk fires only
     * after both succeed, with the id from the first response.
     */
    public void addNewAddress(String phone, final String text, String address_name, String user_id, final addNewAddressInterface addNewAddressInterface) {
        API_URL = resourses.getApiUrl();
        API_URL += "request_add_address";
        API_URL += "&phone=" + Uri.encode(phone);
        // Same underscore-then-encode treatment as the user name in RegisterRequest; the text
        // itself is not sent in this first request.
        API_URL += "&address_name=" + Uri.encode(address_name.replace(" ", "_"));
        // user_id is appended without encoding.
        API_URL += "&user_id=" + user_id;
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, API_URL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getBoolean("success")) {
                                // The address text is sent in a second request once the new address id is known.
                                String id = response.getString("id");
                                // The second URL is built in a local variable, so API_URL is left
                                // holding the first request's URL.
                                String url = resourses.getApiUrl();
                                url += "upd_adderss";
                                // text is final because the anonymous listener captures it for
                                // this second request.
                                url += "&text=" + Uri.encode(text.replace(" ", "_"));
                                url += "&id=" + id;
                                JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null,
                                        new Response.Listener<JSONObject>() {
                                            @Override
                                            public void onResponse(JSONObject response) {

                                                // optBoolean returns false for a missing or
                                                // non-boolean "success", so a malformed second
                                                // response goes to the else branch instead of
                                                // throwing.
                                                if (response.optBoolean("success")) {
                                                    addNewAddressInterface.onRegisterOk(id);
                                                } else {
                                                    // The same error string is used for a false flag
                                                    // here and for a network failure of the second
                                                    // request below.
                                                    addNewAddressInterface.onError("on2 err");
                                                }

                                            }
                                        }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        addNewAddressInterface.onError("on2 err");

                                    }
                                });
                                req.setRetryPolicy(new DefaultRetryPolicy(2000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                                RequestQueueContainer.getQueue(context).add(req);
                            } else {
                                // Reached when the first request returns success false; no second
                                // request is sent.
                                addNewAddressInterface.onError("لطفا اطلاعات خودرا بررسی کنید ، در هنگام پردازش اطلاعات خطایی رخ داده است.");
                            }
                        } catch (JSONException e) {
                            // Unlike most methods in this class, parse and network failures of
                            // this two-step flow are not sent through SendErrorRequest.
                            e.printStackTrace();
                            addNewAddressInterface.onError("خطا در اتصال به اینترنت");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                addNewAddressInterface.onError("fuckkkkkkkkkk" + error.toString());
            }
        });
        req.setRetryPolicy(new DefaultRetryPolicy(2000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueueContainer.getQueue(context).add(req);
    }


    /**
     * Asks the server to send a recovery code to an already registered phone. Uses the same
     * success and "1-" check as RegisterRequest.
     */
    public void RemmberRequest(String phone, final RemmberInterface remmberInterface) {
        API_URL = resourses.getApiUrl();
        API_URL += "request_remember_code";
        API_URL += "&phone=" + Uri.encode(phone);
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, API_URL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            if (response.getBoolean("success") && response.getString("sms").startsWith("1-")) {
                                String confirm = response.getString("confirmCode");
                                String UserId = response.getString("useruserId");
                                // The arguments come in the order user id, then confirm code,
                                // which is the reverse of RegisterInterface.
                                remmberInterface.onRegisterOk(UserId, confirm);
                            } else {
                                remmberInterface.onError("شماره تلفن وارد شده ثبت نشده است ، لطفا ثبت نام کنید.");
                            }
                        } catch (JSONException e) {
                            SendErrorRequest("rememberRequest", e.toString());
                            remmberInterface.onError("خطا در اتصال به اینترنت");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                remmberInterface.onError("خطا در اتصال به اینترنت");
                SendErrorRequest("rememberRequest", error.toString());
            }
        });
        req.setRetryPolicy(new DefaultRetryPolicy(2000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueueContainer.getQueue(context).add(req);
    }

    /**
     * Loads the service list for one category and maps each row into a WorkDataStyle.
     */
    public void ServiceRequest(String category_id, final ServicesInterface servicesInterface) {
        API_URL = resourses.getApiUrl();
        // Here the action name itself carries the value: category "3" produces the base URL
        // followed by "request_city_services_list=3", with no "&" parameter.
        API_URL += "request_city_services_list=" + category_id;
        JsonArrayRequest req = new JsonArrayRequest(API_URL,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        List<WorkDataStyle> items = new ArrayList<>();
                        try {
                            // The bound i <= length - 1 visits the same indexes as i < length; an
                            // empty array skips the loop entirely.
                            for (int i = 0; i <= response.length() - 1; i++) {
                                JSONObject row = response.getJSONObject(i);
                                WorkDataStyle data = new WorkDataStyle();
                                // service_id is read as a string and converted to an Integer.
                                data.setId(Integer.valueOf(row.getString("service_id")));
                                data.setName(row.getString("service_name"));
                                data.setImageUrl(row.getString("imageUrl"));
                                items.add(data);
                            }
                        } catch (JSONException e) {
                            SendErrorRequest("serviceRequest", e.toString());
                            servicesInterface.onError("خطا در اتصال به اینترنت!");
                            // Returning here keeps the caller from also receiving a partial list
                            // through onRegisterOk after onError.
                            return;
                        }
                        // An empty array is reported through onError with a nothing-to-show
                        // message instead of delivering an empty list.
                        if (response.length() == 0) {
                            servicesInterface.onError("هیچ آیتمی برای نمایش وجود ندارد.");
                        } else {
                            servicesInterface.onRegisterOk(items);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                servicesInterface.onError("خطا در اتصال به اینترنت!");
                SendErrorRequest("serviceRequest", error.toString());
            }
        });
        req.setRetryPolicy(new DefaultRetryPolicy(2000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueueContainer.getQueue(context).add(req);
    }

    /**
     * Loads every saved address of the given user into AddressDataStyle objects.
     */
    public void GetAddressRequest(int user_id, final GetAddressInterface getAddressInterface) {
        API_URL = resourses.getApiUrl();
        API_URL += "request_get_address";
        API_URL += "&user_id=" + user_id;
        // The list is created outside the listener and captured, so it is filled only when the
        // response arrives.
        final List<AddressDataStyle> items = new ArrayList<>();
        JsonArrayRequest req = new JsonArrayRequest(API_URL,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            for (int i = 0; i <= response.length() - 1; i++) {
                                JSONObject row = response.getJSONObject(i);
                                AddressDataStyle data = new AddressDataStyle();
                                data.setId(row.getString("address_id"));
                                data.setName(row.getString("address_name"));
                                data.setPhone(row.getString("phone"));
                                data.setText(row.getString("text"));
                                items.add(data);
                            }
                        } catch (JSONException e) {
                            SendErrorRequest("getAddress", e.toString());
                            // Parse failures and network errors both show the no-address-yet
                            // message rather than a connection message.
                            getAddressInterface.onError("شما هنوز هیچ آدرسی ثبت نکرده اید.");
                            return;
                        }
                        // An empty array gets its own message pointing the user to the add-address
                        // option.
                        if (response.length() == 0) {
                            getAddressInterface.onError("شما تا تابحال آدرسی ثبت نکرده اید ، از گزینه ثبت آدرس استفاده کنید.");
                        } else {
                            getAddressInterface.onRegisterOk(items);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                getAddressInterface.onError("شما هنوز هیچ آدرسی ثبت نکرده اید.");
                SendErrorRequest("getAddress", error.toString());
            }
        });
        req.setRetryPolicy(new DefaultRetryPolicy(2000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueueContainer.getQueue(context).add(req);
    }

    /**
     * Loads the user's submitted work requests with their status.
     */
    public void GetWorkListRequest(int user_id, final GetWorkListInterface getWorkListInterface) {
        API_URL = resourses.getApiUrl();
        API_URL += "request_get_work";
        API_URL += "&user_id=" + user_id;
        JsonArrayRequest req = new JsonArrayRequest(API_URL,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        List<RequestsListDataStyle> items = new ArrayList<>();
                        try {
                            for (int i = 0; i <= response.length() - 1; i++) {
                                JSONObject row = response.getJSONObject(i);
                                RequestsListDataStyle data = new RequestsListDataStyle();
                                data.setId(row.getString("request_id"));
                                data.setName(row.getString("name"));
                                data.setPhone(row.getString("phone"));
                                data.setStatus(row.getString("status"));
                                items.add(data);
                            }
                        } catch (JSONException e) {
                            SendErrorRequest("getWorkList", e.toString());
                            getWorkListInterface.onError("خطا در اتصال.");
                            return;
                        }
                        // Unlike ServiceRequest and GetAddressRequest, an empty array is delivered
                        // as an empty list through onRegisterOk.
                        getWorkListInterface.onRegisterOk(items);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                getWorkListInterface.onError("خطا در اتصال.");
                SendErrorRequest("getWorkList", error.toString());
            }
        });
        req.setRetryPolicy(new DefaultRetryPolicy(2000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueueContainer.getQueue(context).add(req);
    }


    /**
     * Loads all gallery pictures; takes no parameters.
     */
    public void GetGalleryRequest(final GetGalleryInterface getGalleryInterface) {
        API_URL = resourses.getApiUrl();
        API_URL += "request_get_gallery";
        JsonArrayRequest req = new JsonArrayRequest(API_URL,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        List<GalleryDataStyle> items = new ArrayList<>();
                        try {
                            for (int i = 0; i <= response.length() - 1; i++) {
                                JSONObject row = response.getJSONObject(i);
                                GalleryDataStyle data = new GalleryDataStyle();
                                // pic_id is read with getInt, while the other rows in this class
                                // read ids as strings.
                                data.setId(row.getInt("pic_id"));
                                data.setTitle(row.getString("pic_title"));
                                data.setDesc(row.getString("pic_desc"));
                                data.setImageUrl(row.getString("pic_url"));
                                items.add(data);
                            }
                        } catch (JSONException e) {
                            SendErrorRequest("getGallery", e.toString());
                            getGalleryInterface.onError("خطا در اتصال.");
                            return;
                        }
                        // An empty gallery is also delivered as an empty list, not as an error.
                        getGalleryInterface.onRegisterOk(items);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                getGalleryInterface.onError("خطا در اتصال.");
                SendErrorRequest("getGallery", error.toString());
            }
        });
        req.setRetryPolicy(new DefaultRetryPolicy(2000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueueContainer.getQueue(context).add(req);
    }

    /**
     * Submits a new work request linking a user, one of their addresses and a service, with a
     * free-text description.
     */
    public void AddWorkRequest(String user_id, String address_id, String service_id, String desc, final AddWorkInterface addWorkInterface) {
        API_URL = resourses.getApiUrl();
        API_URL += "request_add_work";
        // The three ids are appended without encoding; only the description is escaped.
        API_URL += "&user_id=" + user_id;
        API_URL += "&address_id=" + address_id;
        API_URL += "&service_id=" + service_id;
        // Spaces in the description become underscores before encoding, as with names and address
        // text.
        API_URL += "&desc=" + Uri.encode(desc.replace(" ", "_"));
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, API_URL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            if (response.getBoolean("success")) {
                                // The success callback carries the fixed string "ok", not data
                                // from the response.
                                addWorkInterface.onRegisterOk("ok");
                            } else {
                                addWorkInterface.onError("لطفا اطلاعات خودرا بررسی کنید ، در هنگام پردازش اطلاعات خطایی رخ داده است.");
                            }
                        } catch (JSONException e) {
                            SendErrorRequest("addWork", e.toString());
                            addWorkInterface.onError("خطا در اتصال به اینترنت");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                addWorkInterface.onError("خطا در اتصال به اینترنت");
                SendErrorRequest("addWork", error.toString());
            }
        });
        req.setRetryPolicy(new DefaultRetryPolicy(2000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueueContainer.getQueue(context).add(req);
    }

    /**
     * Fetches a rules text and returns it as a single string.
     */
    public void GetRuleRequest(final GetRuleInterface getRuleInterface) {
        API_URL = resourses.getApiUrl();
        API_URL += "request_get_rule";
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, API_URL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            if (response.getBoolean("success")) {
                                String rule = response.getString("rule");
                                getRuleInterface.onRegisterOk(rule);
                            } else {
                                getRuleInterface.onError("برقراری اتصال با مشکل مواجه شد.");
                            }
                        } catch (JSONException e) {
                            SendErrorRequest("getRule", e.toString());
                            getRuleInterface.onError("خطا در اتصال به اینترنت");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                getRuleInterface.onError("خطا در اتصال به اینترنت");
                SendErrorRequest("getRule", error.toString());
            }
        });
        req.setRetryPolicy(new DefaultRetryPolicy(2000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueueContainer.getQueue(context).add(req);
    }

    /**
     * Fetches a text message from the server; a false flag means there is nothing to show.
     */
    public void GetMessage(final GetMessageInterface getMessageInterface) {
        API_URL = resourses.getApiUrl();
        API_URL += "request_get_text";
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, API_URL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            if (response.getBoolean("success")) {
                                String text = response.getString("text");
                                getMessageInterface.onRegisterOk(text);
                            } else {
                                getMessageInterface.onError("پیامی برای نمایش وجود ندارد.");
                            }
                        } catch (JSONException e) {
                            SendErrorRequest("getMessage", e.toString());
                            getMessageInterface.onError("خطا در اتصال به اینترنت");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                getMessageInterface.onError("خطا در اتصال به اینترنت");
                SendErrorRequest("getMessage", error.toString());
            }
        });
        req.setRetryPolicy(new DefaultRetryPolicy(2000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueueContainer.getQueue(context).add(req);
    }

    /**
     * Checks with the server whether a verification SMS from this phone has been received.
     */
    public void SmsVerify(String phone, final SmsVerifyInterface smsVerifyInterface) {
        // This request uses the separate verification base URL rather than getApiUrl.
        API_URL = resourses.getVerifyUrl();
        API_URL += "request_smsver";
        API_URL += "&phone=" + Uri.encode(phone);
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, API_URL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            if (response.getBoolean("success")) {
                                smsVerifyInterface.onRegisterOk("ok");
                            } else {
                                smsVerifyInterface.onError("پیامی با شماره شما در 3دقیقه اخیر به دست ما نرسیده ، پس از چند ثانیه دوباره امتحان کنید");
                            }
                        } catch (JSONException e) {
                            SendErrorRequest("smsVerification", e.toString());
                            smsVerifyInterface.onError("خطا در اتصال به اینترنت");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                smsVerifyInterface.onError("خطا در اتصال به اینترنت");
                SendErrorRequest("smsVerification", error.toString());
            }
        });
        req.setRetryPolicy(new DefaultRetryPolicy(2000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueueContainer.getQueue(context).add(req);
    }

    /**
     * Fetches the latest version number, download link and "must" value as three strings.
     */
    public void GetUpdateStatus(final GetUpdateStatusInterface getUpdateStatusInterface) {
        API_URL = resourses.getApiUrl();
        API_URL += "request_get_update";
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, API_URL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // No success flag is checked here; all three keys must be present or
                            // the whole call goes to onError.
                            getUpdateStatusInterface.onRegisterOk(response.getString("version"), response.getString("link"), response.getString("must"));
                        } catch (JSONException e) {
                            SendErrorRequest("getUpdateStatus", e.toString());
                            getUpdateStatusInterface.onError("خطا در اتصال به اینترنت");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                getUpdateStatusInterface.onError("خطا در اتصال به اینترنت");
                SendErrorRequest("getUpdateStatus", error.toString());
            }
        });
        req.setRetryPolicy(new DefaultRetryPolicy(2000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueueContainer.getQueue(context).add(req);
    }

    /**
     * Fetches the featured image URL of the newest post in a news category from a fixed WordPress
     * REST posts endpoint, not from the app's own API base.
     */
    public void GetLastImage(int cat_id, final GetLastImageInterface getLastImageInterface) {
        API_URL = "http://city-news.example/wp-json/wp/v2/posts?";
        API_URL += "categories=";
        // The int is appended as its decimal text, so cat_id 5 gives "categories=5".
        API_URL += cat_id;
        // _embed=true makes WordPress inline related resources, including featured media, under
        // the "_embedded" key read below.
        API_URL += "&_embed=true";
        JsonArrayRequest req = new JsonArrayRequest(Request.Method.GET, API_URL, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            String img_url = "";
                            // Only the first post in the array is examined. An empty array makes
                            // getJSONObject(0) throw, which lands in the catch block.
                            if (response.getJSONObject(0).getJSONObject("_embedded").has("wp:featuredmedia")) {
                                JSONArray img = response.getJSONObject(0).getJSONObject("_embedded").getJSONArray("wp:featuredmedia");
                                if (img.length() > 0) {
                                    // Keeps the source_url of the last featured media entry.
                                    for (int im = 0; im < img.length(); im++) {
                                        img_url = img.getJSONObject(im).getString("source_url");
                                    }
                                }
                            }
                            // When the post has no featured media, or the media array is empty,
                            // the empty string is passed as a successful result.
                            getLastImageInterface.onRegisterOk(img_url);
                        } catch (JSONException e) {
                            SendErrorRequest("getLastImage", e.toString());
                            getLastImageInterface.onError("خطا در اتصال به اینترنت");
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                getLastImageInterface.onError("خطا در اتصال به اینترنت");
                SendErrorRequest("getLastImage", error.toString());
            }
        });
        req.setRetryPolicy(new DefaultRetryPolicy(2000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueueContainer.getQueue(context).add(req);
    }

    /**
     * Reports a failure tag and error text to the server without any callback. Its own response
     * and errors are ignored, so a failing report never triggers another report.
     */
    public void SendErrorRequest(String Part, String Error) {
        API_URL = resourses.getApiUrl();
        API_URL += "request_send_error";
        // Both values are percent-encoded because the error text can hold spaces and other
        // reserved characters.
        API_URL += "&part=" + Uri.encode(Part);
        API_URL += "&error=" + Uri.encode(Error);
        API_URL += "&device=" + resourses.getDeviceInfo().replace(" ", "_");
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, API_URL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            // The flag is read and discarded; a missing key is silently swallowed.
                            response.getBoolean("success");
                        } catch (JSONException e) {
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        req.setRetryPolicy(new DefaultRetryPolicy(2000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueueContainer.getQueue(context).add(req);

    }

    /**
     * Updates the user's profile with the same fields and encoding as RegisterRequest, but reports
     * success through a call that carries no data.
     */
    public void EditRequest(String user_name, String phone, String pass, String edu, String city, String old, String sex, final EditInterface editInterface) {
        API_URL = resourses.getApiUrl();
        API_URL += "request_edit_user";
        API_URL += "&user_name=" + Uri.encode(user_name.replace(" ", "_"));
        API_URL += "&password=" + Uri.encode(pass);
        API_URL += "&phone=" + Uri.encode(phone);
        API_URL += "&edu=" + Uri.encode(edu);
        API_URL += "&city=" + Uri.encode(city);
        API_URL += "&old=" + Uri.encode(old);
        API_URL += "&sex=" + Uri.encode(sex);
        API_URL += "&device=" + resourses.getDeviceInfo().replace(" ", "_");
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, API_URL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getBoolean("success")) {
                                // Only the "success" flag is checked; no "sms" check as in
                                // sign-up.
                                editInterface.onRegisterOk();
                            } else {
                                editInterface.onError("شماره تلفن وارد شده تکراری میباشد ، ویا مشخصات وارد شده معتبر نیستند.");
                            }
                        } catch (JSONException e) {
                            SendErrorRequest("editRequest", e.toString());
                            editInterface.onError("خطا در اتصال به اینترنت");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                editInterface.onError("خطا در اتصال به اینترنت");
                SendErrorRequest("editRequest", error.toString());
            }
        });
        req.setRetryPolicy(new DefaultRetryPolicy(2000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueueContainer.getQueue(context).add(req);

    }

    /**
     * Each interface pairs a success callback, always named onRegisterOk regardless of the action,
     * with an onError that receives a user-facing message.
     */
    public interface RegisterInterface {
        void onRegisterOk(String confirm, String UserId);

        void onError(String error);
    }

    /**
     * Note the argument order user id then confirm code, opposite to RegisterInterface.
     */
    public interface RemmberInterface {
        void onRegisterOk(String UserId, String confirm);

        void onError(String error);
    }

    /**
     * Receives a non-empty list; an empty result arrives through onError instead.
     */
    public interface ServicesInterface {
        void onRegisterOk(List<WorkDataStyle> data);

        void onError(String error);
    }

    /**
     * Receives a non-empty list; empty results arrive through onError.
     */
    public interface GetAddressInterface {
        void onRegisterOk(List<AddressDataStyle> data);

        void onError(String error);
    }

    /**
     * May receive an empty list when the user has no requests.
     */
    public interface GetWorkListInterface {
        void onRegisterOk(List<RequestsListDataStyle> data);

        void onError(String error);
    }

    /**
     * The success string is always "ok".
     */
    public interface AddWorkInterface {
        void onRegisterOk(String s);

        void onError(String error);
    }

    public interface GetRuleInterface {
        void onRegisterOk(String s);

        void onError(String error);
    }

    /**
     * May receive an empty list.
     */
    public interface GetGalleryInterface {
        void onRegisterOk(List<GalleryDataStyle> data);

        void onError(String error);
    }

    public interface BannerInterface {
        void onRegisterOk(String url);

        void onError(String error);
    }

    /**
     * data is the id of the newly created address, delivered only after its text has also been
     * saved.
     */
    public interface addNewAddressInterface {
        void onRegisterOk(String data);

        void onError(String s);
    }

    /**
     * The last four arguments carry the values read from the one-letter keys in LoginRequest.
     */
    public interface LoginInterface {
        void onRegisterOk(String s_user_id, String s_user_title, String edu, String city, String old, String sex);

        void onError(String s);
    }

    public interface GetMessageInterface {
        void onRegisterOk(String s);

        void onError(String s);
    }

    /**
     * The success string is always "ok".
     */
    public interface SmsVerifyInterface {
        void onRegisterOk(String s);

        void onError(String s);
    }

    /**
     * All three values arrive as strings exactly as the server sent them; callers must parse them.
     */
    public interface GetUpdateStatusInterface {
        void onRegisterOk(String version, String link, String must);

        void onError(String s);
    }

    /**
     * s may be an empty string when the newest post has no featured image.
     */
    public interface GetLastImageInterface {
        void onRegisterOk(String s);

        void onError(String s);
    }

    /**
     * Success carries no data; the caller already holds the values it sent.
     */
    public interface EditInterface {
        void onRegisterOk();

        void onError(String s);
    }

}
