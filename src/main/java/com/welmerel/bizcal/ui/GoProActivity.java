/*
 * Shows the older upgrade-to-pro screen and decides, through its static intent factories, whether
 * callers get this activity or GoProActivityNEW. onCreate colours the window and toolbar to match
 * the theme and starts billing setup. It then reads the package, group and offer from the intent
 * or saved state and hands them to showGoProFragment, which puts either a detail fragment or the
 * package fragment in the container. Billing callbacks set mBillingSetupCompleted and
 * mPurchaseDone, which later fragment bundles and back navigation depend on. The billing object
 * created in onCreate is finished in onDestroy.
 */
package com.welmerel.bizcal.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.welmerel.bizcal.R;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.inappbilling.BaseInAppBilling;
import com.welmerel.bizcal.inappbilling.BaseQueryInventoryFinishedListener;
import com.welmerel.bizcal.inappbilling.InAppBilling;
import com.welmerel.bizcal.inappbilling.InAppBillingSetupCompletedListener;
import com.welmerel.bizcal.ui.content.profragment.GoProSinglePackageBaseFragment;
import com.welmerel.bizcal.ui.content.profragment.GoProSinglePackageDetailFragment;
import com.welmerel.bizcal.ui.content.profragment.GoProSinglePackageFragment;
import com.welmerel.bizcal.ui.content.profragment.ProFeatureGroup;
import com.welmerel.bizcal.ui.gopro.GoProActivityNEW;
import com.welmerel.bizcal.ui.gopro.features.model.ProFeature;
import com.welmerel.bizcal.ui.noos.BaseAuthActivity;
import com.welmerel.bizcal.util.ProUtil;
import com.welmerel.bizcal.util.StoreUtil;
import com.welmerel.bizcal.util.ThemeUtil;
import com.welmerel.bizcal.util.firebase.FirebaseUtil;

