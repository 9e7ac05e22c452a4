// Stand-in for DCloud's WeChat sign-in/share callback base (a sign-in service, not rebuilt here):
// the Activity finishes at once.
package io.dcloud.share.mm;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class AbsWXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(getClass().getName(), "WeChat callback: no WeChat service here");
        finish();
    }
}
