/*
 * Builds a settings popup from popup_menu_settings2 with six entries, each a text row paired with
 * a separate view, shown or hidden by the current tab and the connected model. The superclass
 * constructor runs first, then the field initializers look up the rows, then the constructor body
 * sets visibility, typeface and the click listener. showPopupWindow writes the app version into
 * the firmware row and offsets the popup from the anchor before calling the superclass. onClick
 * starts an external intent or posts an EventBus event, then dismisses; no method here changes row
 * visibility after construction.
 */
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
import com.jalrarix.monsterble.event.GetVersionEvent;
import com.jalrarix.monsterble.event.UngroupFromMenuEvent;
import com.ti.ble.protocol.MonsterBleManager;
import lib.popup.BasePopup;
import org.greenrobot.eventbus.EventBus;

public class SettingsPopupMenuV2 extends BasePopup implements View.OnClickListener {

  public SettingsPopupMenuV2(Activity context, boolean isAtSpeakerTab) {
    super(context, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    // visibility
    ungroupText.setVisibility(View.VISIBLE);
    configureSpeakersText.setVisibility(View.VISIBLE);
    addSpeakersText.setVisibility(View.VISIBLE);
    contactUsText.setVisibility(View.VISIBLE);
    helpText.setVisibility(View.VISIBLE);
    firmwareText.setVisibility(View.VISIBLE);

    // All rows and views begin visible, so the checks below only hide; with isAtSpeakerTab true
    // and a non-special model, all six entries stay shown.
    ungroupView.setVisibility(View.VISIBLE);
    configureSpeakersView.setVisibility(View.VISIBLE);
    addSpeakersView.setVisibility(View.VISIBLE);
    contactUsView.setVisibility(View.VISIBLE);
    helpView.setVisibility(View.VISIBLE);
    firmwareView.setVisibility(View.VISIBLE);

    // Away from the speaker tab the three text rows go GONE while their paired views stay VISIBLE.
    if (!isAtSpeakerTab) {
      ungroupText.setVisibility(View.GONE);
      configureSpeakersText.setVisibility(View.GONE);
      addSpeakersText.setVisibility(View.GONE);
    }

    // This check comes after the tab check and hides rows and views alike, so a special model
    // loses these three entries on any tab.
    if (MonsterBleManager.getInstance().isSpecialModel()) {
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

    // A single listener covers all six rows; onClick matches the clicked view by reference.
    ungroupText.setOnClickListener(this);
    configureSpeakersText.setOnClickListener(this);
    addSpeakersText.setOnClickListener(this);
    contactUsText.setOnClickListener(this);
    helpText.setOnClickListener(this);
    firmwareText.setOnClickListener(this);
  }

  /**
   * Looks up versionName for the app's own package with flags 0; any exception is printed and
   * leaves the literal default as the result.
   */
  private String getAppVersionName() {
    String version = "1.20";
    try {
      String packageName = getContext().getPackageName();
      PackageInfo info = getContext().getPackageManager().getPackageInfo(packageName, 0);
      version = info.versionName;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return version;
  }

  /**
   * These initializers run after super(...) returns and before the constructor body, which is why
   * the constructor above can already use them.
   */
  private TextView ungroupText = (TextView) findViewById(R.id.txtUngroup);
  private TextView configureSpeakersText = (TextView) findViewById(R.id.txtConfigureSpeakers);
  private TextView addSpeakersText = (TextView) findViewById(R.id.txtAddSpeakers);
  private TextView contactUsText = (TextView) findViewById(R.id.txtContactUs);
  private TextView helpText = (TextView) findViewById(R.id.txtHelp);
  private TextView firmwareText = (TextView) findViewById(R.id.txtFirmware);

  /**
   * Each View pairs with the text row of the same entry and is hidden with it only in the
   * special-model case.
   */
  private View ungroupView = findViewById(R.id.viewUngroup);
  private View configureSpeakersView = findViewById(R.id.viewConfigureSpeakers);
  private View addSpeakersView = findViewById(R.id.viewAddSpeakers);
  private View contactUsView = findViewById(R.id.viewContactUs);
  private View helpView = findViewById(R.id.viewHelp);
  private View firmwareView = findViewById(R.id.viewFirmware);


  @Override
  public View initAnimaView() {
    return getPopupWindowView().findViewById(R.id.popup_contianer);
  }

  @Override
  public View onCreatePopupView() {
    // The field lookups expect all twelve ids in this layout.
    View root = createPopupById(R.layout.popup_menu_settings2);
    return root;
  }

  @Override
  public void showPopupWindow(View anchor) {
    // The version string is fetched and formatted into menu_settings_firmware on every show, not
    // once at construction.
    firmwareText.setText(getContext().getString(R.string.menu_settings_firmware, getAppVersionName()));
    // Integer division truncates. With getWidth() at 300 and an anchor 101 wide and 80 high, offX = -(300
    // - 50) = -250 and offY = -40.
    int offX = -(getWidth() - anchor.getWidth() / 2);
    int offY = -anchor.getHeight() / 2;
    // Both offsets are set before super.showPopupWindow(anchor) runs.
    setOffsetX(offX);
    setOffsetY(offY);
    super.showPopupWindow(anchor);
  }

  @Override
  protected Animation initShowAnimation() {
    // With true, the set's decelerate interpolator applies to both child animations.
    AnimationSet set = new AnimationSet(true);
    set.setInterpolator(new DecelerateInterpolator());
    // Scaling both axes from 0 to 1 around the right edge and top makes the menu grow out of its
    // top-right corner as it fades in.
    set.addAnimation(getScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f));
    set.addAnimation(getDefaultAlphaAnimation());
    return set;
  }

  @Override
  public Animator initShowAnimator() {
    return null;
  }

  @Override
  public View getClickToDismissView() {
    return null;
  }

  @Override
  public void onClick(View view) {
    // Views are matched by identity. A view matching no branch triggers no action but still
    // reaches dismiss().
    if (view == contactUsText) {
      // ACTION_SENDTO with a mailto URI opens mail composition for that address.
      Uri uri = Uri.parse("mailto:service@vendor.example");
      Intent it = new Intent(Intent.ACTION_SENDTO, uri);
      getContext().startActivity(it);
    } else if (view == helpText) {
      // The help page URL is opened by whichever app handles ACTION_VIEW.
      Uri uri = Uri.parse("http://vendor.example/support.html");
      Intent it = new Intent(Intent.ACTION_VIEW, uri);
      getContext().startActivity(it);
    } else if (view == ungroupText) {
      // These four rows only post events on the default EventBus; subscribers decide what follows.
      EventBus.getDefault().post(new UngroupFromMenuEvent());
    } else if (view == configureSpeakersText) {
      EventBus.getDefault().post(new ConfigureSpeakersEvent());
    } else if (view == addSpeakersText) {
      EventBus.getDefault().post(new AddSpeakersEvent());
    } else if (view == firmwareText) {
      EventBus.getDefault().post(new GetVersionEvent());
    }
    // The popup closes on every tap, after the branch above has run.
    dismiss();
  }

}
