/*
 * Subclasses AbsWXPayCallbackActivity without additions, so all behavior comes from the inherited
 * code.
 */
package uni.UNI735D67D.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {
}
