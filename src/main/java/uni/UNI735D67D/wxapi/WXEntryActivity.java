/*
 * Subclasses AbsWXCallbackActivity without additions, so all behavior comes from the inherited
 * code.
 */
package uni.UNI735D67D.wxapi;

import io.dcloud.share.mm.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
}
