/*
 * Sends one HTTP POST on an AsyncTask background thread and hands the response body to a
 * ResultCallback on the UI thread. The URL is the first execute argument. Optional headers and
 * body come through the constructors, which chain so each one adds a single field. doInBackground
 * returns the bytes read, or null after any exception, and onPostExecute passes that value to the
 * callback as it is.
 */
package com.draveno.weathernotify;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HttpPostTask extends AsyncTask<String, String, byte[]> {

    ResultCallback callback;
    /**
     * Both timeouts are in milliseconds, 12 seconds each, one for connecting and one for each
     * blocking read.
     */
    int readTimeout = 12000;
    int connectTimeout = 12000;
    Map<String, String> headers;
    byte[] body;

    public HttpPostTask(ResultCallback callback) {
        this.callback = callback;
    }
    public HttpPostTask(ResultCallback callback, Map<String, String> headers) {
        this(callback);
        this.headers = headers;
    }
    public HttpPostTask(ResultCallback callback, Map<String, String> headers, byte[] body) {
        this(callback, headers);
        this.body = body;
    }

    private byte[] readStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream( );
        byte[] bytes = new byte[4096];
        int len = 0;
        // Copies in 4096-byte chunks until read returns -1 at the end of the stream, so the whole
        // body is held in memory.
        while ((len = inputStream.read(bytes, 0, bytes.length)) > 0) {
            bos.write(bytes, 0, len);
        }
        return bos.toByteArray();
    }

    @Override
    protected byte[] doInBackground(String... params) {
        HttpURLConnection urlConnection = null;
        byte[] result = null;
        try {
            URL url = new URL(params[0]);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setConnectTimeout(connectTimeout);
            urlConnection.setReadTimeout(readTimeout);
            urlConnection.setDoOutput(true);
            if(headers != null) {
                for(String key : headers.keySet()){
                    urlConnection.setRequestProperty(key, headers.get(key));
                }
            }

            if(body != null) {
                OutputStream os = urlConnection.getOutputStream();
                os.write(body);
            }

            // getInputStream sends the request and waits for the reply; an error status of 400 or
            // above makes it throw, so result stays null.
            InputStream inputStream = urlConnection.getInputStream();
            result = readStream(new BufferedInputStream(inputStream));

        }
        catch(Exception e){
            System.out.println(e.getMessage());
        }
        finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(byte[] result) {
        super.onPostExecute(result);
        if(callback != null) {
            callback.onResult(result);
        }
    }
}
