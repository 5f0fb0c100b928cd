/*
 * Drives MainActivity under Robolectric by calling its WebView client callbacks by hand. Each test
 * checks which views show, which URLs and script strings reach the WebView, and which intents
 * start. Every test calls open first; it builds the activity and pulls out the system WebView
 * behind the X5 view along with its WebViewClient. The helpers loaded and visibility read state
 * that open sets. Work the activity does 500 ms after an event appears only once idle has moved
 * the main looper clock a full 500 ms, so each such check looks at 499 ms and again at 500 ms.
 */
package co.telnofen.bxsdkdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

// The X5 WebView runs here on the system WebView it wraps; its shadow holds the client
// adapters, so each test plays the page events as the browser engine would.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RecordingWebView.class)
public class MainActivityTest {

    /** Keeps every URL handed to the system WebView, not only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * There is one list per shadowed WebView, so each open starts empty. Tests clear it before
         * a callback so that size and index checks count only that callback's loads.
         */
        final List<String> loaded = new ArrayList<>();

        /**
         * Calling super keeps ShadowWebView's getLastLoadedUrl working, and other tests rely on
         * that.
         */
        @Implementation
        @Override
        protected void loadUrl(String url) {
            loaded.add(url);
            super.loadUrl(url);
        }
    }

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;
    private WebViewClient client;

    /**
     * Must run before any other helper, because they read activity and web. getView returns the
     * wrapped system WebView, and the shadow of that view holds the clients the X5 view installed.
     */
    private void open(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        web = (WebView) ((com.tencent.smtt.sdk.WebView) activity.findViewById(R.id.webview)).getView();
        client = shadowOf(web).getWebViewClient();
    }

    /**
     * Builds an explicit intent carrying only the url extra, the same extra StartActivity sends.
     */
    private void open(String url) {
        open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("url", url));
    }

    private List<String> loaded() {
        // The cast only works because @Config registers RecordingWebView as the shadow for
        // WebView.
        return ((RecordingWebView) shadowOf(web)).loaded;
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * Moves the main looper clock forward and runs only the tasks due within ms. Calling idle(499)
     * and then idle(1) therefore pins a delay to exactly 500 ms.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Builds the request as a dynamic proxy. getUrl, getMethod and getRequestHeaders return real
     * values, and isForMainFrame is true. Every other boolean method gives false and every other
     * method gives null.
     */
    private static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getUrl": return Uri.parse(url);
                        case "getMethod": return "GET";
                        case "getRequestHeaders": return new java.util.HashMap<String, String>();
                        default: return method.getReturnType() == boolean.class ? method.getName().equals("isForMainFrame") : null;
                    }
                });
    }

    @Test
    public void launcherOpensHomePage() throws Exception {
        // Reads the launcher component from the manifest, so the test follows whichever activity
        // is declared as the launcher rather than naming it.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("co.telnofen.bxsdkdemo");
        @SuppressWarnings("unchecked")
        Class<? extends Activity> start = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity launcher = Robolectric.buildActivity(start, launch).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertTrue(launcher.isFinishing());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // Reopens MainActivity with the exact intent the launcher sent, so the url extra comes
        // from StartActivity.
        open(next);
        assertEquals(Contants.url, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, visibility(R.id.spin_kit));
    }

    @Test
    public void loadingShowsSpinnerThenCleansPage() {
        open(Contants.url);
        // Forces the error view visible first, so the check below proves that onPageStarted hides
        // it.
        activity.findViewById(R.id.net_error).setVisibility(View.VISIBLE);
        client.onPageStarted(web, "http://m.xuehui.com/course", null);
        assertEquals(View.VISIBLE, visibility(R.id.spin_kit));
        assertEquals(View.VISIBLE, visibility(R.id.white));
        assertEquals(View.GONE, visibility(R.id.net_error));

        loaded().clear();
        client.onPageFinished(web, "http://m.xuehui.com/course");
        assertEquals(View.GONE, visibility(R.id.spin_kit));
        assertEquals(View.INVISIBLE, visibility(R.id.white));
        assertEquals(View.GONE, visibility(R.id.net_error));
        // Four scripts load for this page. The check below expects the second to contain '_self',
        // so the order of loads in the activity matters here.
        assertEquals(4, loaded().size());
        assertTrue(loaded().contains(activity.hideJqFooterByJs()));
        assertTrue(loaded().get(1).contains("'_self'"));
        assertTrue(loaded().contains(activity.hideMemberTopImageByJs()));
        assertTrue(loaded().contains(activity.hidePopupByJs()));

        loaded().clear();
        client.onPageFinished(web, "https://mmember.xuehui.com/index.php?r=regist/mobile");
        // For the registration page, the second script loaded must mention member_register_clause.
        assertTrue(loaded().get(1).contains("member_register_clause"));

        loaded().clear();
        client.onPageFinished(web, "https://mmember.xuehui.com/index.php?r=clause");
        // The test rebuilds both replacement scripts with getReplaceAllInnerHTML, so the activity
        // must build them with exactly the same arguments.
        assertTrue(loaded().contains(activity.getReplaceAllInnerHTML("学汇网", "趣云在线学习")));
        assertTrue(loaded().contains(activity.getReplaceAllInnerHTML("www.xuehui.com", "  ")));

        // The list is not cleared before this step, so the 499 ms check relies on no earlier
        // callback having loaded hideNodeByJs.
        client.onPageStarted(web, "https://shop-a.example/v3/im/index?c=1", null);
        client.onPageFinished(web, "https://shop-a.example/v3/im/index?c=1");
        // For this page, hideNodeByJs must not load within 499 ms of onPageFinished but must load
        // at 500.
        idle(499);
        assertFalse(loaded().contains(activity.hideNodeByJs()));
        idle(1);
        assertTrue(loaded().contains(activity.hideNodeByJs()));
    }

    @Test
    public void loadErrorShowsErrorScreenAndTapReloads() {
        String page = "http://m.xuehui.com/course";
        open(page);
        client.onPageStarted(web, page, null);
        // The error object supplies only a code and a description, and the proxied request reports
        // isForMainFrame as true.
        client.onReceivedError(web, request(page), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "no host"; }
        });
        assertEquals(View.VISIBLE, visibility(R.id.net_error));
        assertEquals(View.GONE, visibility(R.id.spin_kit));

        // After an error, onPageFinished must leave the error screen showing instead of resetting
        // it as a normal finish does.
        client.onPageFinished(web, page);
        assertEquals(View.VISIBLE, visibility(R.id.net_error));
        loaded().clear();
        // Tapping the error view must reload the failed page exactly once and load nothing else.
        activity.findViewById(R.id.net_error).performClick();
        assertEquals(List.of(page), loaded());

        client.onPageStarted(web, page, null);
        // A failure title from the chrome client must bring the error screen back even without
        // onReceivedError.
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "网页无法打开");
        assertEquals(View.VISIBLE, visibility(R.id.net_error));
        assertEquals(View.GONE, visibility(R.id.spin_kit));
    }

    @Test
    public void webLinksLoadInViewOtherSchemesGoOut() {
        open(Contants.url);
        // A web link returns true and the activity loads it into the same WebView, starting no
        // outside activity.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://m.xuehui.com/live")));
        assertEquals("https://m.xuehui.com/live", shadowOf(web).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Any other scheme starts a browsable VIEW intent and leaves the WebView on its current
        // page, and its history is cleared 500 ms later.
        assertTrue(client.shouldOverrideUrlLoading(web, request("weixin://dl/business")));
        Intent out = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals(Uri.parse("weixin://dl/business"), out.getData());
        assertTrue(out.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(Contants.url, shadowOf(web).getLastLoadedUrl());
        idle(499);
        assertFalse(shadowOf(web).wasClearHistoryCalled());
        idle(1);
        assertTrue(shadowOf(web).wasClearHistoryCalled());
    }

    @Test
    public void blockedImagesGetEmptyResponse() {
        open(Contants.url);
        // A non-null response means the request was answered locally instead of fetched. A URL
        // differing only by the m_ prefix gets null and goes to the network.
        assertNotNull(client.shouldInterceptRequest(web, request("https://img.yzcdn.cn/upload_files/2018/07/18/"
                + "FtOMOMO5yLl9Gl6np_JyK7vCBaC_.png?imageView2%2F2%2Fw%2F80%2Fh%2F80%2Fq%2F75%2Fformat%2Fwebp")));
        assertNotNull(client.shouldInterceptRequest(web, request("http://m.xuehui.com/img/m_logo.jpg")));
        assertNull(client.shouldInterceptRequest(web, request("http://m.xuehui.com/img/logo.jpg")));
    }

    @Test
    public void pageMarginsFollowPageAndGotoqq() {
        open(Contants.url);
        View x5 = activity.findViewById(R.id.webview);
        // The top margin is set on each page start: -43 for this site's home page and 0 for a
        // deeper path on the same host.
        client.onPageStarted(web, "https://m.beibei.com/", null);
        assertEquals(-43, ((RelativeLayout.LayoutParams) x5.getLayoutParams()).topMargin);
        client.onPageStarted(web, "https://m.beibei.com/item", null);
        assertEquals(0, ((RelativeLayout.LayoutParams) x5.getLayoutParams()).topMargin);

        // This intent names no class, because buildActivity targets MainActivity itself. The
        // second open replaces controller, activity and web.
        open(new Intent().putExtra("url", Contants.url).putExtra("gotoqq", true));
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) activity.findViewById(R.id.webview).getLayoutParams();
        lp.topMargin = 20;
        lp.bottomMargin = 20;
        // With gotoqq true, a pause and resume must reset margins that were set by hand back to 0.
        controller.pause().resume();
        assertEquals(0, lp.topMargin);
        assertEquals(0, lp.bottomMargin);
    }

    @Test
    public void backKeyOnRootPageFinishes() {
        open(Contants.url);
        client.onPageStarted(web, "http://shop-b.example/Index/needlogin.html", null);
        // A key other than Back returns false and leaves the activity running.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertFalse(activity.isFinishing());
        // Back on this page must finish the activity.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyGoesBackElseFinishes() {
        open(Contants.url);
        client.onPageStarted(web, "http://m.xuehui.com/course/1", null);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        // When the WebView has history, Back calls goBack once and keeps the activity open.
        shadowOf(web).setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(web).setCanGoBack(false);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void jsDialogsConfirmedAndQqTextHidden() {
        open(Contants.url);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // The receiver does nothing. A result of true proves the handler confirmed each dialog,
        // and the true return means the client handled it.
        JsResult.ResultReceiver receiver = result -> { };
        JsResult alert = new JsResult(receiver);
        assertTrue(chrome.onJsAlert(web, Contants.url, "hi", alert));
        assertTrue(alert.getResult());
        JsPromptResult prompt = new JsPromptResult(receiver);
        assertTrue(chrome.onJsPrompt(web, Contants.url, "name?", "", prompt));
        assertTrue(prompt.getResult());

        // A view with this text, added anywhere under content, must be hidden after the next
        // layout pass.
        TextView qq = new TextView(activity);
        qq.setText("用QQ浏览器打开");
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(qq);
        View decor = activity.getWindow().getDecorView();
        // Lays the decor out at a changed width so that a fresh layout pass runs before the check.
        decor.layout(0, 0, decor.getWidth() + 1, decor.getHeight());
        assertEquals(View.GONE, qq.getVisibility());
    }
}
