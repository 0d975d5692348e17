/*
 * Tests WebServiceManager's handling of served answers: JSON parsed into VersionModel, query
 * parameters encoded into the request, and null for missing or empty bodies. Requests reach a
 * local server over a temp folder through the rule's proxy setting. Each test serves a file or
 * adds a handler, then checks the model or null the manager returns.
 */
package com.torrovex.ygawh.utils;

import com.torrovex.ygawh.StandIn;
import com.torrovex.ygawh.model.VersionModel;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Rule;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

public class WebServiceManagerTest {
    @Rule
    public StandIn standIn = new StandIn(null);
    private final WebServiceManager wbs = new WebServiceManager();

    @Test
    public void getApkVersionParsesTheServedJson() throws Exception {
        standIn.serve("YGAWH/Setting/Version", "{\"appKey\":\"k\",\"isMustUpdate\":1,\"appUrl\":\"http://www.api.example:8080/a.apk\",\"versionNo\":2.5,\"updateLog\":\"新\"}");
        VersionModel version = wbs.GetApkVersion();
        assertEquals("k", version.getAppKey());
        assertEquals(1, version.getIsMustUpdate());
        assertEquals("http://www.api.example:8080/a.apk", version.getAppUrl());
        assertEquals(2.5, version.getVersionNo(), 0);
        assertEquals("新", version.getUpdateLog());
    }

    @Test
    public void getSettingGivesTheSettingsAnswer() throws Exception {
        standIn.serve("index.php", "{\"status\":1}");
        assertNotNull(wbs.getSetting());
    }

    @Test
    public void getDataPutsParamsIntoTheQuery() {
        // The /echo handler answers with the raw query as appKey, so the test can read back
        // exactly how the parameters were encoded.
        standIn.server.createContext("/echo", exchange -> {
            byte[] body = ("{\"appKey\":\"" + exchange.getRequestURI().getRawQuery() + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        List<NameValuePair> params = Arrays.asList(new BasicNameValuePair("id", "7"), new BasicNameValuePair("q", "a b&c"));
        // The expected query keeps the parameters in order, joined by '&', with the space as '+'
        // and the '&' inside a value as %26.
        assertEquals("id=7&q=a+b%26c", wbs.getData("http://www.api.example:8080/echo", params, VersionModel.class).getAppKey());
    }

    @Test
    public void getDataGivesNullOnMissingOrEmptyAnswer() throws Exception {
        // A missing file gets a 404, and an empty file gets a 200 with no body. getData must
        // return null for both.
        assertNull(wbs.getData("http://www.api.example:8080/none", null, VersionModel.class));
        standIn.serve("empty", "");
        assertNull(wbs.getData("http://www.api.example:8080/empty", null, VersionModel.class));
    }
}
