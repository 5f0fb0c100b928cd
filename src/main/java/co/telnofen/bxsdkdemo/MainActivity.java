/*
 * Hosts one X5 WebView that loads the address passed in the launching Intent, showing a spinner
 * while a page loads and an error panel when loading fails. The WebViewClient callbacks share
 * state through fields: onPageStarted records the current address in url and clears net_err,
 * onReceivedError sets net_err, and onPageFinished reads net_err to choose which panel stays
 * visible. onPageFinished also injects JavaScript snippets, built by the string helpers at the
 * bottom, that hide or rewrite page elements. Links with a scheme other than http are handed to
 * other apps, and the WebView then returns to the start address. onKeyDown uses the recorded url
 * to decide whether Back closes the activity or walks WebView history.
 */
package co.telnofen.bxsdkdemo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.github.ybq.android.spinkit.SpinKitView;
import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.ArrayList;

//该webview采用X5
//调用的时候传url(欲加载的地址),gotoqq(是否从QQ页面跳转)
//页面中带"QQ浏览器"文字的视图会被隐藏

public class MainActivity extends Activity {

    private WebChromeClient webChromeClient;
    private WebSettings webSettings;
    private WebView webView;
    /**
     * Read from the "gotoqq" Intent extra; when true, onResume sets the WebView's top and bottom
     * margins to zero.
     */
    private boolean gotoqq = false;
    private View white;
    private RelativeLayout net_error;
    private SpinKitView spin_kit;
    /**
     * Holds the last address reported by onPageStarted. It starts as an empty string, so the
     * equals checks in onKeyDown have a value to compare before any page has started.
     */
    private String url = "";
    /**
     * Set to true by onReceivedError and reset by onPageStarted; onPageFinished reads it to decide
     * between keeping the error panel with a retry click and hiding both indicators.
     */
    private boolean  net_err=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // This local variable shadows the url field, so the field stays empty until onPageStarted
        // sets it. getStringExtra returns null when the extra is absent, and the value is passed
        // to initWebView unchanged.
        String url = getIntent().getStringExtra("url");
        gotoqq = getIntent().getBooleanExtra("gotoqq", false);

        white = findViewById(R.id.white);
        webView = findViewById(R.id.webview);
        net_error = findViewById(R.id.net_error);
        spin_kit = findViewById(R.id.spin_kit);

