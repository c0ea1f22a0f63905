/*
 * Sends HTTP requests to the weather backend and turns each JSON reply into model objects handed
 * to a single Callback. Each fetch method formats a URL from AppConfig.serverHost and its
 * arguments, starts an HttpDownloadTask with the shared headers, and parses the returned bytes
 * with JsonReader inside the download's callback. The parsed result is then cast to T and passed
 * to callback.onResult, so one instance should serve only one kind of request. loadServerConfig
 * must finish first, because it fills the static AppConfig hosts and key material that the other
 * methods read. Most failures are logged and delivered as null or a partial result, while
 * fetchTimestamps delivers nothing.
 */
package com.draveno.weathernotify;

import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

public class WeatherApi<T> {
    /**
     * Built once in the constructor and sent with every request this instance makes. The values
     * are taken from the static settings at that moment, so a later change to installationId or
     * appVersion does not reach an existing instance.
     */
    HashMap<String, String> headers;
    /**
     * Each method casts a different result type to T. Because of erasure nothing is checked here,
     * so a mismatch only fails with ClassCastException once the value reaches code typed for the
     * real class.
     */
    Callback<T> callback;

    /**
     * The callback may be null for every method except fetchTimestamps, which calls it without
     * checking.
     */
    public WeatherApi(Callback<T> taskCallback) {
        callback = taskCallback;
        initHeaders();
    }

    private void initHeaders() {
        headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Referrer", AppConfig.appId);
        headers.put("Referer", AppContext.referrerUrl);
        headers.put("Version", AppContext.appVersion);
        headers.put("App-client", AppSettings.installationId);
    }

