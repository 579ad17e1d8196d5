package com.raltatro.english.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

/** 微信支付结果返回响应代码 */
public class WXPayEntryActivity extends AbsWXPayCallbackActivity {
}
