/*
 * Starts the whole Spring Boot application and checks its scanning and upload jobs end to end
 * against a live S3-compatible store. Each test writes a gzip file into the "00" folder under a
 * temporary scan root and waits for the file to vanish, which shows the scanner took it. It then
 * reads the bucket to check where the content landed. Helpers build the ";;;"-joined file names
 * and the GMT+8 day starts from which the expected object keys are formed. All tests share one
 * context, NOW and ROOT, so each test uses its own uid prefix to keep its keys apart.
 */
package cn.rongcloud.logcollection;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import cn.rongcloud.logcollection.ceph.object.CephConfig;
import cn.rongcloud.logcollection.ceph.object.CephUtils;
import cn.rongcloud.logcollection.ceph.process.Commons;
import cn.rongcloud.logcollection.ceph.token.TokenTest;
import cn.rongcloud.logcollection.job.MonitorJob;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.util.IOUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPOutputStream;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The jobs through the service as Spring joins it, against the stand-ins of stubs/start.sh.
 */
@SpringBootTest(properties = {"custom.scan.sub-dir=1", "custom.scan.delay=200"})
@AutoConfigureMockMvc
class LogCollectionApplicationTests {
    static final ZoneOffset GMT8 = ZoneOffset.ofHours(8);
    static final DateTimeFormatter DATE = DateTimeFormatter.BASIC_ISO_DATE;
    // Today's bucket in GMT+8, fixed once when the class loads. BASIC_ISO_DATE on a LocalDate
    // gives yyyyMMdd with no separators.
    static final String BUCKET = "clientlog-" + LocalDate.now(GMT8).format(DATE);
    // One timestamp serves as arrival time, start time and uid suffix, so keys from an earlier run
    // in the same bucket don't collide with this run's.
    static final long NOW = System.currentTimeMillis();
    // Created during static initialisation, which runs before the Spring context starts, so
    // scanPath can hand its path to the context.
    static final Path ROOT = tempDir();

    @Autowired
    AmazonS3 s3;
    @Autowired
    CephUtils cephUtils;
    @Autowired
    CephConfig cephConfig;
    @Autowired
    MonitorJob monitorJob;
    @Autowired
    MockMvc mockMvc;

    // Registers the temporary root as custom.scan.path while the test context is being built.
    @DynamicPropertySource
    static void scanPath(DynamicPropertyRegistry registry) {
        registry.add("custom.scan.path", ROOT::toString);
    }

