/*
 * Forwards launch straight to MainActivity with Contants.url as its "url" extra, then finishes so
 * Back never returns here.
 */
package co.telnofen.bxsdkdemo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

//启动页:打开MainActivity并加载首页
public class StartActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, MainActivity.class).putExtra("url", Contants.url));
        finish();
    }
}
