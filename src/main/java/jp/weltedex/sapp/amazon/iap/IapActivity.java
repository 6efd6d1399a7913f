package jp.weltedex.sapp.amazon.iap;

import jp.weltedex.sapp.billingv3.BillingActivity;

/**
 * MainActivityの親クラス<br />
 * 課金処理はすべてBillingActivityにある
 */
public abstract class IapActivity extends BillingActivity {
}
