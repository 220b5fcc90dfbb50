/*
 * Sends requests to a JSON server over HttpURLConnection and passes the replies to a
 * ResponseHandler. The GET methods append name/value params as a UTF-8 query string, and the POST
 * methods write a JSON body, a Gson-serialized object or a multipart entity. Each background task
 * reads the whole reply with readStream and returns it as text. On the UI thread,
 * handleDataSuccess then unpacks the IsSuccess/Data/Message envelope, or handleDataFailed reports
 * status 501 when the task returned null. The AuthToken variants first add a token taken from
 * CommonData's user, or for some POSTs from PreferenceDb, while PostObject blocks the calling
 * thread and returns the parsed object itself.
 */
package com.ss.app.smartshipapp.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ss.app.smartshipapp.R;
import com.ss.app.smartshipapp.custom.ProgressHUD;
import com.ss.app.smartshipapp.objects.CommonData;
import com.ss.app.smartshipapp.objects.RequestBase;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequest {
    /**
     * Log tag used by handleDataSuccess and handleDataFailed, so every reply body and every
     * failure message can be filtered under it.
     */
    public static final String TAG = "HttpRequest";

    /**
     * Plain GET with no AuthToken and no login check; params may be null, in which case url is
     * requested exactly as given.
     */
    public void getData(final Context context, final String url, final List<BasicNameValuePair> params, final ResponseHandler responseHandler) {

        // The flag given to AsyncCallerTask is fixed at true here, whereas postData lets its
        // caller choose it.
        new AsyncCallerTask(context,true) {

            protected void onPreExecute() {
                super.onPreExecute();
            }

            protected void onPostExecute(Object result) {
                // super runs first, so AsyncCallerTask's own post-step finishes before the handler
                // is called.
                super.onPostExecute(result);

                // A null result means the request failed, and the handler then gets onFailure
                // with status 501.
                if(result != null){
                    // The status is always passed as 200 whatever the server sent, because
                    // doInBackground returns only the body text and not the response code.
                    handleDataSuccess(200, result.toString(), responseHandler);
                }else{
                    handleDataFailed(501,"Lỗi kết nối với máy chủ",responseHandler);
                }

            }

            @Override
            protected Object doInBackground(Object[] os) {
                InputStream in = null;
                String response = null;
                HttpURLConnection conn = null;
                try {

                    // The query is appended with a bare "?", so url must not already carry a
                    // query. Example: params [("Id","5"),("q","a b")] give url + "?Id=5&q=a+b",
                    // since URLEncodedUtils form-encodes a space as '+'. An empty list still adds
                    // a trailing "?".
                    String urlStr = url;
                    if (params != null) {
                        urlStr += "?" + URLEncodedUtils.format(params, "UTF-8");
                    }
                    URL uri = new URL(urlStr);
                    conn = (HttpURLConnection) uri.openConnection();
                    // The x-Device, x-Version and x-Token headers are repeated in every request
                    // method of this class, so a header change has to be made in each copy.
                    // x-Version comes from Utility.getAppVersion() at send time.
                    conn.setRequestProperty("Accept", "application/json");
                    conn.setRequestProperty("Content-type", "application/json");
                    conn.setRequestProperty("x-Device","android");
                    conn.setRequestProperty("x-Version",Utility.getAppVersion());
                    conn.setRequestProperty("x-Token", "Y29tLnNzLmFwcC5zbWFyc2hpcGFwcA==");
                    in = new BufferedInputStream(conn.getInputStream());

                    if(in != null){
                        // For error statuses HttpURLConnection.getInputStream throws before this
                        // point, so only a non-200 status that still yields a stream reaches the
                        // toast. The body is then read and returned anyway, and the JSON envelope
                        // decides the outcome.
                        if (conn.getResponseCode() != 200){
                            Utility.showToastMess(context.getString(R.string.error_occus));
                        }

                        response = readStream(in);
                        return response;
                    }


                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();

                } finally {
                    // finally runs on every path, including right after return response. It is
                    // harmless there because readStream has already copied the body into a String.
                    if(conn != null) {
                        conn.disconnect();
                    }
                }
                // Reached only through a caught exception; a null result is the sole failure
                // signal passed to onPostExecute.
                return null;
            }
        }.execute();
    }

    /**
     * Adds AuthToken into the caller's own list, so reusing one list for a second call adds a
     * second AuthToken pair. With a null params list, no token is sent and no login check is made.
     */
    public void getDataWithAuthToken(final Context context, final String url, List<BasicNameValuePair> params, final ResponseHandler responseHandler){

        if(params != null ){
            if(CommonData.getInstance().hasUserInfo()){
                params.add(new BasicNameValuePair("AuthToken", CommonData.getInstance().getUser().getAuthToken()));
            }else{
                // This failure is reported on the caller's thread before any task starts. The 404
                // is a local status, not one returned by the server.
                this.handleDataFailed(404, "Phiên làm việc đã hết. Vui lòng đăng nhập lại", responseHandler);
                return;
            }
        }

        // A final copy is captured because the anonymous task's doInBackground has its own
        // parameter named params, which would hide the method argument.
        final List<BasicNameValuePair> finalParams = params;
        new AsyncCallerTask(context,true) {

            protected void onPreExecute() {
                super.onPreExecute();
            }

            protected void onPostExecute(Object result) {
                super.onPostExecute(result);

                if(result != null){
                    handleDataSuccess(200, result.toString(), responseHandler);
                }else{
                    handleDataFailed(501,"Lỗi kết nối với máy chủ",responseHandler);
                }

            }

            @Override
            protected Object doInBackground(Object[] params) {
                InputStream in = null;
                String response = null;
                HttpURLConnection conn = null;
                try {

                    String urlStr = url;
                    if (finalParams != null) {
                        urlStr += "?" + URLEncodedUtils.format(finalParams, "UTF-8");
                    }
                    URL uri = new URL(urlStr);
                    conn = (HttpURLConnection) uri.openConnection();
                    conn.setRequestProperty("Accept", "application/json");
                    conn.setRequestProperty("Content-type", "application/json");
                    conn.setRequestProperty("x-Device","android");
                    conn.setRequestProperty("x-Version",Utility.getAppVersion());
                    conn.setRequestProperty("x-Token", "Y29tLnNzLmFwcC5zbWFyc2hpcGFwcA==");
                    in = new BufferedInputStream(conn.getInputStream());

                    if(in != null){
                        if (conn.getResponseCode() != 200){
                            Utility.showToastMess(context.getString(R.string.error_occus));
                        }

                        response = readStream(in);
                        return response;
                    }


                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();

                } finally {
                        if(conn != null) {
                            conn.disconnect();
                        }
                }
                return null;
            }
        }.execute();
    }

    /**
     * Same token handling and request as getDataWithAuthToken, but it runs on a plain AsyncTask,
     * so nothing AsyncCallerTask adds happens here. It still returns at once, and the reply
     * arrives later through responseHandler.
     */
    public void getDataWithAuthTokenSync(final Context context, final String url, List<BasicNameValuePair> params, final ResponseHandler responseHandler){

        if(params != null ){
            if(CommonData.getInstance().hasUserInfo()){
                params.add(new BasicNameValuePair("AuthToken", CommonData.getInstance().getUser().getAuthToken()));
            }else{
                this.handleDataFailed(404, "Phiên làm việc đã hết. Vui lòng đăng nhập lại", responseHandler);
                return;
            }
        }

        final List<BasicNameValuePair> finalParams = params;
        new AsyncTask() {

            protected void onPreExecute() {
                super.onPreExecute();
            }

            protected void onPostExecute(Object result) {
                super.onPostExecute(result);

                if(result != null){
                    handleDataSuccess(200, result.toString(), responseHandler);
                }else{
                    handleDataFailed(501,"Lỗi kết nối với máy chủ",responseHandler);
                }

            }

            @Override
            protected Object doInBackground(Object[] params) {
                InputStream in = null;
                String response = null;
                HttpURLConnection conn = null;
                try {

                    String urlStr = url;
                    if (finalParams != null) {
                        urlStr += "?" + URLEncodedUtils.format(finalParams, "UTF-8");
                    }
                    URL uri = new URL(urlStr);
                    conn = (HttpURLConnection) uri.openConnection();
                    conn.setRequestProperty("Accept", "application/json");
                    conn.setRequestProperty("Content-type", "application/json");
                    conn.setRequestProperty("x-Device","android");
                    conn.setRequestProperty("x-Version",Utility.getAppVersion());
                    conn.setRequestProperty("x-Token", "Y29tLnNzLmFwcC5zbWFyc2hpcGFwcA==");
                    in = new BufferedInputStream(conn.getInputStream());

                    if(in != null){
                        if (conn.getResponseCode() != 200){
                            Utility.showToastMess(context.getString(R.string.error_occus));
                        }

                        response = readStream(in);
                        return response;
                    }


                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();

                } finally {
                    if(conn != null) {
                        conn.disconnect();
                    }
                }
                return null;
            }
        }.execute();
    }

    /**
     * Example: {"IsSuccess":true,"Data":{"Id":1}} calls onSuccess(200, {"Id":1}), and
     * {"IsSuccess":false,"Message":"x"} calls onFailure(200, "x"). A missing IsSuccess, a Data
     * that is not an object, a missing Message on failure, or text that is not JSON (including an
     * empty string) throws JSONException and yields the fixed apology message.
     */
    public void handleDataSuccess(int statusCode, String result, ResponseHandler responseHandler) {
        Log.d(TAG, "response: " + result);
        try {
            JSONObject jsonObject = new JSONObject(result);
            boolean success = jsonObject.getBoolean("IsSuccess");
            if(success){
                responseHandler.onSuccess(statusCode, jsonObject.getJSONObject("Data"));
            }
            else{
                responseHandler.onFailure(statusCode, jsonObject.getString("Message"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
            responseHandler.onFailure(statusCode, "Xin lỗi, hành động không thể thực hiện được.");
        }


    }

    /**
     * Logs the message and forwards it unchanged. It is called both from onPostExecute on the UI
     * thread and directly from the auth methods on the caller's thread.
     */
    public void handleDataFailed(int statusCode, String errMess, ResponseHandler responseHandler) {
        Log.d(TAG, "handleDataFailed " + errMess);
        responseHandler.onFailure(statusCode, errMess);
    }

    /**
     * The body is objData.toString() encoded as UTF-8. show is passed straight to AsyncCallerTask.
     */
    public void postData(final Context context, boolean show, final String url, final JSONObject objData, final ResponseHandler responseHandler){

        new AsyncCallerTask(context, show) {

            protected void onPreExecute() {
                super.onPreExecute();
            }

            protected void onPostExecute(Object result) {
                super.onPostExecute(result);

                if(result != null){
                    handleDataSuccess(200, result.toString(), responseHandler);
                }else{
                    handleDataFailed(501,"Lỗi kết nối với máy chủ",responseHandler);
                }

            }

            @Override
            protected Object doInBackground(Object[] params) {
                InputStream in = null;
                String response = null;
                HttpURLConnection conn = null;
                try {

                    URL uri = new URL(url);
                    conn = (HttpURLConnection) uri.openConnection();
                    // setDoOutput(true) must come before getOutputStream. All request properties
                    // must also be set before that call, because HttpURLConnection rejects header
                    // changes once it is connected.
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Accept", "application/json");
                    conn.setRequestProperty("Content-type", "application/json");
                    conn.setRequestProperty("x-Device","android");
                    conn.setRequestProperty("x-Version", Utility.getAppVersion());
                    conn.setRequestProperty("x-Token", "Y29tLnNzLmFwcC5zbWFyc2hpcGFwcA==");
                    // A null objData throws here. The catch-all below turns that into a null
                    // result, so the handler gets the 501 failure.
                    byte[] outputBytes = objData.toString().getBytes("UTF-8");
                    // Content-Length counts UTF-8 bytes, not characters. Example: {"a":"é"} is 9
                    // characters but 10 bytes, since é takes two bytes.
                    conn.setRequestProperty("Content-Length", Integer.toString(outputBytes.length));
                    OutputStream os = new BufferedOutputStream(conn.getOutputStream());
                    os.write(outputBytes);
                    // Closing the output stream completes the body before getInputStream sends the
                    // request and waits for the reply.
                    os.close();

                    in = new BufferedInputStream(conn.getInputStream());

                    if(in != null){
                        if (conn.getResponseCode() != 200){
                            Utility.showToastMess(context.getString(R.string.error_occus));
                        }

                        response = readStream(in);
                        return response;
                    }


                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();

                } catch (Exception exc) {
                    exc.printStackTrace();
                }finally {
                    if(conn != null) {
                        conn.disconnect();
                    }
                }
                return null;
            }
        }.execute();


    }

    /**
     * A null objData is replaced by an empty object, so unlike postData this never fails on a
     * missing body. A non-null objData is changed in place. put replaces any existing AuthToken
     * key, so repeated calls do not duplicate it. When neither the user nor PreferenceDb has a
     * token, the request is sent without one and no failure is reported.
     */
    public void postDataWithAuthToken(final Context context, boolean progress, final String url, JSONObject objData, final ResponseHandler responseHandler){
        JSONObject jsonObject = objData;
        if(jsonObject == null){
            jsonObject = new JSONObject();
        }
        try {
            if(CommonData.getInstance().hasUserInfo()){
                jsonObject.put("AuthToken",CommonData.getInstance().getUser().getAuthToken());
            }else{
                String authToken = PreferenceDb.getAuthToken(context);
                if(authToken != null){
                    jsonObject.put("AuthToken",authToken);
                }
            }
        } catch (JSONException e) {
            // A JSONException is only logged, and the request is still sent with whatever the
            // object holds.
            Log.e("ERROR",e.getMessage());
        }

        this.postData(context, progress, url, jsonObject, responseHandler);
    }

    /**
     * Same request and reply handling as postData, but on a plain AsyncTask with no show flag. A
     * null objData still ends as the 501 failure, through the catch-all.
     */
    public void postDataSync(final Context context, final String url, final JSONObject objData, final ResponseHandler responseHandler){

        new AsyncTask (){

            protected void onPreExecute() {
                super.onPreExecute();
            }

            protected void onPostExecute(Object result) {
                super.onPostExecute(result);

                if(result != null){
                    handleDataSuccess(200, result.toString(), responseHandler);
                }else{
                    handleDataFailed(501,"Lỗi kết nối với máy chủ",responseHandler);
                }

            }

            @Override
            protected Object doInBackground(Object[] params) {
                InputStream in = null;
                String response = null;
                HttpURLConnection conn = null;
                try {

                    URL uri = new URL(url);
                    conn = (HttpURLConnection) uri.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Accept", "application/json");
                    conn.setRequestProperty("Content-type", "application/json");
                    conn.setRequestProperty("x-Device","android");
                    conn.setRequestProperty("x-Version", Utility.getAppVersion());
                    conn.setRequestProperty("x-Token", "Y29tLnNzLmFwcC5zbWFyc2hpcGFwcA==");
                    byte[] outputBytes = objData.toString().getBytes("UTF-8");
                    conn.setRequestProperty("Content-Length", Integer.toString(outputBytes.length));
                    OutputStream os = new BufferedOutputStream(conn.getOutputStream());
                    os.write(outputBytes);
                    os.close();

                    in = new BufferedInputStream(conn.getInputStream());

                    if(in != null){
                        if (conn.getResponseCode() != 200){
                            Utility.showToastMess(context.getString(R.string.error_occus));
                        }

                        response = readStream(in);
                        return response;
                    }


                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();

                } catch (Exception exc) {
                    exc.printStackTrace();
                }finally {
                    if(conn != null) {
                        conn.disconnect();
                    }
                }
                return null;
            }
        }.execute();


    }

    /**
     * Unlike postDataWithAuthToken, there is no PreferenceDb fallback: without user info,
     * onFailure(-1, ...) is called at once on the caller's thread. objData must be non-null,
     * because put runs here and only JSONException is caught. If put throws, only the trace is
     * printed, no request is sent and the handler is not called.
     */
    public void postDataWithAuthTokenSync(final Context context, final String url,JSONObject objData, final ResponseHandler responseHandler){
        if(CommonData.getInstance().hasUserInfo()){
            try {
                objData.put("AuthToken",CommonData.getInstance().getUser().getAuthToken());
                this.postDataSync(context, url, objData, responseHandler);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }else{
            responseHandler.onFailure(-1,"User not login");
        }


    }

    /**
     * Blocks the calling thread and returns once the body has been written. The caller must read
     * the response and call disconnect, as HttpAsynTask does. On Android it must not run on the
     * main thread.
     */
    public HttpURLConnection postMultiPartEntity(String requestURL,
                                                 MultipartEntityBuilder multipartEntityBuilder) throws IOException
    {
        URL url = new URL(requestURL);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        HttpEntity httpEntity = multipartEntityBuilder.build();

        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.setRequestProperty("Content-length", Long.toString(httpEntity.getContentLength()));
        conn.setRequestMethod("POST");
        conn.setRequestProperty("x-Device","android");
        conn.setRequestProperty("x-Version", Utility.getAppVersion());
        conn.setRequestProperty("x-Token", "Y29tLnNzLmFwcC5zbWFyc2hpcGFwcA==");
        // The entity's own content type is copied so the server receives the multipart boundary,
        // for example multipart/form-data; boundary=..., which it needs to split the parts.
        conn.addRequestProperty(httpEntity.getContentType().getName(),
                httpEntity.getContentType().getValue());

        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(conn.getOutputStream());
        httpEntity.writeTo(bufferedOutputStream);
        bufferedOutputStream.close();

        return conn;
    }

    /**
     * Same steps as postMultiPartEntity inline, then the same reply handling as postData, so a
     * failure gives onFailure with status 501.
     */
    public void postMultipartSync(final Context context, final String url, final MultipartEntityBuilder multipartEntityBuilder, final ResponseHandler responseHandler){

        // A plain AsyncTask, so unlike postDataWithMultiPartEntity no progress indicator is shown.
        new AsyncTask (){

            protected void onPreExecute() {
                super.onPreExecute();
            }

            protected void onPostExecute(Object result) {
                super.onPostExecute(result);

                if(result != null){
                    handleDataSuccess(200, result.toString(), responseHandler);
                }else{
                    handleDataFailed(501,"Lỗi kết nối với máy chủ",responseHandler);
                }

            }

            @Override
            protected Object doInBackground(Object[] params) {
                InputStream in = null;
                String response = null;
                HttpURLConnection conn = null;
                try {

                    URL uri = new URL(url);
                    conn = (HttpURLConnection) uri.openConnection();
                    // build() runs inside the background task, so the entity's content is written
                    // off the UI thread.
                    HttpEntity httpEntity = multipartEntityBuilder.build();

                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setUseCaches(false);
                    conn.setRequestProperty("Content-length", Long.toString(httpEntity.getContentLength()));
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("x-Device","android");
                    conn.setRequestProperty("x-Version", Utility.getAppVersion());
                    conn.setRequestProperty("x-Token", "Y29tLnNzLmFwcC5zbWFyc2hpcGFwcA==");
                    conn.addRequestProperty(httpEntity.getContentType().getName(),
                            httpEntity.getContentType().getValue());

                    BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(conn.getOutputStream());
                    httpEntity.writeTo(bufferedOutputStream);
                    bufferedOutputStream.close();

                    in = new BufferedInputStream(conn.getInputStream());

                    if(in != null){
                        if (conn.getResponseCode() != 200){
                            Utility.showToastMess(context.getString(R.string.error_occus));
                        }

                        response = readStream(in);
                        return response;
                    }


                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();

                } catch (Exception exc) {
                    exc.printStackTrace();
                }finally {
                    if(conn != null) {
                        conn.disconnect();
                    }
                }
                return null;
            }
        }.execute();


    }

    /**
     * Goes through HttpAsynTask, which shows the progress indicator while it runs and reports
     * failures to the handler.
     */
    public void postDataWithMultiPartEntity(Context context, String url,MultipartEntityBuilder multipartEntityBuilder,ResponseHandler responseHandler){
        // execute() is called with no arguments because HttpAsynTask takes everything from its
        // constructor, and its doInBackground ignores its urls argument.
        new HttpAsynTask(context,url,multipartEntityBuilder,responseHandler) .execute();
    }

    /**
     * Runs synchronously on the calling thread and returns null on any failure, so it has to be
     * called off the main thread. It sets AuthToken on objectRequest in place, using the user's
     * token or otherwise PreferenceDb's, which may be null.
     */
    public <T> T  PostObject(String url, RequestBase objectRequest, Class<T> typeOfT,Context context){

        if(CommonData.getInstance().hasUserInfo()){
            objectRequest.setAuthToken(CommonData.getInstance().getUser().getAuthToken());
        }else{
            objectRequest.setAuthToken(PreferenceDb.getAuthToken(context));
        }

        InputStream in = null;
        String response = null;
        HttpURLConnection conn = null;
        T data = null;

        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-type", "application/json");
            conn.setRequestProperty("x-Device","android");
            conn.setRequestProperty("x-Version", Utility.getAppVersion());
            conn.setRequestProperty("x-Token", "Y29tLnNzLmFwcC5zbWFyc2hpcGFwcA==");
            // A default Gson serializes the request, so the JSON keys are the field names of the
            // RequestBase subclass as declared.
            byte[] outputBytes = new GsonBuilder().create().toJson(objectRequest).getBytes("UTF-8");
            conn.setRequestProperty("Content-Length", Integer.toString(outputBytes.length));
            OutputStream os = new BufferedOutputStream(conn.getOutputStream());
            os.write(outputBytes);
            os.close();

            in = new BufferedInputStream(conn.getInputStream());

            if(in != null){
                if (conn.getResponseCode() != 200){
                    // A dialog is shown here instead of the toast used elsewhere. The body is
                    // still parsed afterwards.
                    Utility.showErrorDialog(context.getString(R.string.can_not_connect),context.getString(R.string.error_occus));
                }

                response = readStream(in);
                // The full reply is logged under the tag "INFO", not TAG.
                Log.d("INFO",response);
                Gson gson = new GsonBuilder().create();
                // An empty reply makes fromJson return null, and text that is not JSON throws,
                // which the catch-all turns into a null return.
                data = gson.fromJson(response,typeOfT);
            }


        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();

        } catch (Exception exc) {
            exc.printStackTrace();
        }finally {
            if(conn != null) {
                conn.disconnect();
            }
        }

        return data;
    }

    /**
     * Lines are joined with no separator, so "a\nb" becomes "ab". JSON survives this because raw
     * newlines can only appear between tokens. An empty body gives "" rather than null, so the
     * caller takes the success path and handleDataSuccess reports the apology message. A read
     * error midway returns the partial text. Closing the reader also closes in.
     */
    private String readStream(InputStream in){
        StringBuilder sb = new StringBuilder();
        BufferedReader read = null;

        try {

            read = new BufferedReader(new InputStreamReader(in,"UTF-8"));
            String line;

            while ((line = read.readLine()) != null) {
                sb.append(line);
            }

        }catch (IOException e){
            e.printStackTrace();
        }finally {
            try {
                if (read!=null){
                    read.close();
                }
            }catch (IOException e){
                e.printStackTrace();
            }

        }

        return sb.toString();

    }

    /**
     * Like the inline tasks, this one always reports back: a null response becomes onFailure
     * with status 501.
     */
    private class HttpAsynTask extends AsyncTask<String, Void, String> {

        /**
         * The builder, URL, handler and context are fixed at construction. As an inner class, the
         * task calls the outer postMultiPartEntity, readStream and handleData methods.
         */
        private MultipartEntityBuilder mMultipartEntityBuilder;
        private String mUrl;
        private ResponseHandler mResponseHandler;
        /**
         * Set in onPreExecute on the UI thread, and dismissed in onPostExecute before the handler
         * runs.
         */
        private ProgressHUD mProgressHUD;
        private Context mContext;

        public HttpAsynTask(Context context,String url, MultipartEntityBuilder multipartEntityBuilder,ResponseHandler responseHandler) {
            this.mMultipartEntityBuilder = multipartEntityBuilder;
            this.mUrl = url;
            this.mResponseHandler = responseHandler;
            this.mContext = context;
        }

        @Override
        protected void onPreExecute() {
            mProgressHUD = ProgressHUD.show(mContext,null,true,false,null);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... urls) {
            HttpURLConnection connection = null;
            try{
                connection = postMultiPartEntity(mUrl,mMultipartEntityBuilder);
                BufferedInputStream in = new BufferedInputStream(connection.getInputStream());

                if(in != null ){
                    // Unlike the inline tasks, a non-200 status returns null without reading the
                    // body, so the handler gets the fixed 501 message instead of the server's
                    // Message.
                    if (connection.getResponseCode() != 200){
                        return null;
                    }

                    return readStream(in);
                }

            }catch(IOException e){
                e.printStackTrace();
            }finally {
                if(connection != null){
                    connection.disconnect();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            if(mProgressHUD != null){
                mProgressHUD.dismiss();
            }

            // Any non-null response, including "", goes to handleDataSuccess, which decides
            // success or failure from the envelope.
            if(response != null){
                handleDataSuccess(200,response,mResponseHandler);
            }else{
                handleDataFailed(501,"Lỗi kết nối với máy chủ",mResponseHandler);
            }
        }
    }


}
