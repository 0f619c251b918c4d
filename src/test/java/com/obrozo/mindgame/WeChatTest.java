/*
 * Exercises the WeChat paths without WeChat itself. A shadow package named com.tencent.mm stands
 * in for the install, and each request the app sends is read back from the "WXAPI" log tag.
 * WeChat's answer is played by building WXEntryActivity with an intent holding errCode, type and
 * code. UnityThinkGear2User shares directly, while CopyOfUnityThinkGear2User_ starts
 * WXDemoActivity with a "type" extra, which demo() then runs. Login's two HTTP calls go to a local
 * HttpServer whose URLs replace WXDemoActivity's static templates, and the statics touched are
 * reset before and after every test.
 */
package com.obrozo.mindgame;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Base64;

import com.obrozo.mindgame.wxapi.WXEntryActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.*;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WeChatTest {
    /**
     * The original URL templates, kept so restore() can put them back after serve() points them at
     * the local server.
     */
    private static final String TOKEN = WXDemoActivity.GetCodeRequest, USER = WXDemoActivity.GetUserInfo;
    /**
     * A Vector because the server's handler threads append while the test thread reads.
     */
    private final List<String> asked = new Vector<>();
    /**
     * Holds every /token reply until the test counts down; after that, later awaits return at
     * once, so the second login is not held.
     */
    private final CountDownLatch tokenAnswers = new CountDownLatch(1);
    /**
     * Body of every /user reply; the login test swaps it between logins to drop unionid.
     */
    private String user = "{\"unionid\":\"U\",\"openid\":\"O\",\"nickname\":\"N\",\"headimgurl\":\"H\",\"sex\":1}";
    private HttpServer server;

    @Before
    public void reset() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Static state of the activities under test is cleared so each test starts from the same
        // values.
        WXDemoActivity.resp = null;
        WXDemoActivity.isLogin = false;
        WXDemoActivity.getCode = null;
        WXDemoActivity.handler = null;
        WXEntryActivity.getErrCode = -1;
        UnityThinkGear2User.bitmapData = "";
    }

    @After
    public void restore() throws Exception {
        WXDemoActivity.GetCodeRequest = TOKEN;
        WXDemoActivity.GetUserInfo = USER;
        if (server != null) server.stop(0);
        reset();
        Host.resetLinkManager();
    }

    private static void installWeChat() {
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
    }

    private static List<String> sent() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WXAPI")) lines.add(item.msg);
        return lines;
    }

    private static void req(String line, String tail) {
        // matches() must cover the whole line; tail is itself a regex, so callers write \\d+ for
        // the digits after the transaction prefix.
        assertTrue(line, line.matches("SendMessageToWX.Req transaction=" + tail));
    }

    private static void image(String line, int scene) {
        // Captures the image and thumbnail byte counts; the image must exceed 32768 bytes while
        // the thumbnail stays between 1 and 32767.
        Matcher m = Pattern.compile("SendMessageToWX.Req transaction=img\\d+ scene=" + scene
                + " media=image imageBytes=(\\d+) thumbBytes=(\\d+) title=null").matcher(line);
        assertTrue(line, m.matches());
        int image = Integer.parseInt(m.group(1)), thumb = Integer.parseInt(m.group(2));
        assertTrue(line, image > 32768 && thumb > 0 && thumb < 32768);
    }

    /** Noise: its JPEG at quality 100 is over 32 KB. */
    private static Bitmap noise() {
        int[] px = new int[160 * 160];
        // A fixed seed gives the same pixels, and so the same encoded sizes, on every run; the OR
        // makes every pixel opaque.
        Random r = new Random(7);
        for (int i = 0; i < px.length; i++) px[i] = 0xff000000 | r.nextInt();
        return Bitmap.createBitmap(px, 160, 160, Bitmap.Config.ARGB_8888);
    }

    private static String png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        noise().compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    private static void answer(Intent intent) {
        // Building the entry activity with these extras plays WeChat's callback; idling runs
        // whatever it posts to the main thread.
        Robolectric.buildActivity(WXEntryActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static UnityThinkGear2User host() {
        return Robolectric.buildActivity(UnityThinkGear2User.class).setup().get();
    }

    private static CopyOfUnityThinkGear2User_ oldHost() {
        return Robolectric.buildActivity(CopyOfUnityThinkGear2User_.class).setup().get();
    }

    private static void demo(Activity host, String type) {
        // Pops the host's next started intent and runs WXDemoActivity with that same intent, so
        // its type extra decides which request is made.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(WXDemoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(type, intent.getStringExtra("type"));
        Robolectric.buildActivity(WXDemoActivity.class, intent).setup();
    }

    private void serve() throws Exception {
        // Port 0 lets the system pick a free loopback port, read back below when building the
        // URLs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            asked.add(ex.getRequestURI().toString());
            boolean token = ex.getRequestURI().getPath().equals("/token");
            try {
                // The wait ends after 5 s even if the test never counts down, so such a test slows
                // rather than hangs.
                if (token) tokenAnswers.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // Token replies always carry access_token T1 and openid O1, which the following /user
            // request must echo.
            byte[] body = (token ? "{\"access_token\":\"T1\",\"openid\":\"O1\"}" : user).getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The APPID, SECRET and CODE placeholders are kept; the login test expects them replaced
        // by the app's id, its secret and the code from WeChat.
        WXDemoActivity.GetCodeRequest = base + "/token?appid=APPID&secret=SECRET&code=CODE";
        WXDemoActivity.GetUserInfo = base + "/user?access_token=ACCESS_TOKEN&openid=OPENID";
    }

    @Test
    public void imageSharesGoToChatAndTimeline() {
        installWeChat();
        UnityThinkGear2User a = host();
        a.ShareToWXSession(png());
        a.ShareToWXTimeline(png());
        List<String> sent = sent();
        // Exactly two requests: the session share goes to scene 0, the timeline share to scene 1.
        assertEquals(2, sent.size());
        image(sent.get(0), 0);
        image(sent.get(1), 1);
    }

    @Test
    public void linkSharesGoToChatAndTimeline() {
        installWeChat();
        UnityThinkGear2User a = host();
        a.ShareToWXSession_url("http://g.example/a");
        a.ShareToWXTimeline_url("http://g.example/b");
        List<String> sent = sent();
        assertEquals(2, sent.size());
        req(sent.get(0), "webpage\\d+ scene=0 media=webpage url=http://g.example/a thumbBytes=0 title=http://g.example/a");
        req(sent.get(1), "webpage\\d+ scene=1 media=webpage url=http://g.example/b thumbBytes=0 title=http://g.example/b");
    }

    @Test
    public void testScreenSharesSavedImageOnlyWhenPresent() throws Exception {
        installWeChat();
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        File file = new File(AppConfig.getSaveImgPath(), "test001.jpg");
        file.delete();
        activity.findViewById(R.id.share).performClick();
        assertEquals(0, sent().size());
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The noise is written as the saved image; image() later requires its share to exceed
            // 32768 bytes.
            noise().compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        activity.findViewById(R.id.share).performClick();
        assertEquals(1, sent().size());
        image(sent().get(0), 0);
        file.delete();
    }

    @Test
    public void loginFetchesTokenAndUserInfoForUnity() throws Exception {
        installWeChat();
        serve();
        CopyOfUnityThinkGear2User_ host = oldHost();
        host.WeiXingLogin();
        demo(host, "login");
        assertEquals(Arrays.asList("SendAuth.Req scope=snsapi_userinfo state=wechat_sdk_demo"), sent());
        // Plays WeChat returning code abc with errCode 0, which starts the token request on the
        // local server.
        answer(new Intent().putExtra("errCode", 0).putExtra("type", 1).putExtra("code", "abc"));
        // the token request waits for the test: the main thread must not wait for it
        assertEquals(0, Host.unity().size());
        tokenAnswers.countDown();
        // Once released, the token and user requests finish and one GetWxInfo line arrives; await
        // polls for up to about 10.5 s.
        Host.await(() -> Host.unity().size() == 1);

        // a second login exchanges its own code only; a reply without unionid still reaches Unity
        user = "{\"openid\":\"O\",\"nickname\":\"N\",\"headimgurl\":\"H\",\"sex\":1}";
        host.WeiXingLogin();
        demo(host, "login");
        answer(new Intent().putExtra("errCode", 0).putExtra("type", 1).putExtra("code", "def"));
        Host.await(() -> Host.unity().size() == 2);
        String token = "/token?appid=YOUR_WX_APP_ID&secret=YOUR_WX_APP_SECRET&code=";
        // Trace: CODE became abc, then def, APPID and SECRET became the app's placeholder values,
        // and the /user URL took T1 and O1 from the token reply.
        assertEquals(Arrays.asList(token + "abc", "/user?access_token=T1&openid=O1",
                token + "def", "/user?access_token=T1&openid=O1"), asked);
        // Fields in order unionid, headimgurl, sex, nickname: U,H,1,N from the first body; without
        // unionid the first field is empty.
        assertEquals(Arrays.asList("GameCenter(Clone).GetWxInfo(U,H,1,N)", "GameCenter(Clone).GetWxInfo(,H,1,N)"), Host.unity());
    }

    @Test
    public void loginWithoutWeChatOrDeniedSendsNothingToUnity() throws Exception {
        serve();
        CopyOfUnityThinkGear2User_ host = oldHost();
        host.WeiXingLogin();
        demo(host, "login");
        // Without the package the toast asks to install WeChat and no request is sent.
        assertEquals("请安装微信", ShadowToast.getTextOfLatestToast());
        assertEquals(0, sent().size());

        installWeChat();
        host.WeiXingLogin();
        demo(host, "login");
        // errCode -4 is the denied answer this test names: no HTTP request follows and Unity hears
        // nothing.
        answer(new Intent().putExtra("errCode", -4).putExtra("type", 1).putExtra("code", "abc"));
        assertEquals(1, sent().size());
        assertEquals(0, asked.size());
        assertEquals(0, Host.unity().size());
    }

    @Test
    public void timelineShareReportsWeChatAnswerToUnity() {
        installWeChat();
        CopyOfUnityThinkGear2User_ host = oldHost();
        host.ShareWXSceneTimeline(png(), "callback");
        demo(host, "WXSceneTimeline");
        List<String> sent = sent();
        assertEquals(1, sent.size());
        image(sent.get(0), 1);
        // errCode -2 comes back to Unity unchanged through PanelShare.ShareCallBack; only the last
        // line is checked.
        answer(new Intent().putExtra("errCode", -2));
        List<String> unity = Host.unity();
        assertEquals("PanelShare.ShareCallBack(-2)", unity.get(unity.size() - 1));
    }

    @Test
    public void textShareGoesToChatWithoutCallback() {
        installWeChat();
        CopyOfUnityThinkGear2User_ host = oldHost();
        host.WeiXingShare2("http://g.example/s");
        demo(host, "WXSceneSession");
        List<String> sent = sent();
        assertEquals(1, sent.size());
        req(sent.get(0), "text\\d+ scene=0 media=text text=http://g.example/s thumbBytes=0 title=分享文字标题");
        answer(new Intent().putExtra("errCode", 0));
        // Unlike the timeline share, this path reports no answer to Unity even after the entry
        // activity receives one.
        assertFalse(Host.unity().toString().contains("ShareCallBack"));
    }
}
