/*
 * Connects the update dialog's layout to code. The constructor looks up the dismiss, exit and
 * update views and the version label once by id. setBean stores the bean and writes its version
 * number into that label, so later reads of getBean return what was last set. bind is the static
 * entry point, used by DataBindingUtil.inflate.
 */
package com.meldavan.container.databinding;

import android.view.View;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import com.meldavan.container.R;
import com.meldavan.container.bean.CheckUpdateBean;

/**
 * Generated file. Do not modify.
 * Binding for res/layout/dialog_versions_update.xml.
 */
public class DialogVersionsUpdateBinding extends ViewDataBinding {
  @NonNull
  public final TextView dismiss;

  @NonNull
  public final TextView exit;

  @NonNull
  public final TextView update;

  @NonNull
  private final TextView mboundView1;

  @Nullable
  protected CheckUpdateBean mBean;

  /**
   * Expects the layout to contain all four ids.
   */
  protected DialogVersionsUpdateBinding(@NonNull View root) {
    super(root);
    this.dismiss = root.findViewById(R.id.dismiss);
    this.exit = root.findViewById(R.id.exit);
    this.update = root.findViewById(R.id.update);
    this.mboundView1 = root.findViewById(R.id.version);
  }

  public void setBean(@Nullable CheckUpdateBean bean) {
    this.mBean = bean;
    // A null bean clears the label; version_num 508 shows as V508.
    mboundView1.setText(bean == null ? null : "V" + bean.getVersion_num());
  }

  @Nullable
  public CheckUpdateBean getBean() {
    return mBean;
  }

  @NonNull
  public static DialogVersionsUpdateBinding bind(@NonNull View view) {
    return new DialogVersionsUpdateBinding(view);
  }
}
