/*
 * Runs each ApiManager job over real HTTP against BaaztabServer, which startServer launches once
 * as a child JVM on a free loopback port and which keeps its users, addresses and work requests
 * for the whole class. The port it prints goes into baaztab.server and the JVM's proxy settings,
 * while a daemon thread keeps copying the server's further output into serverOutput. Each test
 * gets a fresh ApiManager and starts a job with a Callback or an anonymous interface that writes
 * strings into got; await then pumps the main looper until they arrive. Because accounts persist
 * between tests, each test signs up with a phone from newPhone.
 */
package com.valnerix.baaztabApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Each job of ApiManager as the app calls it, against the servers' stand-in stubs/BaaztabServer.java.
@RunWith(RobolectricTestRunner.class)
public class ApiManagerTest {
    /**
     * The server's child JVM; stopServer destroys it, and with it every account the tests made.
     */
    private static Process server;
    private static String serverUrl;
    /**
     * Synchronized because the reader thread appends while a test thread calls toString, which the
     * synchronized wrapper also locks.
     */
    private static final List<String> serverOutput = Collections.synchronizedList(new ArrayList<>());
    /**
     * Counts the phones handed out by newPhone; it is static, so numbers stay distinct across all
     * tests of a run.
     */
    private static int users;
    /**
     * Written by the callbacks and emptied by await after each job.
     */
    private final List<String> got = new ArrayList<>();
    private ApiManager api;

