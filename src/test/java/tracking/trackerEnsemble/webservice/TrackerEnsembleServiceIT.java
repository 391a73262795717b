package tracking.trackerEnsemble.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.IntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

/**
 * Speaks SOAP over HTTP to the web app that the build starts, one thread per configured tracker.
 */
public class TrackerEnsembleServiceIT {
    private static final String ADDRESS =
            "http://localhost:" + System.getProperty("it.port", "8080") + "/trackerEnsemble";
    private static final String NUMBER = "-?[0-9.]+(E-?[0-9]+)?";
    private final File stats = new File("data/stats_itvideo.txt");
    private final File result = new File("data/result_itvideo.txt");
    private final ExecutorService trackers = Executors.newFixedThreadPool(3);

    @After
    public void cleanUp() {
        trackers.shutdownNow();
        stats.delete();
        result.delete();
    }

    private static String call(String operation, String parts) {
        try {
            return post(operation, parts);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    private static String post(String operation, String parts) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(ADDRESS).openConnection();
        con.setConnectTimeout(30000);
        con.setReadTimeout(30000);
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        String envelope = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:te=\"http://webservice.trackerEnsemble.tracking/\"><s:Body><te:" + operation
                + ">" + parts + "</te:" + operation + "></s:Body></s:Envelope>";
        try (OutputStream out = con.getOutputStream()) {
            out.write(envelope.getBytes(StandardCharsets.UTF_8));
        }
        InputStream in = con.getResponseCode() == 200 ? con.getInputStream() : con.getErrorStream();
        try (InputStream body = in) {
            return new String(body.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String register(String name, String video) {
        return call("registerTracker", "<trackerName>" + name + "</trackerName><videoName>" + video
                + "</videoName>");
    }

    private static String update(int id, double centerX) {
        return call("update", "<trackerId>" + id + "</trackerId><centerX>" + centerX
                + "</centerX><centerY>100</centerY><width>40</width><height>60</height>");
    }

    private static String finish(int id) {
        return call("finishTracking", "<trackerId>" + id + "</trackerId>");
    }

    private static String returned(String response) {
        Matcher m = Pattern.compile("<return>(.*)</return>").matcher(response);
        assertTrue(response, m.find());
        return m.group(1);
    }

    private static void assertFault(String exception, String response) {
        assertTrue(response, response.contains("<faultstring>tracking.trackerEnsemble.exception."
                + exception + "</faultstring>"));
    }

    /** Each tracker's call runs in its own thread, as the service blocks until all have called. */
    private List<String> eachTracker(IntFunction<String> request) throws Exception {
        List<Future<String>> calls = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            final int id = i;
            calls.add(trackers.submit(() -> request.apply(id)));
        }
        List<String> returns = new ArrayList<>();
        for (Future<String> call : calls) {
            returns.add(returned(call.get(60, TimeUnit.SECONDS)));
        }
        return returns;
    }

    @Test
    public void trackersRegisterUpdateAndFinishAVideo() throws Exception {
        assertFault("TrackerNotFoundException", register("nosuch", "itvideo"));
        Files.write(stats.toPath(), "240 320\n".getBytes(StandardCharsets.UTF_8));
        assertEquals(List.of("0", "1", "2"),
                eachTracker(i -> register("tracker" + (i + 1), "itvideo")));
        assertFault("VideoNameNotMatchException", register("tracker1", "othervideo"));
        for (int frame = 0; frame < 3; frame++) {
            final int f = frame;
            for (String region : eachTracker(i -> update(i, 100 + f + i))) {
                assertTrue(region, region.matches(NUMBER + "( " + NUMBER + "){3}"));
            }
        }
        assertFault("TrackerNotRegisteredException", update(3, 100));
        assertEquals(List.of("true", "true", "true"), eachTracker(i -> finish(i)));
        assertEquals(3, Files.readAllLines(result.toPath()).size());
        // A new video may start once all have finished; "itvideo_2" reads the same stats file.
        assertEquals(List.of("0", "1", "2"),
                eachTracker(i -> register("tracker" + (i + 1), "itvideo_2")));
        assertEquals(List.of("true", "true", "true"), eachTracker(i -> finish(i)));
    }
}
