// Stand-in for the uni-app runtime's WeChat payment callback: payment is not rebuilt here; the
// activity answers unpaid and finishes as soon as WeChat opens it.
package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.os.Bundle;

public abstract class AbsWXPayCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
