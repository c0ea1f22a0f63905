/*
 * Downloads the body of one URL on a background thread and hands the bytes to a ResultCallback on
 * the UI thread. doInBackground opens the connection with 12-second connect and read timeouts,
 * sets any optional request headers, and buffers the whole response through readStream.
 * onPostExecute then passes that result, or null after any exception, to the callback if one was
 * given.
 */
package com.draveno.weathernotify;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

class HttpDownloadTask extends AsyncTask<String,String,byte[]>
{
    int connectTimeoutMs = 12000;
    int readTimeoutMs = 12000;
    Map<String, String> requestHeaders;
    ResultCallback callback;

    public HttpDownloadTask(ResultCallback callback) {
        this.callback = callback;
    }

    public HttpDownloadTask(ResultCallback callback, Map<String, String> headers) {
        this(callback);
        this.requestHeaders = headers;
    }

    private byte[] readStream(InputStream in) throws IOException {
        final int bufferSize = 4096;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[bufferSize];
        int len = 0;

        // Copies 4096-byte chunks until read reports no more bytes; the full body is kept in
        // memory before it is returned.
        while ((len = in.read(buffer, 0, buffer.length)) > 0) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }

    @Override
    protected byte[] doInBackground(String... params)
    {
        URL url;
        byte[] body = null;
        HttpURLConnection urlConnection = null;

        try
        {
            // Only the first parameter is used as the URL; any further parameters are ignored.
            url = new URL(params[0]);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(connectTimeoutMs);
            urlConnection.setReadTimeout(readTimeoutMs);

            if (this.requestHeaders != null) {
                for (String key : this.requestHeaders.keySet()) {
                    urlConnection.setRequestProperty(key, this.requestHeaders.get(key));
                }
            }
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            body = this.readStream(in);
        }
        catch (Exception ex)
        {
            System.out.println(ex.getMessage());
        }
        finally
        {
            // Runs on success and failure alike, so the connection is released either way.
            if(urlConnection != null)
                urlConnection.disconnect();
        }
        // Any failure, including a 4xx or 5xx status, returns null, which onPostExecute hands to
        // the callback like any other result.
        return body;
    }

    @Override
    protected void onPostExecute(byte[] response) {
        super.onPostExecute(response);
        // With no callback the downloaded result is simply dropped.
        if (this.callback != null) {
            this.callback.onResult(response);
        }
    }
}