public class GoProActivity extends BaseAuthActivity implements InAppBillingSetupCompletedListener,
    BaseQueryInventoryFinishedListener {
  /**
   * Set only by onInAppBillingSetupCompleted; it is copied into each non-store-3 package fragment
   * bundle when that fragment is built, so a fragment shown before setup finishes receives false.
   */
  private boolean mBillingSetupCompleted;
  private BaseInAppBilling mBilling;
  /**
   * Kept together with mGroup and mProductIdOffer in onSaveInstanceState, so a recreated activity
   * shows the same fragment again.
   */
  private int mProPackage;
  private ProFeatureGroup mGroup;
  private String mProductIdOffer = null;
  private boolean mPurchaseDone;
  private GoProSinglePackageBaseFragment mFragment;
  /**
   * Becomes true only in the store-3 branch of showGoProFragment and is never reset, so later
   * detail fragments receive true and onInAppBillingSetupCompleted skips the inventory update.
   */
  private boolean mLinkToProVersion = false;
  public ImageView mImageViewBc2Icon;

  public static Intent getLaunchIntent(Context context) {
    // The legacy intent carries no extras, so onCreate reads package 0 and a null offer, and the
    // package fragment is shown.
    if (showNewGoProActivity(context)) {
      return GoProActivityNEW.getIntent(context, null, null);
    } else {
      return new Intent(context, GoProActivity.class);
    }
  }

  public static Intent getIntent(Context context, ProFeature feature) {
    return getIntent(context, feature, false);
  }

  /**
   * Passing true for useLegacyActivity forces this activity even when the new screen is enabled;
   * the legacy intent always carries the same fixed package and offer extras.
   */
  public static Intent getIntent(Context context, ProFeature feature, boolean useLegacyActivity) {
    if (showNewGoProActivity(context) && !useLegacyActivity) {
      return GoProActivityNEW.getIntent(context, null, null);
    } else {
        Intent i = new Intent(context, GoProActivity.class);
        i.putExtra("feature_package", 7);
        i.putExtra("product_id_offer", "pro_package_full");
        return i;
    }
  }

  private static boolean showNewGoProActivity(Context context) {
    boolean newActivityEnabled = FirebaseUtil.Companion.getInstance(context).useNewGoProActivity();
    // Both local conditions must hold together with the remote flag: the stored last-shown value
    // must be exactly 0, and pro status must not come from the Bc1 install check.
    boolean showNewActivity =
        SettingsHelper.ProStatus.getBc1ProStatusExpiredDialogLastShownShown(context) == 0 && !ProUtil.isUserProBecauseBc1IsInstalled(context);
    return newActivityEnabled && showNewActivity;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_go_pro);

    mImageViewBc2Icon = findViewById(R.id.go_pro_fragment_icon);

    int backgroundColor;
    // The background is black or white by theme, and the toolbar text colour is derived from that
    // background so text stays readable on it.
    if (ThemeUtil.isDarkTheme(Settings.Themecolor.getTheme(this))) {
      backgroundColor = Color.BLACK;
    } else {
      backgroundColor = Color.WHITE;
    }

    findViewById(R.id.go_pro_fragment_layout).setBackgroundColor(backgroundColor);

    int toolbarTextColor;
    if (ThemeUtil.computeTextColorOnColoredBgIsWhite(backgroundColor)) {
      toolbarTextColor = Color.WHITE;
    } else {
      toolbarTextColor = Color.BLACK;
    }

    setToolbarColor(backgroundColor, toolbarTextColor);
    mToolbar.setBackgroundColor(backgroundColor);
    mToolbar.setTitle(null);

    ThemeUtil.updateNavigationBarColor(this, backgroundColor);
    mToolbar.setElevation(0);
    getWindow().setStatusBarColor(backgroundColor);
    ThemeUtil.updateStatusBarIconColor(this, backgroundColor);


    // Setup runs asynchronously and reports back through onInAppBillingSetupCompleted, so the
    // first fragment is usually built while mBillingSetupCompleted is still false.
    mBilling = new InAppBilling(this);

    mBilling.setupInAppBilling(this, true);

    // No intent extra ever carries a group, so on a fresh launch mGroup stays null and the package
    // fragment is shown; only a restored state can bring back a detail fragment.
    if (savedInstanceState == null) {
      Intent intent = getIntent();
      if (intent != null) {
        mProPackage = intent.getIntExtra("feature_package", 0);
        mProductIdOffer = intent.getStringExtra("product_id_offer");
      }
    } else {
      mProPackage = savedInstanceState.getInt("feature_package");
      mGroup = (ProFeatureGroup) savedInstanceState.getSerializable("feature_group");
      mProductIdOffer = savedInstanceState.getString("product_id_offer");
    }

    // This runs on every creation, including recreation, so the replace below swaps out any
    // fragment the framework restored.
    showGoProFragment(mProPackage, mGroup, mProductIdOffer);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt("feature_package", mProPackage);
    outState.putSerializable("feature_group", mGroup);
    outState.putString("product_id_offer", mProductIdOffer);
  }

  /**
   * A non-null group selects the detail fragment, otherwise the package fragment; package and
   * group are stored first so onSaveInstanceState saves what is currently shown.
   */
  public void showGoProFragment(int proPackage, ProFeatureGroup group, String productIdOffer) {
    mProPackage = proPackage;
    mGroup = group;

    FragmentManager fm = getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();

    if (mGroup != null) {
      mFragment = new GoProSinglePackageDetailFragment();
      Bundle b = GoProSinglePackageDetailFragment.createBundle(mGroup, mLinkToProVersion, productIdOffer);
      mFragment.setArguments(b);
    } else {
        // In the store-3 branch both bundle flags are fixed to true regardless of billing state;
        // the other branch passes the current billing-setup flag and false.
        if (StoreUtil.getActiveStore() == 3) {
            mFragment = new GoProSinglePackageFragment();
            mLinkToProVersion = true;
            Bundle b = GoProSinglePackageFragment.createBundle(true, true, productIdOffer);
            mFragment.setArguments(b);
        } else {
          mFragment = new GoProSinglePackageFragment();
          Bundle b = GoProSinglePackageFragment.createBundle(mBillingSetupCompleted, false, productIdOffer);
          mFragment.setArguments(b);
        }
    }

    ft.replace(R.id.go_pro_fragment_container, mFragment, mFragment.getTag());

    ft.commit();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        onBackPressed();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onBackPressed() {
    // Any fragment other than the package fragment, i.e. the detail fragment, goes back to the
    // package fragment instead of closing, unless a purchase has completed.
    if ((!mFragment.getClass().getName().equals(GoProSinglePackageFragment.class.getName())) && !mPurchaseDone) {
      showGoProFragment(0, null, mProductIdOffer);
    } else {
      super.onBackPressed();

      overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

      // The value read is the trial start time; e.g. a start at T ends the trial once the clock
      // reaches T + 604800000 ms (7 × 24 × 3600 × 1000), and settings are reset only if the expiry
      // dialog was also shown.
      long trialExpiredDialogLastShown = SettingsHelper.ProStatus.getTryProForFreeStarted(this);
      // Trial period of seven days
      if (trialExpiredDialogLastShown > 0 && ((trialExpiredDialogLastShown + 604800000L) - System.currentTimeMillis()) <= 0 &&
          SettingsHelper.ProStatus.getTrialExpiredDialogShown(this)) {
        ProUtil.endTrialAndResetProSettings(this);
      }
    }
  }

  @Override
  public void onInAppBillingSetupCompleted() {
    mBillingSetupCompleted = true;
    // Inventory results arrive through the BaseQueryInventoryFinishedListener this activity
    // implements.
    if (!mLinkToProVersion) {
      mBilling.updateInventory(true, this);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    boolean purchasedResult = false;
    if (mBilling != null) {
      purchasedResult = mBilling.handlePurchaseResult(requestCode, resultCode, data);
    }

    //Make sure fragment is only called back if purchased is successful
    if (mFragment != null && purchasedResult) {
      mFragment.onActivityResult(requestCode, resultCode, data);
    }

    // Request code 899 returns here without calling super and without setting mPurchaseDone, even
    // when the billing helper reported success.
    if (requestCode == 899) {
      return;
    } else if (purchasedResult) {
      mPurchaseDone = true;
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (mBilling != null) {
      mBilling.finish();
    }
  }

  public BaseInAppBilling getInAppBilling() {
    return mBilling;
  }
}