        // The views must be looked up before this call, because the callbacks installed in
        // initWebView use white, net_error and spin_kit.
        initWebView(url);

    }


    @Override
    protected void onResume() {
        super.onResume();
        // The margins are changed in place on the WebView's current LayoutParams. The cast throws
        // if those params are not RelativeLayout params, and the catch absorbs that.
        if (gotoqq) {
            //把webview的上下边距调整回0
            try {
                ((RelativeLayout.LayoutParams) webView.getLayoutParams()).topMargin = 0;
                ((RelativeLayout.LayoutParams) webView.getLayoutParams()).bottomMargin = 0;

            } catch (Exception e) {
                e.printStackTrace();
            }


        }

    }

    /**
     * Multiplies dp by the display density and adds 0.5 before truncating, which rounds positive
     * values to the nearest pixel. For example, 43 dp at density 2.75 gives 118.25 + 0.5 = 118.75,
     * which truncates to 118.
     */
    public int dip2px(float dpValue) {
        final float scale = this.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * url_top is the start address. It is loaded once at the end of this method and loaded again
     * whenever a non-http link is handed to another app.
     */
    private void initWebView(final String url_top) {
        webChromeClient = new WebChromeClient() {

            // Confirms every prompt at once and returns true, so no dialog appears and the page
            // continues without user input.
            @Override
            public boolean onJsPrompt(WebView webView, String s, String s1, String s2, JsPromptResult jsPromptResult) {
                jsPromptResult.confirm();
                return true;
            }

            // Alerts are likewise acknowledged immediately without showing anything.
            @Override
            public boolean onJsAlert(WebView webView, String s, String s1, JsResult jsResult) {
                jsResult.confirm();
                return true;
            }

            @Override
            public void onReceivedTitle(WebView webView, String title) {
                Log.e("ssssssss", title);
                // A page whose title equals this fixed string is treated as a failure, independent
                // of onReceivedError. net_err is left unchanged here.
                if ("网页无法打开".equals(title)) {

                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.VISIBLE);
                }
                super.onReceivedTitle(webView, title);
            }
        };

        webView.setWebChromeClient(webChromeClient);
        webSettings = webView.getSettings();
        // Several settings below are set more than once, and the last call wins; for example,
        // overview mode ends up true through the later call.
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setSaveFormData(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true); // 设置显示缩放按钮
        webSettings.setDisplayZoomControls(false); // 隐藏缩放图标原生
        webView.requestFocus();
        webView.setFocusable(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSavePassword(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webView.requestFocus();
        webSettings.setAppCacheEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webView.getSettings().setUseWideViewPort(true);

        webView.setDrawingCacheEnabled(true);


        //每次布局变化时，隐藏第一个带"QQ浏览器"文字的视图
        final View decorView = getWindow().getDecorView();
        // The listener runs on every layout of the whole window, so matching views that appear
        // after setup are also found. Only the first match is hidden on each pass.
        decorView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                ArrayList<View> outView = new ArrayList<View>();
                // FIND_VIEWS_WITH_TEXT collects views whose displayed text contains the given
                // string.
                getWindow().getDecorView().findViewsWithText(outView, "QQ浏览器", View.FIND_VIEWS_WITH_TEXT);
                if (outView.size() > 0) {
                    View view = outView.get(0);
                    view.setVisibility(View.GONE);
                }

            }
        });

        webView.setWebViewClient(new WebViewClient() {


            @Override
            public boolean shouldOverrideUrlLoading(final WebView webView, final String url) {
                Log.e("ssssssss", "shouldOverrideUrlLoading");
                // Any scheme that does not start with "http" is treated as an app link; this test
                // also covers https. Such a link is opened through a browsable ACTION_VIEW intent
                // instead of in the WebView.
                if (!(url.startsWith("http") || url.startsWith("https"))) {
                    try {
                        Log.e("ssssssss", "clearHistory");
                        Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        in.addCategory(Intent.CATEGORY_BROWSABLE);
                        // Clearing the component leaves the choice of target activity to the
                        // system's intent matching.
                        in.setComponent(null);
                        // If no app handles the scheme, startActivity throws, and the catch skips
                        // both the reload and the history clearing.
                        startActivity(in);
                        // Reloading the start page and clearing history 500 ms later leaves
                        // canGoBack false. Back then finishes the activity instead of returning to
                        // earlier pages.
                        webView.loadUrl(url_top);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                webView.clearHistory();
                            }
                        }, 500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    // Returning true in both branches means the WebView never performs the
                    // navigation itself; http(s) links are loaded explicitly here.
                    webView.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                super.onPageStarted(webView, url, favicon);
                Log.e("ssssssss", url);

                // This field is what onKeyDown and the second check in onPageFinished compare
                // against.
                MainActivity.this.url = url;
                // Each new page resets the indicators: the spinner and white cover are shown, the
                // error panel is hidden, and net_err is cleared.
                spin_kit.setVisibility(View.VISIBLE);
                net_error.setVisibility(View.GONE);
                net_err=false;
                white.setVisibility(View.VISIBLE);

                // For one exact address, fresh full-size params with a negative top margin of 43
                // dp shift the content up past the top edge. Every other address gets fresh params
                // with a zero margin, which undoes that shift.
                if(url.equals("https://m.beibei.com/")){
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    lp.topMargin = - MainActivity.this.dip2px(43);
                    webView.setLayoutParams(lp);

                }else{
                    RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
                    lp.topMargin = 0;
                    webView.setLayoutParams(lp);

                }


            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e("ssssssss", "onReceivedError");
                super.onReceivedError(view, errorCode, description, failingUrl);
                // net_err lets onPageFinished keep the error panel visible and attach the retry
                // click.
                spin_kit.setVisibility(View.GONE);
                net_error.setVisibility(View.VISIBLE);
                net_err=true;

                white.setVisibility(View.INVISIBLE);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {

                String url = webResourceRequest.getUrl().toString();

                // Two image requests are answered with an empty WebResourceResponse instead of the
                // network result. Every other request falls through to default loading.
                if (url.contains("https://img.yzcdn.cn/upload_files/2018/07/18/FtOMOMO5yLl9Gl6np_JyK7vCBaC_.png?imageView2%2F2%2Fw%2F80%2Fh%2F80%2Fq%2F75%2Fformat%2Fwebp")) {
                    return new WebResourceResponse();//返回空响应，屏蔽该图片
                } else if (url.contains("/m_logo.jpg")) {
                    return new WebResourceResponse();//返回空响应，屏蔽该图片
                }

                return super.shouldInterceptRequest(webView, webResourceRequest);
            }

            @Override
            public void onPageFinished(final WebView webView, final String url) {
                Log.e("ssssssss", "onPageFinished");
                super.onPageFinished(webView, url);


                // The first check uses the finished address, while the second uses the field set
                // by onPageStarted. On a match, the node-hiding script is injected after 500 ms,
                // whereas the scripts below run at once.
                if(url.contains("https://h5.youzan.com/v3/im/index?")||MainActivity.this.url.contains("https://shop-a.example/v3/im/index?c=")){
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl(hideNodeByJs());
                        }
                    }, 500);

                }

                // Each loadUrl with a javascript: string runs as a separate script in the current
                // page. If a snippet's target element is missing, it throws inside its own script
                // without stopping the later injections.
                webView.loadUrl(hideJqFooterByJs());
                // Only on the registration page are the clause links rewritten.
                if (url.contains("https://mmember.xuehui.com/index.php?r=regist/mobile")) {
                    webView.loadUrl(changeClauseTarget());
                }
                webView.loadUrl(changeTarget());
                webView.loadUrl(hideMemberTopImageByJs());
                webView.loadUrl(hidePopupByJs());
                white.setVisibility(View.INVISIBLE);
                // On one exact terms page, every occurrence of two fixed strings in the body HTML
                // is replaced.
                if (url.equals("https://mmember.xuehui.com/index.php?r=clause")) {
                    webView.loadUrl(getReplaceAllInnerHTML("学汇网","趣云在线学习"));
                    webView.loadUrl(getReplaceAllInnerHTML("www.xuehui.com","  "));
                }

                // The click listener retries by loading the finished address again. Each failed
                // finish sets a new listener, which replaces the previous one.
                if(net_err){
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.VISIBLE);
                    //点击错误页重新加载
                    net_error.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            webView.loadUrl(url);
                            Log.e("ssssssss", "重新记载网页:" + url);

                        }
                    });
                }else{
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.GONE);
                }

            }
        });

        // This first load already goes through the clients and settings installed above.
        webView.loadUrl(url_top);
    }

    /**
     * Sets the text of the first .shop-name element to a fixed string and hides the first
     * .bg-pic-content element. Redeclaring var lis is allowed in JavaScript.
     */
    public String hideNodeByJs() {
        String js = "javascript:(function() { var lis = document.querySelector('.shop-name');" +
                "lis.innerText=\"欢乐儿童商城\";" +
                "var lis = document.querySelector('.bg-pic-content');" +
                "lis.style.display=\"none\";" +
                "})()";
        return js;
    }

    //隐藏页面底部jqFooter
    public String hideJqFooterByJs() {
        // visibility hidden keeps the footer's layout space, unlike the display none used by some
        // other helpers.
        String js = "javascript:(function() { var lis = document.getElementById('jqFooter');" +
                "lis.style.visibility=\"hidden\";" +
                "})()";
        return js;
    }

    /**
     * Follows the same pattern as hideJqFooterByJs, but targets the first element with class
     * footer.
     */
    public String hideFooterByJs() {
        String js = "javascript:(function() { var temp = document.querySelector('.footer');" +
                "temp.style.visibility=\"hidden\";" +
                "})()";
        return js;
    }

    /**
     * Hides the first img inside the first element that has both the row and member_top classes;
     * display none removes the image's space as well.
     */
    public String hideMemberTopImageByJs() {
        String js = "javascript:(function() { var temp = document.querySelector('.row.member_top').getElementsByTagName('img')[0];" +
                "temp.style.display=\"none\";" +
                "})()";
        return js;
    }


    /**
     * Hides the first element that has both the popup and dlg-popup classes, keeping its space.
     */
    public String hidePopupByJs() {
        String js = "javascript:(function() { var temp = document.querySelector('.popup.dlg-popup');" +
                "temp.style.visibility=\"hidden\";" +
                "})()";
        return js;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Stays true for Back to tell the system the key was consumed; for other keys it takes the
        // superclass result.
        boolean isGoBack = true;
        // Back on any of a fixed set of top-level addresses, compared against the field set by
        // onPageStarted, finishes the activity directly instead of walking WebView history.
        if (keyCode == KeyEvent.KEYCODE_BACK && (url.equals("http://m.xuehui.com/") || url.equals("http://m.xuehui.com/course") || url.equals("http://m.xuehui.com/pinggai") || "http://m.xuehui.com/live".equals(url) || "https://mmember.xuehui.com/index.php?r=member/index".equals(url) || "http://shop-b.example/Index/needlogin.html".equals(url))) {
            finish();
        } else {
            switch (keyCode) {


                case KeyEvent.KEYCODE_BACK:
                    // Otherwise, Back walks the WebView history and finishes only when no entries
                    // remain.
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        finish();
                    }
                    break;

                default:
                    isGoBack = super.onKeyDown(keyCode, event);
            }
        }
        return isGoBack;
    }

    /**
     * title is placed into a RegExp with flags g and m, so every match in the body is replaced.
     * Regex metacharacters in title count as pattern syntax; for example, the dots in an address
     * match any character. Assigning innerHTML rebuilds the body's child nodes from the replaced
     * markup.
     */
    public String getReplaceAllInnerHTML(String title, String newTitle) {

        String js = "javascript:(function() { var nodeTemp = document.body;" +
                "nodeTemp.innerHTML = nodeTemp.innerHTML.replace(new RegExp(\"" + title + "\",\"gm\"),\"" + newTitle + "\");" +
                "})()";
        return js;
    }

    private String changeTarget() {

        // Changes every body link whose target is _blank to _self, so those links open in the
        // current window. Unlike most other snippets, this one is not wrapped in a function, so
        // allLinks, i, link and target become page globals.
        String js = "javascript: " +
                "var allLinks = document.getElementsByTagName('body')[0].getElementsByTagName('a'); " +
                "if (allLinks) {var i;" +
                "for (i=0; i<allLinks.length; i++) {" +
                "var link = allLinks[i];" +
                "var target = link.getAttribute('target'); " +
                "if (target && target == '_blank') {" +
                "link.setAttribute('target','_self');" +
                "}}}";
        return js;
    }

    private String changeClauseTarget() {

        // Works like changeTarget, but only on links inside the first .member_register_clause
        // element, and it also replaces each matching link's text with a fixed string.
        String js = "javascript: " +
                "var allLinks = document.querySelector('.member_register_clause').getElementsByTagName('a'); " +
                "if (allLinks) {var i;" +
                "for (i=0; i<allLinks.length; i++) {" +
                "var link = allLinks[i];" +
                "var target = link.getAttribute('target'); " +
                "if (target && target == '_blank') {" +
                "link.innerText=\"《趣云在线学习服务条款》\";" +
                "link.setAttribute('target','_self');" +
                "}}}";
        return js;
    }


}