    @BeforeClass
    public static void startServer() throws IOException {
        // Runs the server with the same java as the tests, in single-file source mode, so it needs
        // no build step; the relative paths resolve against the tests' working directory.
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // Port 0 makes the server take a free port; its standard error shows in the test output,
        // while standard output is piped back for the port line and the error reports.
        server = new ProcessBuilder(java, "stubs/BaaztabServer.java", "0", "stubs/data.tsv")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        // The first line reads "listening on port N", and dropping every non-digit leaves N, e.g.
        // "listening on port 41234" gives "41234". If the server exits first, readLine gives null,
        // this throws, and the whole class fails.
        String port = out.readLine().replaceAll("\\D", "");
        // Keeps reading after the port line so the server never blocks on a full pipe, and keeps
        // the lines for sendErrorRequestReachesTheServer.
        Thread reader = new Thread(() -> {
            try {
                for (String line = out.readLine(); line != null; line = out.readLine()) {
                    serverOutput.add(line);
                }
            } catch (IOException ignored) {
            }
        });
        // As a daemon, the thread does not keep the test JVM alive while the stream stays open.
        reader.setDaemon(true);
        reader.start();
        serverUrl = "http://127.0.0.1:" + port + "/";
        // Set before any @Before runs, so every manager made by makeApiManager talks to this
        // server.
        System.setProperty("baaztab.server", serverUrl);
        // GetLastImage names the news site's host: the stand-in answers for it as an HTTP proxy.
        System.setProperty("http.proxyHost", "127.0.0.1");
        // Loopback hosts are in the JVM's default http.nonProxyHosts, so requests to serverUrl
        // itself still go direct.
        System.setProperty("http.proxyPort", port);
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Before
    public void makeApiManager() {
        // A fresh manager per test, made after startServer has set baaztab.server.
        api = new ApiManager(RuntimeEnvironment.getApplication());
    }

    // Waits for a job's callback, which Volley delivers on the main thread, and hands on what it got.
    private List<String> await() throws InterruptedException {
        // At most 1000 rounds of 20 ms, about 20 seconds; each round idles the main looper so the
        // delivery Volley posted there runs, and the loop stops as soon as got holds anything.
        for (int i = 0; i < 1000 && got.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse("no callback", got.isEmpty());
        // Copies and clears got so the next job starts empty; a callback too late for one await
        // lands in the next one's result.
        List<String> result = new ArrayList<>(got);
        got.clear();
        return result;
    }

    /**
     * One class serves twelve interfaces whose methods share the names onRegisterOk and onError;
     * the overloads here differ only in parameter count, so each answers every interface that
     * declares it and writes its arguments into got in order.
     */
    private class Callback implements ApiManager.RegisterInterface, ApiManager.RemmberInterface, ApiManager.LoginInterface,
            ApiManager.EditInterface, ApiManager.AddWorkInterface, ApiManager.GetRuleInterface, ApiManager.BannerInterface,
            ApiManager.addNewAddressInterface, ApiManager.GetMessageInterface, ApiManager.SmsVerifyInterface,
            ApiManager.GetUpdateStatusInterface, ApiManager.GetLastImageInterface {
        public void onRegisterOk() {
            got.add("ok");
        }

        public void onRegisterOk(String s) {
            got.add(s);
        }

        public void onRegisterOk(String s, String s1) {
            got.addAll(Arrays.asList(s, s1));
        }

        /**
         * Three values, as GetUpdateStatus gives them: version, link and must.
         */
        public void onRegisterOk(String version, String link, String must) {
            got.addAll(Arrays.asList(version, link, must));
        }

        /**
         * Six values, as LoginRequest gives them; loginRequestGivesTheUser compares them in this
         * order.
         */
        public void onRegisterOk(String s_user_id, String s_user_title, String edu, String city, String old, String sex) {
            got.addAll(Arrays.asList(s_user_id, s_user_title, edu, city, old, sex));
        }

        /**
         * The "error: " prefix tells error messages apart from data in the same list.
         */
        public void onError(String error) {
            got.add("error: " + error);
        }
    }

    private static String newPhone() {
        // Pre-increment, so the first call gives "9120000001" and the second "9120000002"; the
        // long base keeps the sum, which is past int's 2147483647, from overflowing.
        return String.valueOf(9120000000L + ++users);
    }

    // Signs a new user up and hands on its id.
    private String signUp(String phone) throws InterruptedException {
        api.RegisterRequest("Ali Rezaei", phone, "secret", "bachelor", "Tabriz", "30", "male", new Callback());
        // Index 0 holds the confirmation code and index 1 the id; if sign-up fails, the list holds
        // only the error and get(1) throws.
        return await().get(1);
    }

    private String addAddress(String phone, String userId) throws InterruptedException {
        api.addNewAddress(phone, "Main St 5", "home", userId, new Callback());
        // The single string is the new address's id.
        return await().get(0);
    }

    /**
     * One string per address, "id name phone text"; an error gives one "error: " entry instead.
     */
    private List<String> addresses(int userId) throws InterruptedException {
        api.GetAddressRequest(userId, new ApiManager.GetAddressInterface() {
            public void onRegisterOk(List<AddressDataStyle> data) {
                for (AddressDataStyle address : data) {
                    got.add(address.getId() + " " + address.getName() + " " + address.getPhone() + " " + address.getText());
                }
            }

            public void onError(String error) {
                got.add("error: " + error);
            }
        });
        return await();
    }

    private List<String> services(String category) throws InterruptedException {
        api.ServiceRequest(category, new ApiManager.ServicesInterface() {
            public void onRegisterOk(List<WorkDataStyle> data) {
                for (WorkDataStyle service : data) {
                    got.add(service.getId() + " " + service.getName() + " " + service.getImageUrl());
                }
            }

            public void onError(String error) {
                got.add("error: " + error);
            }
        });
        return await();
    }

    @Test
    public void registerRequestSignsUpAndGivesTheConfirmCode() throws InterruptedException {
        api.RegisterRequest("Ali Rezaei", newPhone(), "secret", "bachelor", "Tabriz", "30", "male", new Callback());
        List<String> answer = await();
        // The server's code is 1000 plus a value below 9000, so it always has four digits; the id
        // is the server's running user count.
        assertTrue(answer.toString(), answer.get(0).matches("\\d{4}") && answer.get(1).matches("\\d+"));
    }

    @Test
    public void loginRequestGivesTheUser() throws InterruptedException {
        String phone = newPhone();
        String userId = signUp(phone);
        api.LoginRequest(phone, "secret", new Callback());
        // The space in the name comes back as an underscore; the server stores the name as it
        // decodes it, so the underscore is already in what ApiManager sends.
        assertEquals(Arrays.asList(userId, "Ali_Rezaei", "bachelor", "Tabriz", "30", "male"), await());
        // A password with the query's own characters reaches the server whole.
        String otherPhone = newPhone();
        api.RegisterRequest("Ali Rezaei", otherPhone, "se&cret", "bachelor", "Tabriz", "30", "male", new Callback());
        String otherId = await().get(1);
        // Sent raw, "password=se&cret" would split into password "se" and a separate key "cret";
        // the refused login with "se" shows the stored password is not "se".
        api.LoginRequest(otherPhone, "se", new Callback());
        assertEquals(Arrays.asList("error: شماره تلفن یا رمز عبور اشتباه است!"), await());
        api.LoginRequest(otherPhone, "se&cret", new Callback());
        assertEquals(otherId, await().get(0));
    }

    @Test
    public void editRequestChangesTheUser() throws InterruptedException {
        String phone = newPhone();
        signUp(phone);
        api.EditRequest("Ali Rezaei", phone, "secret", "master", "Tehran", "31", "male", new Callback());
        assertEquals(Arrays.asList("ok"), await());
        api.LoginRequest(phone, "secret", new Callback());
        // Items 2 to 4 of the login answer are edu, city and old, now holding the edited values.
        assertEquals(Arrays.asList("master", "Tehran", "31"), await().subList(2, 5));
    }

    @Test
    public void remmberRequestSendsANewCode() throws InterruptedException {
        String phone = newPhone();
        String userId = signUp(phone);
        api.RemmberRequest(phone, new Callback());
        List<String> answer = await();
        assertEquals(userId, answer.get(0));
        // A fresh four-digit code for the existing account.
        assertTrue(answer.get(1).matches("\\d{4}"));
    }

    @Test
    public void smsVerifyFindsTheUsersSms() throws Exception {
        String phone = newPhone();
        // Plays the SMS gateway by telling verify.php that a message from this phone has arrived,
        // so a check within three minutes succeeds.
        HttpURLConnection gateway = (HttpURLConnection) new URL(serverUrl + "verify.php?sms_received&phone=" + phone).openConnection();
        assertEquals(200, gateway.getResponseCode());
        api.SmsVerify(phone, new Callback());
        assertEquals(Arrays.asList("ok"), await());
    }

    @Test
    public void addNewAddressAndGetAddressRequest() throws InterruptedException {
        String phone = newPhone();
        String userId = signUp(phone);
        String id = addAddress(phone, userId);
        // The name "home", the given phone, and the text with its spaces turned into underscores,
        // as with the user's name.
        assertEquals(Arrays.asList(id + " home " + phone + " Main_St_5"), addresses(Integer.parseInt(userId)));
        // The server numbers users from 1, so user id 0 never exists and the address is refused.
        api.addNewAddress(phone, "Main St 5", "home", "0", new Callback());
        assertTrue(await().get(0).startsWith("error: "));
    }

    @Test
    public void serviceRequestListsTheCategorysServices() throws InterruptedException {
        // Both rows come from stubs/data.tsv for category 1.
        assertEquals(Arrays.asList("1 لوله‌کشی http://app.example/images/plumbing.png", "2 برق‌کاری http://app.example/images/electric.png"),
                services("1"));
    }

    @Test
    public void addWorkRequestAndGetWorkListRequest() throws InterruptedException {
        String phone = newPhone();
        String userId = signUp(phone);
        String addressId = addAddress(phone, userId);
        // Address and user match, so the work is accepted; service 2's name becomes the name the
        // work list shows.
        api.AddWorkRequest(userId, addressId, "2", "the kitchen light", new Callback());
        assertEquals(Arrays.asList("ok"), await());
        api.GetWorkListRequest(Integer.parseInt(userId), new ApiManager.GetWorkListInterface() {
            public void onRegisterOk(List<RequestsListDataStyle> data) {
                for (RequestsListDataStyle work : data) {
                    got.add(work.getName() + " " + work.getPhone() + " " + work.getStatus());
                }
            }

            public void onError(String error) {
                got.add("error: " + error);
            }
        });
        // The name of service 2, the phone saved with the address, and the server's status for new
        // work.
        assertEquals(Arrays.asList("برق‌کاری " + phone + " ثبت شده"), await());
    }

    @Test
    public void getGalleryRequestListsThePictures() throws InterruptedException {
        api.GetGalleryRequest(new ApiManager.GetGalleryInterface() {
            public void onRegisterOk(List<GalleryDataStyle> data) {
                for (GalleryDataStyle picture : data) {
                    got.add(picture.getId() + " " + picture.getTitle() + " " + picture.getDesc() + " " + picture.getImageUrl());
                }
            }

            public void onError(String error) {
                got.add("error: " + error);
            }
        });
        assertEquals(Arrays.asList("1 پل شهر نمای شب پل http://app.example/gallery/bridge.jpg",
                "2 بازار بازار قدیمی شهر http://app.example/gallery/bazaar.jpg"), await());
    }

    @Test
    public void bannerRequestGivesTheBannersUrl() throws InterruptedException {
        api.bannerRequest("2", new Callback());
        assertEquals(Arrays.asList("http://app.example/banners/offer.png"), await());
    }

    @Test
    public void getRuleRequestGivesTheRule() throws InterruptedException {
        api.GetRuleRequest(new Callback());
        assertEquals(Arrays.asList("استفاده از خدمات به معنای پذیرش قوانین است."), await());
    }

    @Test
    public void getMessageGivesTheMessage() throws InterruptedException {
        api.GetMessage(new Callback());
        assertEquals(Arrays.asList("به برنامه خوش آمدید."), await());
    }

    @Test
    public void getUpdateStatusGivesTheVersion() throws InterruptedException {
        api.GetUpdateStatus(new Callback());
        assertEquals(Arrays.asList("12", "http://app.example/download/app.apk", "0"), await());
    }

    @Test
    public void getLastImageGivesTheNewestPostsImage() throws InterruptedException {
        // The URL is the featured image of the newest post, which only arrives if the request went
        // through the proxy settings to the server.
        api.GetLastImage(3, new Callback());
        assertEquals(Arrays.asList("http://city-news.example/wp-content/uploads/new.jpg"), await());
    }

    @Test
    public void sendErrorRequestReachesTheServer() throws InterruptedException {
        // There is no callback to wait for, so the loop polls the server's output for up to 250 ×
        // 20 ms, 5 seconds.
        api.SendErrorRequest("testPart", "something went wrong");
        for (int i = 0; i < 250 && !serverOutput.toString().contains("testPart: something went wrong"); i++) {
            Thread.sleep(20);
        }
        assertTrue(serverOutput.toString(), serverOutput.toString().contains("testPart: something went wrong"));
    }

    @Test
    public void accountErrors() throws InterruptedException {
        String phone = newPhone();
        signUp(phone);
        // The same phone as the account just made, so sign-up is refused.
        api.RegisterRequest("Other", phone, "other", "a", "b", "20", "female", new Callback());
        assertEquals(Arrays.asList("error: شماره تلفن وارد شده تکراری میباشد ، ویا مشخصات وارد شده معتبر نیستند."), await());
        api.LoginRequest(phone, "wrong", new Callback());
        assertEquals(Arrays.asList("error: شماره تلفن یا رمز عبور اشتباه است!"), await());
        // A fresh phone that has no account.
        api.RemmberRequest(newPhone(), new Callback());
        assertEquals(Arrays.asList("error: شماره تلفن وارد شده ثبت نشده است ، لطفا ثبت نام کنید."), await());
        // No sms_received was posted for this phone, so the check fails.
        api.SmsVerify(phone, new Callback());
        assertTrue(await().get(0).startsWith("error: پیامی با شماره شما در 3دقیقه اخیر"));
    }

    @Test
    public void listAndRequestErrors() throws InterruptedException {
        // Category 99 has no services, and the empty list arrives as this error.
        assertEquals(Arrays.asList("error: هیچ آیتمی برای نمایش وجود ندارد."), services("99"));
        String phone = newPhone();
        String userId = signUp(phone);
        // A new user without addresses also gets an error rather than an empty list.
        assertEquals(Arrays.asList("error: شما تا تابحال آدرسی ثبت نکرده اید ، از گزینه ثبت آدرس استفاده کنید."),
                addresses(Integer.parseInt(userId)));
        String otherPhone = newPhone();
        // An address that belongs to another user.
        String othersAddress = addAddress(otherPhone, signUp(otherPhone));
        // The server refuses work whose address is not the caller's.
        api.AddWorkRequest(userId, othersAddress, "1", "x", new Callback());
        assertTrue(await().get(0).startsWith("error: لطفا اطلاعات خودرا بررسی کنید"));
        api.bannerRequest("99", new Callback());
        assertEquals(Arrays.asList("error: banner url not found!"), await());
    }

    @Test
    public void aServerThatDoesNotAnswerGivesTheConnectionMessage() throws Exception {
        // It takes the connection but never answers, so each try ends in its timeout: 2, 4 and 8 seconds.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // A listening socket that never calls accept still completes connections through its
            // backlog of 50, so requests connect and then wait for an answer.
            System.setProperty("baaztab.server", "http://127.0.0.1:" + silent.getLocalPort() + "/");
            try {
                new ApiManager(RuntimeEnvironment.getApplication()).LoginRequest(newPhone(), "secret", new Callback());
            } finally {
                // Restored in finally so that a failing call cannot leave later tests pointed at
                // the silent socket.
                System.setProperty("baaztab.server", serverUrl);
            }
            // The 2 + 4 + 8 = 14 seconds of tries fit inside await's roughly 20 seconds.
            assertEquals(Arrays.asList("error: خطا در اتصال به اینترنت"), await());
        }
    }
}