    // Static initialisers can't throw checked exceptions, so IOException is wrapped in an
    // unchecked one.
    static Path tempDir() {
        try {
            Path root = Files.createTempDirectory("scan");
            Files.createDirectory(root.resolve("00"));
            return root;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // The stream is closed before toByteArray so that the gzip trailer has been written; without
    // the close the bytes would be incomplete.
    static byte[] gzip(String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    /** Writes beside the scanned folder, then moves in, so that the scanner never sees half a file. */
    static Path drop(String name, byte[] content) throws Exception {
        Path file = ROOT.resolve("00").resolve(name);
        Files.move(Files.write(ROOT.resolve(name), content), file);
        return file;
    }

    // For example, name("appA", "u1", 1000, "log", "a.log") gives
    // appA;;;u1;;;NOW;;;5.1.0;;;Android;;;log;;;1000;;;2000;;;a.log. The end time is always start
    // + 1000.
    static String name(String appKey, String uid, long start, String type, String name) {
        return String.join(";;;", appKey, uid, String.valueOf(NOW), "5.1.0", "Android", type,
                String.valueOf(start), String.valueOf(start + 1000), name);
    }

    // Midnight in GMT+8 of the given instant. For example, millis 0 is 08:00 in GMT+8, so the
    // result is -28_800_000.
    static long dayStart(long millis) {
        return Instant.ofEpochMilli(millis).atZone(GMT8).toLocalDate().atStartOfDay(GMT8).toInstant().toEpochMilli();
    }

    // Rejected files are expected under today's day start rather than their start time's, followed
    // by "/error/" and the full file name.
    static String errorKey(String fileName) {
        return dayStart(System.currentTimeMillis()) + "/error/" + fileName;
    }

    // Polls up to 300 times at 100 ms, about 30 s in all. It then checks once more, so a success
    // that arrives after the last sleep still passes.
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    byte[] object(String bucket, String key) throws Exception {
        return IOUtils.toByteArray(s3.getObject(bucket, key).getObjectContent());
    }

    // True when no object in today's bucket has a key starting with prefix.
    boolean nothingUnder(String prefix) {
        return s3.listObjects(BUCKET, prefix).getObjectSummaries().isEmpty();
    }

    @Test
    void scannedFileIsUploadedUnderTheDayOfItsStartTime() throws Exception {
        String uid = "u1-" + NOW;
        // The start lies a day back, so its day in the key differs from today's. This shows the
        // day comes from the start time, not from the arrival time.
        long start = NOW - 86_400_000L;
        byte[] content = gzip("a log line");
        Path file = drop(name("appA", uid, start, "log", "a.log"), content);

        await(() -> !Files.exists(file));
        // Expected key: dayStart(start)/appKey/uid/Platform_version_start_end.gz. The file's own
        // name "a.log" does not appear in it.
        String key = dayStart(start) + "/appA/" + uid + "/Android_5.1.0_" + start + "_" + (start + 1000) + ".gz";
        assertArrayEquals(content, object(BUCKET, key));
    }

    @Test
    void filesStayWhileTheStorageFailsAndAreUploadedLater() throws Exception {
        String plain = name("appA", "s-" + NOW, NOW, "log", "s.log");
        // This token is signed with a key other than the one held for tokenApp, so it can't be
        // verified.
        String forged = name("tokenApp", "token:" + TokenTest.token("anotherKey", "eve"), NOW, "log", "s" + NOW + ".log");
        String prefix = cephConfig.getBucketPrefix();
        // With this prefix the bucket names point at buckets that don't exist, so uploads fail
        // during the try block.
        cephConfig.setBucketPrefix("missing-");
        try {
            Path plainFile = drop(plain, gzip("kept"));
            Path forgedFile = drop(forged, gzip("kept forged"));
            // The three-second wait gives the scanner time to try both files. Both must still be
            // on disk afterwards, so a failed upload keeps the file.
            Thread.sleep(3000);
            assertTrue(Files.exists(plainFile) && Files.exists(forgedFile));
        } finally {
            // Restored in finally because the context, and so this config bean, is shared with the
            // other tests.
            cephConfig.setBucketPrefix(prefix);
        }
        String key = dayStart(NOW) + "/appA/s-" + NOW + "/Android_5.1.0_" + NOW + "_" + (NOW + 1000) + ".gz";
        // Once the prefix is right again, both kept files go out: the plain one to its user key,
        // the forged one to today's error key.
        await(() -> s3.doesObjectExist(BUCKET, key) && s3.doesObjectExist(BUCKET, errorKey(forged)));
        assertArrayEquals(gzip("kept"), object(BUCKET, key));
    }

    @Test
    void rejectedAndSpecialFiles() throws Exception {
        // "console" type files are expected under the error key with their content unchanged.
        String console = name("appA", "c-" + NOW, NOW, "console", "c.log");
        String notGzip = name("appA", "n-" + NOW, NOW, "log", "n.log");
        Path consoleFile = drop(console, gzip("console output"));
        // Content that is not gzip is also expected under the error key, byte for byte.
        Path notGzipFile = drop(notGzip, "plain text".getBytes());
        Path empty = drop(name("appA", "e-" + NOW, NOW, "log", "e.log"), new byte[0]);
        // "later" stands where the arrival-time number goes, so this name can't be parsed. The
        // assertions below expect nothing under either its error key or its user path.
        String badName = "appA;;;b-" + NOW + ";;;later;;;5.1.0;;;Android;;;log;;;0;;;0;;;b.log";
        Path unparsable = drop(badName, gzip("x"));
        // Empty files and Chinese-named files are removed without storing anything under their
        // uid.
        Path chinese = drop(name("appA", "h-" + NOW, NOW, "log", "日志.log"), gzip("x"));
        // A start time of 0 is still stored, and the check below expects exactly one object under
        // today's day rather than under the day of time 0.
        Path zeroStart = drop(name("appA", "z-" + NOW, 0, "log", "z.log"), gzip("x"));

        // Every file must be gone before the bucket is checked; otherwise a missing key could only
        // mean the scanner hadn't reached it yet.
        for (Path file : new Path[] {consoleFile, notGzipFile, empty, unparsable, chinese, zeroStart}) {
            await(() -> !Files.exists(file));
        }
        assertArrayEquals(gzip("console output"), object(BUCKET, errorKey(console)));
        assertArrayEquals("plain text".getBytes(), object(BUCKET, errorKey(notGzip)));
        long today = dayStart(System.currentTimeMillis());
        for (String uid : new String[] {"e-", "h-"}) {
            assertTrue(nothingUnder(today + "/appA/" + uid + NOW + "/"));
        }
        assertTrue(nothingUnder(errorKey(badName)));
        assertTrue(nothingUnder(today + "/appA/b-" + NOW + "/"));
        assertEquals(1, s3.listObjects(BUCKET, today + "/appA/z-" + NOW + "/Android_5.1.0_").getObjectSummaries().size());
    }

    @Test
    void metricsCountTheFilesTaken() throws Exception {
        // The counter is read before the drop, so taken is the least total the metrics can report
        // once this file is counted.
        long taken = Commons.totalCnt.get() + 1;
        Path file = drop(name("appA", "m-" + NOW, NOW, "log", "m.log"), gzip("x"));
        await(() -> !Files.exists(file) && monitorJob.getTotalCount() >= taken);

        // Expects a JSON envelope with code 200, a total of at least taken, and numeric success
        // and queue counts.
        mockMvc.perform(get("/metrics"))
                .andExpect(jsonPath("$.code").value(200))
                .andExpect(jsonPath("$.data.total").value(Matchers.greaterThanOrEqualTo((int) taken)))
                .andExpect(jsonPath("$.data.success").isNumber())
                .andExpect(jsonPath("$.data.queue").isNumber());
    }

    @Test
    void createBucketJobCreatesTomorrowsBucket() {
        String tomorrow = "clientlog-" + LocalDate.now(GMT8).plusDays(1).format(DATE);
        // The bucket is deleted first so that the assertion proves the job created it. The job is
        // called directly and synchronously.
        if (s3.doesBucketExistV2(tomorrow)) {
            s3.deleteBucket(tomorrow);
        }
        monitorJob.scheduleCreateBucket();
        assertTrue(s3.doesBucketExistV2(tomorrow));
    }

    @Test
    void putFileStoresTheFileInTheConfiguredBucket() throws Exception {
        // Written at the root rather than in "00", so the scanner does not take it before putFile
        // runs. The object is expected in the undated "clientlog" bucket.
        Path file = Files.write(ROOT.resolve("put.bin"), gzip("put"));
        cephUtils.putFile("put/" + NOW, file.toFile());
        assertArrayEquals(gzip("put"), object("clientlog", "put/" + NOW));
    }

    @Test
    void tokenFileIsUploadedUnderItsUser() throws Exception {
        String user = "alice-" + NOW;
        // The key below uses the user id carried inside the token, not the "token:..." uid of the
        // file name.
        String token = TokenTest.token("tokenAppSecureKey", user);
        Path file = drop(name("tokenApp", "token:" + token, NOW, "log", "t.log"), gzip("token log"));

        String key = dayStart(NOW) + "/tokenApp/" + user + "/Android_5.1.0_" + NOW + "_" + (NOW + 1000) + ".gz";
        await(() -> !Files.exists(file) && s3.doesObjectExist(BUCKET, key));
        assertArrayEquals(gzip("token log"), object(BUCKET, key));
    }

    @Test
    void unverifiedTokenFileGoesToTheErrorKey() throws Exception {
        // A token signed with the wrong key makes the service store the file under today's error
        // key.
        String name = name("tokenApp", "token:" + TokenTest.token("anotherKey", "mallory"), NOW, "log", "x" + NOW + ".log");
        Path file = drop(name, gzip("forged"));

        await(() -> !Files.exists(file));
        assertArrayEquals(gzip("forged"), object(BUCKET, errorKey(name)));

        // the token server answers an error status with an empty body
        HttpServer down = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A length of -1 sends the 503 status with no body.
        down.createContext("/", exchange -> exchange.sendResponseHeaders(503, -1));
        down.start();
        String proxyPort = System.getProperty("http.proxyPort");
        // Swaps the JVM-wide http.proxyPort so that requests going through the configured HTTP
        // proxy reach this failing server instead.
        System.setProperty("http.proxyPort", String.valueOf(down.getAddress().getPort()));
        try {
            String unanswered = name("downApp", "token:" + TokenTest.token("downKey", "dan"), NOW, "log", "d" + NOW + ".log");
            Path unansweredFile = drop(unanswered, gzip("unanswered"));
            await(() -> !Files.exists(unansweredFile));
            assertArrayEquals(gzip("unanswered"), object(BUCKET, errorKey(unanswered)));
        } finally {
            // Restored in finally so that later tests reach the usual token server again.
            System.setProperty("http.proxyPort", proxyPort);
            down.stop(0);
        }
    }
}
