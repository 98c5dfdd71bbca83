package app.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import wellefen.reversi.R;

import resources.ResourceUtils;

/**
 * A ListAdapter implementation for use with a ListView containing an Array (or List) of items of
 * type LaunchItem.
 */
public final class LaunchItemAdapter extends ArrayAdapter<LaunchItem> {
  private final List<LaunchItem> items;
  private final Context context;
  private final LayoutInflater inflater;
  /** The resource indicating what views to inflate to display the content of this array adapter. */
  private final int rowLayoutId;
  /** Color to be used as the text color for rendering the item names. */
  private final int textColor;

  /**
   * The same list backs both this adapter and the superclass, so changes to it show up in getItem
   * and getCount.
   */
  public LaunchItemAdapter(
      Context context, int rowLayoutId, List<LaunchItem> items, int textColor) {
    super(context, rowLayoutId, items);
    this.inflater = LayoutInflater.from(context);
    this.context = context;
    this.items = items;
    this.rowLayoutId = rowLayoutId;
    this.textColor = textColor;
  }

  @Override
  public LaunchItem getItem(int position) {
    return items.get(position);
  }

  @Override
  public int getCount() {
    return items.size();
  }

  static class ViewHolder {
    final TextView nameView;
    final ImageView iconView;

    ViewHolder(TextView nameView, ImageView iconView) {
      this.nameView = nameView;
      this.iconView = iconView;
    }
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder viewHolder;
    // Views are recycled: a new row is inflated only when none is offered, and its ViewHolder is
    // stored in the tag for reuse.
    if (convertView == null) {
      convertView = inflater.inflate(rowLayoutId, parent, false);
      TextView nameView = convertView.findViewById(R.id.item_name);
      ImageView iconView = convertView.findViewById(R.id.item_icon);
      viewHolder = new ViewHolder(nameView, iconView);
      convertView.setTag(viewHolder);
    } else {
      viewHolder = (ViewHolder) convertView.getTag();
    }

    LaunchItem launchItem = getItem(position);
    viewHolder.nameView.setText(launchItem.label);
    viewHolder.nameView.setTextColor(textColor);
    viewHolder.iconView.setImageDrawable(null);
    try {
      Resources res;
      // A null package name means the icon id belongs to this app's own resources.
      if (launchItem.packageName == null) {
        res = context.getResources();
      } else {
        PackageManager manager = context.getPackageManager();
        res = manager.getResourcesForApplication(launchItem.packageName);
      }
      Drawable drawable = ResourceUtils.getDrawable(res, launchItem.iconResId, null);
      // When the drawable is null or lookup fails, the icon view stays empty.
      if (drawable != null) {
        viewHolder.iconView.setImageDrawable(drawable);
      }
    } catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
      e.printStackTrace();
    }

    return convertView;
  }
}
