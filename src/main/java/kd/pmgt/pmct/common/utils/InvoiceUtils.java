package kd.pmgt.pmct.common.utils;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * The invoice cloud over HTTP: a token for an app's credentials, and the output invoices of a seller tax number. Both
 * calls POST a JSON body under the configured base URL and hand back the raw JSON answer, which always carries
 * errcode ("0000" on success) and description; null when the server can't be reached or answers with no success
 * status.
 * <ul>
 * <li>{@code <baseUrl>/token}: {client_id, client_secret} -> {errcode, description, access_token}</li>
 * <li>{@code <baseUrl>/output/query}: {access_token, encrypt_key, taxNo, startDate, endDate (yyyy-MM-dd),
 * selectType} -> {errcode, description, data: [invoice]}</li>
 * </ul>
 */
public class InvoiceUtils {

    private static final Log LOG = LogFactory.getLog(InvoiceUtils.class);

    private static final String TOKEN_PATH = "/token";

    private static final String OUTPUT_QUERY_PATH = "/output/query";

    private static final String DATE_FORMAT = "yyyy-MM-dd";

    private static final Duration TIMEOUT = Duration.ofSeconds(30);

    /**
     * One client serves every call; HttpClient may be shared across threads. Its 10-second connect
     * timeout is separate from the 30-second limit on each whole request.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    /**
     * The token answer for the app's credentials: {errcode, description, access_token}; null when the server can't
     * be reached.
     */
    public static String getToken(String appId, String appSecret, String baseUrl) {
        JSONObject body = new JSONObject();
        body.put("client_id", appId);
        body.put("client_secret", appSecret);
        return post(baseUrl, TOKEN_PATH, body);
    }

    /**
     * The output invoices of the seller tax number dated from begin to end (both days included; a null date leaves
     * that side open), narrowed to the invoice type selectType when it is given: {errcode, description, data:
     * [invoice]}; null when the server can't be reached.
     */
    public static String queryOutInvoiceInfo(String token, String encryptKey, Date begin, Date end, String selectType,
            String taxNo, String baseUrl) {
        JSONObject body = new JSONObject();
        body.put("access_token", token);
        body.put("encrypt_key", encryptKey);
        body.put("taxNo", taxNo);
        body.put("startDate", format(begin));
        body.put("endDate", format(end));
        // A blank selectType is left out of the body rather than sent empty.
        if (StringUtils.isNotBlank(selectType)) {
            body.put("selectType", selectType);
        }
        return post(baseUrl, OUTPUT_QUERY_PATH, body);
    }

    private static String format(Date date) {
        // SimpleDateFormat isn't thread-safe, so each call builds its own. A null date stays null,
        // leaving that side of the range open.
        return date == null ? null : new SimpleDateFormat(DATE_FORMAT).format(date);
    }

    /** The answer's body to the JSON posted to the path under the base URL, or null (logged) on any failure. */
    private static String post(String baseUrl, String path, JSONObject body) {
        if (StringUtils.isBlank(baseUrl)) {
            LOG.error("Invoice cloud: no base URL.");
            return null;
        }
        // Trailing slashes are trimmed so "base/" plus "/token" gives "base/token", not
        // "base//token".
        String url = baseUrl.trim().replaceAll("/+$", "") + path;
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                    .timeout(TIMEOUT)
                    .header("Content-Type", "application/json;charset=UTF-8")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toJSONString(), StandardCharsets.UTF_8))
                    .build();
            HttpResponse<String> response = CLIENT.send(request,
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // Any 2xx status counts as success; errcode in the body isn't checked here, so callers
            // must read it.
            if (response.statusCode() / 100 != 2) {
                LOG.error(String.format("Invoice cloud %s answered HTTP %s: %s", url, response.statusCode(),
                        response.body()));
                return null;
            }
            return response.body();
        } catch (InterruptedException e) {
            // The interrupt flag is restored so that code further up still sees the interruption.
            Thread.currentThread().interrupt();
            LOG.error("Invoice cloud " + url + " interrupted.", e);
            return null;
        } catch (Exception e) {
            LOG.error("Invoice cloud " + url + " can't be reached.", e);
            return null;
        }
    }
}
