package com.raltatro.english.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

/** 微信登录返回回应代码 */
public class WXEntryActivity extends AbsWXCallbackActivity {
}