    // METAR data
    public void fetchObservation(double latitude, double longitude) {
        // Locale.US fixes %f to six decimals with a dot separator on any device, so latitude 47.6
        // and longitude -122.3 become 47.600000/-122.300000 in the path.
        String url = String.format(Locale.US, "https://metars.%s/api2/metars/%f/%f", AppConfig.serverHost, latitude, longitude);
        // This ResultCallback runs when the download hands back its bytes. Everything below parses
        // those bytes and ends in exactly one callback.onResult call.
        HttpDownloadTask task = new HttpDownloadTask(new ResultCallback() {
            @Override
            public void onResult(byte[] result) {
                // Stays null for a body that is the JSON literal null and for any failure, so the
                // caller cannot tell the two cases apart.
                WxObservation data = null;
                try {
                    // Decoding the bytes to text first lets a literal null body be recognised
                    // before JSON parsing. A null byte array throws here and is caught, which also
                    // yields null.
                    String text = new String(result, "UTF-8");
                    if (!text.equals("null")) {
                        // The same bytes are parsed again as a stream. The top level must be an
                        // object, or beginObject throws and the result is null.
                        JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(result), "UTF-8"));
                        reader.beginObject();
                        // Any field that is missing from the reply or sent as JSON null keeps
                        // whatever value a new WxObservation starts with.
                        data = new WxObservation();
                        while (reader.hasNext()) {
                            // Every key must be consumed by its case or skipped by the default.
                            // Otherwise the reader falls out of step with the JSON and a later
                            // call throws.
                            switch (reader.nextName()) {
                                case "station_id":
                                    // Peeking first lets a JSON null be consumed with nextNull and
                                    // leaves the field untouched. Calling nextString on a null
                                    // token would throw and discard the whole observation.
                                    if (reader.peek() != JsonToken.NULL)
                                        data.stationName = reader.nextString();
                                    else reader.nextNull();
                                    break;
                                case "latitude":
                                    if (reader.peek() != JsonToken.NULL) data.latitude = reader.nextDouble();
                                    else reader.nextNull();
                                    break;
                                case "longitude":
                                    if (reader.peek() != JsonToken.NULL) data.longitude = reader.nextDouble();
                                    else reader.nextNull();
                                    break;
                                case "temp_f":
                                    if (reader.peek() != JsonToken.NULL)
                                        data.temperatureFahrenheit = reader.nextDouble();
                                    else reader.nextNull();
                                    break;
                                case "temp_c":
                                    if (reader.peek() != JsonToken.NULL)
                                        data.temperatureCelsius = reader.nextDouble();
                                    else reader.nextNull();
                                    break;
                                case "dewpoint_f":
                                    if (reader.peek() != JsonToken.NULL)
                                        data.dewPointFahrenheit = reader.nextDouble();
                                    else reader.nextNull();
                                    break;
                                case "dewpoint_c":
                                    if (reader.peek() != JsonToken.NULL)
                                        data.dewPointCelsius = reader.nextDouble();
                                    else reader.nextNull();
                                    break;
                                // nextInt throws for a non-integral number such as 13.5, which
                                // turns the whole observation into null.
                                case "CurrentLocalHour":
                                    if (reader.peek() != JsonToken.NULL)
                                        data.hourOfDay = reader.nextInt();
                                    else reader.nextNull();
                                    break;
                                // This key has no null check, so it must hold an array. The string
                                // and boolean fields of each entry are also read directly, so a
                                // JSON null in any of them throws and the catch reports null.
                                case "weather_array":
                                    reader.beginArray();
                                    while (reader.hasNext()) {
                                        reader.beginObject();
                                        WxCondition cond = new WxCondition();
                                        while (reader.hasNext()) {
                                            switch (reader.nextName()) {
                                                case "descriptor":
                                                    cond.descriptorCode = reader.nextString();
                                                    break;
                                                case "precipitation":
                                                    cond.precipCode = reader.nextString();
                                                    break;
                                                case "intensity":
                                                    cond.intensityCode = reader.nextString();
                                                    break;
                                                case "proximity":
                                                    cond.qualifierCode = reader.nextString();
                                                    break;
                                                case "obscuration":
                                                    cond.obscurationCode = reader.nextString();
                                                    break;
                                                case "b_no_data":
                                                    cond.noData = reader.nextBoolean();
                                                    break;
                                                case "other":
                                                    cond.otherCode = reader.nextString();
                                                    break;
                                                default:
                                                    reader.skipValue();
                                                    break;
                                            }
                                        }
                                        // An entry flagged b_no_data is still read in full so the
                                        // reader stays aligned, but it is then left out of
                                        // conditions.
                                        if (!cond.noData) data.conditions.add(cond);
                                        reader.endObject();
                                    }
                                    reader.endArray();
                                    break;
                                case "clouds_array":
                                    reader.beginArray();
                                    while (reader.hasNext()) {
                                        reader.beginObject();
                                        SkyCondition cloud = new SkyCondition();
                                        while (reader.hasNext()) {
                                            switch (reader.nextName()) {
                                                case "coverage":
                                                    // Coverage must be an integral number, because
                                                    // nextInt rejects both null and fractional values.
                                                    cloud.coverage = reader.nextInt();
                                                    break;
                                                case "Condition":
                                                    cloud.skyCode = reader.nextString();
                                                    break;
                                                case "b_no_data":
                                                    cloud.noData = reader.nextBoolean();
                                                    break;
                                                default:
                                                    reader.skipValue();
                                                    break;
                                            }
                                        }
                                        // As with conditions, a layer flagged b_no_data is parsed
                                        // but not added to skyLayers.
                                        if (!cloud.noData) data.skyLayers.add(cloud);
                                        reader.endObject();
                                    }
                                    reader.endArray();
                                    break;
                                case "relative_humidity":
                                    if (reader.peek() != JsonToken.NULL)
                                        data.relativeHumidity = reader.nextDouble();
                                    else reader.nextNull();
                                    break;
                                case "windchill_f":
                                    if (reader.peek() != JsonToken.NULL)
                                        data.windChillFahrenheit = reader.nextDouble();
                                    else reader.nextNull();
                                    break;
                                case "windchill_c":
                                    if (reader.peek() != JsonToken.NULL)
                                        data.windChillCelsius = reader.nextDouble();
                                    else reader.nextNull();
                                    break;
                                case "heat_index_f":
                                    if (reader.peek() != JsonToken.NULL)
                                        data.heatIndexFahrenheit = reader.nextDouble();
                                    else reader.nextNull();
                                    break;
                                case "heat_index_c":
                                    if (reader.peek() != JsonToken.NULL)
                                        data.heatIndexCelsius = reader.nextDouble();
                                    else reader.nextNull();
                                    break;
                                case "visibility_mi":
                                    if (reader.peek() != JsonToken.NULL)
                                        data.visibilityMiles = reader.nextDouble();
                                    else reader.nextNull();
                                    break;
                                case "wind_degrees":
                                    // nextString also accepts a number token and returns its text,
                                    // so "270" and 270 both give 270.0. Text that is not a number
                                    // throws NumberFormatException, and the observation becomes
                                    // null.
                                    if (reader.peek() != JsonToken.NULL)
                                        data.windDirection = Double.parseDouble(reader.nextString());
                                    else reader.nextNull();
                                    break;
                                case "wind_mph":
                                    if (reader.peek() != JsonToken.NULL)
                                        data.windSpeedMph = reader.nextDouble();
                                    else reader.nextNull();
                                    break;
                                case "wind_gust_mph":
                                    // Read the same way as wind_degrees, so the gust may arrive
                                    // quoted or bare.
                                    if (reader.peek() != JsonToken.NULL)
                                        data.windGustMph = Double.parseDouble(reader.nextString());
                                    else reader.nextNull();
                                    break;
                                case "observation_time":
                                    if (reader.peek() != JsonToken.NULL) {
                                        // The trailing Z is matched only as literal text, so
                                        // setTimeZone(UTC) is what makes the clock time count as
                                        // UTC. A string in any other layout throws ParseException,
                                        // and the observation is reported as null.
                                        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
                                        parser.setTimeZone(TimeZone.getTimeZone("UTC"));
                                        data.observedAt = parser.parse(reader.nextString());
                                    } else reader.nextNull();
                                    break;
                                default:
                                    reader.skipValue();
                                    break;
                            }
                        }
                        // endObject confirms that the top-level object is closed, and close then
                        // releases the reader and its stream wrappers.
                        reader.endObject();
                        reader.close();
                    }
                } catch (Exception e) {
                    AppLog.trackEvent("GetObservation : " + e.toString());
                    data = null;
                }

                // Also reached after a failure, with data already reset to null.
                if (callback != null) callback.onResult((T) data);
            }
        }, headers);
        task.execute(url);
    }

    // Layer timestamps
    public void fetchTimestamps(String layer, final int max) {
        // Unlike the other fetches, this one makes no request and no callback while serverHost is
        // unset, for example before loadServerConfig has completed.
        if(AppConfig.serverHost == null) return;
        String url = String.format(Locale.US, "https://tiles.%s/api/layers/%s", AppConfig.serverHost, layer);
        HttpDownloadTask task = new HttpDownloadTask(new ResultCallback() {
            @Override
            public void onResult(byte[] result) {
                // Remains null on any failure. In that case no callback happens at all, whereas
                // the other fetches report null.
                String[] times = null;
                try {
                    JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(result), "UTF-8"));
                    // The body must be a JSON array of strings, though nextString also accepts
                    // number tokens. A null or nested value throws. 15 is only the list's starting
                    // capacity, and it grows as needed.
                    ArrayList<String> timestamps = new ArrayList<>(15);
                    reader.beginArray();
                    while (reader.hasNext()) timestamps.add(reader.nextString());
                    reader.endArray();
                    reader.close();

                    // Keep at most max timestamps
                    int takenTimes = timestamps.size();
                    // If 20 timestamps arrive and max is 12, the first 12 in server order are
                    // kept. A negative max makes the array size negative, which throws and is
                    // caught, leaving times null.
                    if (takenTimes > max) takenTimes = max;
                    times = new String[takenTimes];
                    for (int i = 0; i < takenTimes; i++) {
                        times[i] = timestamps.get(i);
                    }
                } catch (Exception e) {
                    AppLog.trackEvent("GetTimestamps : " + e.toString());
                }

                // An empty reply or a max of 0 also produces no callback.
                if (times != null && times.length > 0) callback.onResult((T) times);
            }
        }, headers);
        task.execute(url);
    }

    // Alerts
    public void fetchAlerts(double latitude, double longitude) {
        String url = String.format(Locale.US, "https://alerts.%s/api2/alerts/lat/%f/lon/%f", AppConfig.serverHost, latitude, longitude);
        HttpDownloadTask task = new HttpDownloadTask(new ResultCallback() {
            @Override
            public void onResult(byte[] result) {
                // Starts empty, so an empty JSON array delivers an empty Vector. Any failure
                // replaces it with null, dropping alerts that were already parsed.
                Vector<WeatherAlert> list = new Vector<>();
                try {
                    // The reply must be an array of alert objects, or beginArray throws and the
                    // caller gets null.
                    JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(result), "UTF-8"));
                    reader.beginArray();
                    while (reader.hasNext()) {
                        reader.beginObject();
                        WeatherAlert alert = new WeatherAlert();
                        while (reader.hasNext()) {
                            // Keys are compared ignoring case, so both areaDesc and AREADESC fill
                            // areaDescription.
                            String key = reader.nextName();
                            if (key.equalsIgnoreCase("areaDesc")) {
                                alert.areaDescription = reader.nextString();
                            } else if (key.equalsIgnoreCase("effective")) {
                                // effective and expires are consumed with nextString, so they must
                                // be strings or numbers. Any other value throws, and the whole
                                // list becomes null.
                                reader.nextString();   // not needed
                            } else if (key.equalsIgnoreCase("expires")) {
                                reader.nextString();   // not needed
                            } else if (key.equalsIgnoreCase("fullDesc")) {
                                alert.fullDescription = reader.nextString();
                                // Adds a blank line before each line that starts with an asterisk,
                                // so "a\n* b" becomes "a\n\n* b".
                                alert.fullDescription = alert.fullDescription.replaceAll("(\n\\*)", "\n\n*");
                            } else if (key.equalsIgnoreCase("instruction")) {
                                alert.instruction = reader.nextString();
                            } else if (key.equalsIgnoreCase("title")) {
                                alert.title = reader.nextString();
                            } else if (key.equalsIgnoreCase("type")) {
                                alert.event = reader.nextString();
                            } else {
                                reader.skipValue();
                            }
                        }

                        reader.endObject();
                        // Every alert object is added, even one with none of the known keys, in
                        // which case its fields keep their defaults.
                        list.add(alert);
                    }
                    reader.endArray();
                    reader.close();
                } catch (Exception e) {
                    AppLog.trackEvent("GetAlerts : " + e.toString());
                    list = null;
                }
                // The caller receives a Vector, possibly empty, or null after a failure.
                if (callback != null) callback.onResult((T) list);
            }
        }, headers);
        task.execute(url);
    }

    // Weather Cell Analysis
    public void fetchWeatherCells(double latitude, double longitude, double radiusMeters) {
        // All three numbers use %f with six decimals, so a radius of 5000 appears as 5000.000000
        // in the path.
        String url = String.format(Locale.US, "https://precip.%s/api2/wxcellanalysis/%f/%f/%f", AppConfig.serverHost, latitude, longitude, radiusMeters);
        HttpDownloadTask task = new HttpDownloadTask(new ResultCallback() {
            @Override
            public void onResult(byte[] result) {
                // Never set to null, so the caller always gets a Vector. It may be empty or hold
                // only the cells completed before an error.
                Vector<WxCell> list = new Vector<>();

                try {
                    // The reply must be an object. Only ValidTime and WeatherCells are used, and
                    // any other key is skipped.
                    JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(result), "UTF-8"));

                    reader.beginObject();
                    // Errors inside the object are caught here and only printed to standard
                    // output. The finally still calls endObject, and if the reader is not at the
                    // object's end that call throws into the outer catch, which logs it.
                    try {
                        // Each cell takes whatever time holds when it is read. If WeatherCells
                        // comes before ValidTime in the reply, those cells get the device's
                        // current time from new Date().
                        Date time = new Date();

                        // Read to the whole second: the fraction and 'Z' that follow are left
                        // unread, as 'S' would take the fraction's digits as milliseconds.
                        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                        parser.setTimeZone(TimeZone.getTimeZone("UTC"));

                        while (reader.hasNext()) {
                            String name = reader.nextName();
                            if (name.equals("ValidTime")) {
                                // A ValidTime in another layout throws ParseException, which ends
                                // parsing but keeps the cells already added.
                                time = parser.parse(reader.nextString());
                            } else if (name.equals("WeatherCells")) {
                                // A null WeatherCells is skipped, so the list stays empty.
                                if (reader.peek() != JsonToken.NULL) {
                                    reader.beginArray();
                                    while (reader.hasNext()) {
                                        reader.beginObject();
                                        WxCell cell = new WxCell();
                                        cell.time = time;
                                        while (reader.hasNext()) {
                                            // Each member of a cell is a named block whose value
                                            // must be an object of statistics. The name only
                                            // decides where the block is stored once it has been
                                            // parsed.
                                            String blockName = reader.nextName();
                                            // A fresh stats object per block means fields missing
                                            // from one block keep their defaults instead of values
                                            // carried over from another block.
                                            WxCellStats stats = new WxCellStats();
                                            reader.beginObject();
                                            while (reader.hasNext()) {
                                                String fieldName = reader.nextName();
                                                // Fields with no target, such as Span, MinIntensity
                                                // and DensityPercentage, are still read with the
                                                // matching typed call just to move past them. A null
                                                // in any field is skipped rather than read.
                                                if (fieldName.equals("AverageIntensity")) {
                                                    if (reader.peek() != JsonToken.NULL)
                                                        stats.avgDbz = reader.nextInt();
                                                    else reader.skipValue();
                                                } else if (fieldName.equals("Area")) {
                                                    if (reader.peek() != JsonToken.NULL)
                                                        stats.area = reader.nextInt();
                                                    else reader.skipValue();
                                                } else if (fieldName.equals("Span")) {
                                                    // int
                                                    if (reader.peek() != JsonToken.NULL)
                                                        reader.nextInt();
                                                    else reader.skipValue();
                                                } else if (fieldName.equals("MinIntensity")) {
                                                    // int
                                                    if (reader.peek() != JsonToken.NULL)
                                                        reader.nextInt();
                                                    else reader.skipValue();
                                                } else if (fieldName.equals("MinIntensityLat")) {
                                                    // double
                                                    if (reader.peek() != JsonToken.NULL)
                                                        reader.nextDouble();
                                                    else reader.skipValue();
                                                } else if (fieldName.equals("MinIntensityLon")) {
                                                    // double
                                                    if (reader.peek() != JsonToken.NULL)
                                                        reader.nextDouble();
                                                    else reader.skipValue();
                                                } else if (fieldName.equals("MaxIntensity")) {
                                                    // maxDbz together with the latitude and longitude
                                                    // below describe the block's point of maximum
                                                    // intensity.
                                                    if (reader.peek() != JsonToken.NULL)
                                                        stats.maxDbz = reader.nextInt();
                                                    else reader.skipValue();
                                                } else if (fieldName.equals("MaxIntensityLat")) {
                                                    // The block's latitude and longitude hold the
                                                    // position reported for MaxIntensity, not the
                                                    // position of any other statistic.
                                                    if (reader.peek() != JsonToken.NULL)
                                                        stats.latitude = reader.nextDouble();
                                                    else reader.skipValue();
                                                } else if (fieldName.equals("MaxIntensityLon")) {
                                                    if (reader.peek() != JsonToken.NULL)
                                                        stats.longitude = reader.nextDouble();
                                                    else reader.skipValue();
                                                } else if (fieldName.equals("DensityPercentage")) {
                                                    if (reader.peek() != JsonToken.NULL)
                                                        reader.nextInt();
                                                    else reader.skipValue();
                                                } else {
                                                    reader.skipValue();
                                                }
                                            }

                                            // Blocks other than InRadius and FullCell are parsed
                                            // and then discarded. A repeated block name overwrites
                                            // the earlier block.
                                            if (blockName.equals("InRadius")) cell.radius = stats;
                                            else if (blockName.equals("FullCell"))
                                                cell.fullCell = stats;
                                            reader.endObject();
                                        }
                                        reader.endObject();
                                        // A cell is added only after its whole object has been
                                        // read, so a partial list never contains a half-filled
                                        // cell.
                                        list.add(cell);
                                    }
                                    reader.endArray();
                                } else {
                                    reader.skipValue();
                                }
                            } else {
                                reader.skipValue();
                            }
                        }
                    } catch (Exception e) {
                        System.out.println("getWxCellAnalysis: " + e.toString());
                    } finally {
                        // Closes the top-level object on success and after a caught error alike.
                        reader.endObject();
                    }
                    reader.close();
                } catch (Exception e) {
                    AppLog.trackEvent("getWxCellAnalysis: " + e.toString());
                }
                // Delivered even when the outer catch ran, with whatever cells were completed.
                if (callback != null) callback.onResult((T) list);
            }
        }, headers);
        task.execute(url);
    }

    // Driving Conditions
    public void fetchDrivingConditions(double latitude, double longitude) {
        String url = String.format(Locale.US, "https://tiles.%s/api2/drvcnd/%f/%f", AppConfig.serverHost, latitude, longitude);
        HttpDownloadTask task = new HttpDownloadTask(new ResultCallback() {
            @Override
            public void onResult(byte[] result) {
                // Stays null if the bytes cannot be decoded, for example when the result is null.
                String text = null;
                try {
                    // The body is handled as plain text, not parsed as JSON, so a quoted reply
                    // "Wet" becomes Wet. replace removes every double quote, including any inside
                    // the text, and escape sequences stay exactly as sent.
                    text = new String(result, "UTF-8");
                    // Remove surrounding quotes
                    text = text.replace("\"", "");
                } catch (Exception e) {
                    AppLog.trackEvent("GetDrivingConditions : " + e.toString());
                }
                // The caller receives the unquoted text, or null after a failure.
                if (callback != null) callback.onResult((T) text);
            }
        }, headers);
        task.execute(url);
    }

    // Registration data
    static String buildRegisterJson(double latitude, double longitude) {
        // Static and built only from static settings. The stream gathers the UTF-8 output that
        // toString turns back into text at the end.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(stream, "UTF-8"));
            writer.beginObject();
            writer.name("deviceId").value(AppSettings.instanceId);
            writer.name("appId").value(AppConfig.appId);
            writer.name("address").value(AppSettings.gcmRegId);
            // The items array holds one entry carrying the location together with the maxRange,
            // minDbz and push frequency settings.
            writer.name("items");
            writer.beginArray();
            writer.beginObject();
            // The type and pcl pair matches the entry in buildUnregisterJson, which sends the same
            // pair without location or settings.
            writer.name("type").value(1);
            writer.name("pcl").value(1);
            // Coordinates are narrowed to float, keeping about seven significant digits.
            // JsonWriter then widens the float back to double, so the text written is the double
            // nearest that float.
            writer.name("lat").value((float)latitude);
            writer.name("lng").value((float)longitude);
            writer.name("maxRange").value(AppSettings.maxRange);
            writer.name("minDbz").value(AppSettings.minDbz);
            writer.name("freq").value(AppSettings.pushFrequencyPrecip);
            writer.endObject();
            writer.endArray();
            writer.endObject();
            // close flushes the OutputStreamWriter's buffer into the stream. Without it, toString
            // could return incomplete JSON.
            writer.close();
        } catch (Exception e) {
            // After an exception the writer is never closed, so the returned text holds at most
            // what had already been flushed.
            AppLog.trackEvent("getRegisterJson : " + e.getMessage());
        }
        return stream.toString();
    }

    public void registerSubscriptions(double latitude, double longitude) {
        try {
            // registrationHost is inserted as-is in front of the path, so it must already contain
            // the scheme and host. serverHost, by contrast, is prefixed with a subdomain and
            // https.
            String url = String.format(Locale.US, "%s/v1/subscriptions/register", AppConfig.registrationHost);
            String data = buildRegisterJson(latitude, longitude);
            // Encryption uses the key and IV loaded by loadServerConfig. If it throws, the error
            // is logged and the callback is not called.
            byte[] encData = Crypto.encrypt(data);
            // The post has no result callback, so the server's reply is never examined.
            HttpPostTask task = new HttpPostTask(null, headers, encData);
            task.execute(url);

            // Fires right after the post is started, not when it completes, so the null result
            // only means the request has been started.
            if(callback != null) callback.onResult(null);
        } catch (Exception e) {
            AppLog.trackEvent("registerSubscriptions : " + e.toString());
        }
    }

    static String buildUnregisterJson() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(stream, "UTF-8"));
            writer.beginObject();
            writer.name("deviceId").value(AppSettings.instanceId);
            writer.name("appId").value(AppConfig.appId);
            writer.name("address").value(AppSettings.gcmRegId);
            writer.name("items");
            writer.beginArray();
            writer.beginObject();
            writer.name("type").value(1);
            writer.name("pcl").value(1);
            writer.endObject();
            writer.endArray();
            writer.endObject();
            writer.close();
        } catch (Exception e) {
            AppLog.trackEvent("getUnregisterJson : " + e.getMessage());
        }
        return stream.toString();
    }

    public void unregisterSubscriptions() {
        try {
            String url = String.format(Locale.US, "%s/v1/subscriptions/unregister", AppConfig.registrationHost);
            // Identifies the same device and entry type as registration, but leaves out the
            // location and settings.
            String data = buildUnregisterJson();
            byte[] encData = Crypto.encrypt(data);
            HttpPostTask task = new HttpPostTask(null, headers, encData);
            task.execute(url);

            // As with registration, this fires as soon as the post is started.
            if(callback != null) callback.onResult(null);
        } catch (Exception e) {
            AppLog.trackEvent("unregisterSubscriptions : " + e.toString());
        }
    }

    // Server config
    public void loadServerConfig()
    {
        // This fills AppConfig, including serverHost, registrationHost and the key material for Crypto, so
        // it has to finish before the other calls can build URLs or encrypt.
        HttpDownloadTask task = new HttpDownloadTask(new ResultCallback() {
            @Override
            public void onResult(byte[] result) {
                try {
                    // Expects a single JSON object. Each recognised key is written straight into
                    // static AppConfig as it is read, so a failure partway leaves earlier keys
                    // updated and later ones unchanged.
                    JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(result), "UTF-8"));
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String key = reader.nextName();
                        // Keys are compared ignoring case, and unknown ones are skipped. Server
                        // names differ from field names: AlertsThrottleSeconds fills
                        // cacheAgeSeconds and AlertsMinDistanceMeters fills maxDistanceMeters.
                        // EncryptKey and EncryptIV must be valid Base64, or decode throws
                        // IllegalArgumentException and parsing stops.
                        if(key.equalsIgnoreCase("ServerUrl"))
                            AppConfig.serverHost = reader.nextString();
                        else if(key.equalsIgnoreCase("RegistrationHost"))
                            AppConfig.registrationHost = reader.nextString();
                        else if(key.equalsIgnoreCase("GcmSenderId"))
                            AppConfig.gcmSenderId = reader.nextString();
                        else if(key.equalsIgnoreCase("EncryptKey"))
                            AppConfig.aesKey = Base64.decode(reader.nextString(), Base64.DEFAULT);
                        else if(key.equalsIgnoreCase("EncryptIV"))
                            AppConfig.aesIv = Base64.decode(reader.nextString(), Base64.DEFAULT);
                        else if(key.equalsIgnoreCase("EnableAds"))
                            AppConfig.adsEnabled = reader.nextBoolean();
                        else if(key.equalsIgnoreCase("TimestampUpdateFrequencySeconds"))
                            AppConfig.timestampUpdateSeconds = reader.nextInt();
                        else if(key.equalsIgnoreCase("AlertsThrottleSeconds"))
                            AppConfig.cacheAgeSeconds = reader.nextInt();
                        else if(key.equalsIgnoreCase("AlertsMinDistanceMeters"))
                            AppConfig.maxDistanceMeters = reader.nextInt();
                        else if(key.equalsIgnoreCase("RegMinDistanceMeters"))
                            AppConfig.regMinDistanceMeters = reader.nextInt();
                        else if(key.equalsIgnoreCase("EnableLogEntries"))
                            AppConfig.debugEnabled = reader.nextBoolean();
                        else reader.skipValue();
                    }
                    reader.endObject();
                    reader.close();
                } catch (Exception e) {
                    // Config failures are logged at info level through logInfo rather than tracked
                    // as events like the other methods.
                    AppLog.logInfo("LoadServerConfig : " + e.toString());
                }

                // Called with null whether or not parsing succeeded, so the caller has to check
                // AppConfig, for example serverHost, to know whether the config arrived.
                if(callback != null) callback.onResult(null);
            }
        }, headers);
        // This URL does not depend on serverHost, so it works before any server config is known.
        // Only %s is used, so the default locale does not affect it.
        task.execute(String.format("https://settings.host.example/appid/%s", AppSettings.installationId));
    }
}
