// Stand-in for DCloud's WeChat payment callback base (a payment service, not rebuilt here): the
// Activity reports no payment and finishes at once.
package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class AbsWXPayCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(getClass().getName(), "WeChat payment callback: no payment");
        finish();
    }
}
