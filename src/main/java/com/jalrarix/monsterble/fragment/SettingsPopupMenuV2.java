package com.jalrarix.monsterble.fragment;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.jalrarix.monsterble.R;
import com.jalrarix.monsterble.TypeFaceUtil;
import com.jalrarix.monsterble.event.AddSpeakersEvent;
import com.jalrarix.monsterble.event.ConfigureSpeakersEvent;
import com.jalrarix.monsterble.event.FirmwareEvent;
import com.jalrarix.monsterble.event.UngroupEvent;
import com.ti.ble.protocol.BleProtocolManager;
import lib.popup.BasePopup;
import org.greenrobot.eventbus.EventBus;

/**
 * Settings popup built from layout popup_menu_settings2. It offers no way to change item
 * visibility after construction.
 */
public class SettingsPopupMenuV2 extends BasePopup implements View.OnClickListener {

  /**
   * Java runs the field initializers below after super(...) returns and before this body, so the
   * fields are set by the time it uses them. Anything that reads them during the super constructor
   * sees null.
   */
  public SettingsPopupMenuV2(Activity context, boolean isAtSpeakerTab) {
    super(context, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    // visibility
    ungroupText.setVisibility(View.VISIBLE);
    configureSpeakersText.setVisibility(View.VISIBLE);
    addSpeakersText.setVisibility(View.VISIBLE);
    contactUsText.setVisibility(View.VISIBLE);
    helpText.setVisibility(View.VISIBLE);
    firmwareText.setVisibility(View.VISIBLE);

    ungroupView.setVisibility(View.VISIBLE);
    configureSpeakersView.setVisibility(View.VISIBLE);
    addSpeakersView.setVisibility(View.VISIBLE);
    contactUsView.setVisibility(View.VISIBLE);
    helpView.setVisibility(View.VISIBLE);
    firmwareView.setVisibility(View.VISIBLE);

    // Both checks only hide, so their order does not matter. Off the speaker tab only the three
    // texts go; on the special model their views go too.
    if (!isAtSpeakerTab) {
      ungroupText.setVisibility(View.GONE);
      configureSpeakersText.setVisibility(View.GONE);
      addSpeakersText.setVisibility(View.GONE);
    }

    if (BleProtocolManager.getInstance().isSpecialModel()) {
      ungroupText.setVisibility(View.GONE);
      configureSpeakersText.setVisibility(View.GONE);
      addSpeakersText.setVisibility(View.GONE);

      ungroupView.setVisibility(View.GONE);
      configureSpeakersView.setVisibility(View.GONE);
      addSpeakersView.setVisibility(View.GONE);
    }


    Activity context1 = context;
    TypeFaceUtil.applyTypeface(context1, ungroupText, TypeFaceUtil.TypeFaceMode.HelveticaNeueMedium);
    TypeFaceUtil.applyTypeface(context1, configureSpeakersText, TypeFaceUtil.TypeFaceMode.HelveticaNeueMedium);
    TypeFaceUtil.applyTypeface(context1, addSpeakersText, TypeFaceUtil.TypeFaceMode.HelveticaNeueMedium);
    TypeFaceUtil.applyTypeface(context1, contactUsText, TypeFaceUtil.TypeFaceMode.HelveticaNeueMedium);
    TypeFaceUtil.applyTypeface(context1, helpText, TypeFaceUtil.TypeFaceMode.HelveticaNeueMedium);
    TypeFaceUtil.applyTypeface(context1, firmwareText, TypeFaceUtil.TypeFaceMode.HelveticaNeueMedium);

    ungroupText.setOnClickListener(this);
    configureSpeakersText.setOnClickListener(this);
    addSpeakersText.setOnClickListener(this);
    contactUsText.setOnClickListener(this);
    helpText.setOnClickListener(this);
    firmwareText.setOnClickListener(this);
  }

  /**
   * Returns "1.20" when the package lookup throws. Otherwise it returns the versionName recorded
   * for this package.
   */
  private String getAppVersionName() {
    String version = "1.20";
    try {
      String packageName = g().getPackageName();
      PackageInfo info = g().getPackageManager().getPackageInfo(packageName, 0);
      version = info.versionName;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return version;
  }

  /**
   * Every id here must exist in the inflated layout, and the txt ids must be TextViews, or the
   * cast throws.
   */
  private TextView ungroupText = (TextView) b(R.id.txtUngroup);
  private TextView configureSpeakersText = (TextView) b(R.id.txtConfigureSpeakers);
  private TextView addSpeakersText = (TextView) b(R.id.txtAddSpeakers);
  private TextView contactUsText = (TextView) b(R.id.txtContactUs);
  private TextView helpText = (TextView) b(R.id.txtHelp);
  private TextView firmwareText = (TextView) b(R.id.txtFirmware);

  private View ungroupView = b(R.id.viewUngroup);
  private View configureSpeakersView = b(R.id.viewConfigureSpeakers);
  private View addSpeakersView = b(R.id.viewAddSpeakers);
  private View contactUsView = b(R.id.viewContactUs);
  private View helpView = b(R.id.viewHelp);
  private View firmwareView = b(R.id.viewFirmware);


  @Override
  public View a() {
    return k().findViewById(R.id.popup_contianer);
  }

  @Override
  public View c() {
    View root = a(R.layout.popup_menu_settings2);
    return root;
  }

  @Override
  public void c(View anchor) {
    // The version text is rebuilt on every show, not once in the constructor.
    firmwareText.setText(g().getString(R.string.menu_settings_firmware, getAppVersionName()));
    // Integer division truncates. With m() at 300 and an anchor 101 wide and 80 high, offX = -(300
    // - 50) = -250 and offY = -40.
    int offX = -(m() - anchor.getWidth() / 2);
    int offY = -anchor.getHeight() / 2;
    // Both offsets are set before super.c(anchor) runs.
    c(offX);
    d(offY);
    super.c(anchor);
  }

  @Override
  protected Animation p() {
    // true makes every added child use the decelerate interpolator set on the set.
    AnimationSet set = new AnimationSet(true);
    set.setInterpolator(new DecelerateInterpolator());
    set.addAnimation(a(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f));
    set.addAnimation(h());
    return set;
  }

  @Override
  public Animator q() {
    return null;
  }

  @Override
  public View f() {
    return null;
  }

  @Override
  public void onClick(View view) {
    // Views are matched by identity. A view matching no branch triggers no action but still
    // reaches e().
    if (view == contactUsText) {
      Uri uri = Uri.parse("mailto:service@vendor.example");
      Intent it = new Intent(Intent.ACTION_SENDTO, uri);
      g().startActivity(it);
    } else if (view == helpText) {
      Uri uri = Uri.parse("http://vendor.example/support.html");
      Intent it = new Intent(Intent.ACTION_VIEW, uri);
      g().startActivity(it);
    } else if (view == ungroupText) {
      EventBus.getDefault().b(new UngroupEvent());
    } else if (view == configureSpeakersText) {
      EventBus.getDefault().b(new ConfigureSpeakersEvent());
    } else if (view == addSpeakersText) {
      EventBus.getDefault().b(new AddSpeakersEvent());
    } else if (view == firmwareText) {
      EventBus.getDefault().b(new FirmwareEvent());
    }
    e();
  }

}
