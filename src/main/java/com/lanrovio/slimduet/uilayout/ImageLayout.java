/*
 * Builds a vertical stack of image rows from a two-dimensional ImageView array, then adds one
 * full-width image loaded from a file path underneath. The constructor stores the array and
 * context, and initUI assembles the view tree once and attaches it as this layout's only child.
 * Nothing rebuilds the tree later. Each inner array becomes one horizontal row, in array order,
 * with null slots skipped.
 */
package com.lanrovio.slimduet.uilayout;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

public class ImageLayout extends LinearLayout {
	private Context ctx;
	private ImageView[][] imageViewArr;
	private float screenHeightt;

	/**
	 * The views in images are added directly, so none of them may already have a parent, or
	 * addView throws IllegalStateException. For the same reason, one array cannot back two
	 * ImageLayout instances.
	 */
	public ImageLayout(Context curCtx, ImageView[][] images, float screenHeight) {
		super(curCtx);
		imageViewArr = images;
		ctx = curCtx;
		initUI();
	}

	private void initUI() {
		ScrollView main = new ScrollView(ctx);
		main.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		main.setBackgroundColor(0xffffffff);

		// Root layout
		LinearLayout.LayoutParams layoutParamsRoot = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		layoutParamsRoot.gravity = Gravity.CENTER;

		LinearLayout layoutRoot = new LinearLayout(ctx);
		layoutRoot.setLayoutParams(layoutParamsRoot);
		layoutRoot.setOrientation(LinearLayout.VERTICAL);

		LinearLayout.LayoutParams layoutParamsImageMain = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParamsImageMain.gravity = Gravity.CENTER_HORIZONTAL;
		LinearLayout linearLayout;
		ImageView imageMain = new ImageView(ctx);
		imageMain.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageMain.setAdjustViewBounds(true);
		ImageView imageView;
		int length;

		// One horizontal row per image array row
		int imageViewHeight = imageViewArr.length;
		// Rows are added in index order. An empty outer array gives no rows, and a row whose
		// entries are all null still adds an empty horizontal layout.
		for (int i = 0; i < imageViewHeight; i++) {

			linearLayout = new LinearLayout(ctx);
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);

			length = imageViewArr[i].length;

			for (int j = 0; j < length; j++) {
				imageView = imageViewArr[i][j];
				if (imageView != null) {
					linearLayout.addView(imageView,
							new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.WRAP_CONTENT,
									LinearLayout.LayoutParams.WRAP_CONTENT));
				}
			}
			// The same params object is attached to every row, so any later change to it affects
			// all rows at once.
			layoutRoot.addView(linearLayout, layoutParamsImageMain);
		}

		LinearLayout.LayoutParams layoutParamsTextInfo = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParamsTextInfo.gravity = Gravity.CENTER_HORIZONTAL;

		LinearLayout.LayoutParams layoutParamsBottom = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		RelativeLayout layoutBottom = new RelativeLayout(ctx);
		layoutBottom.setLayoutParams(layoutParamsBottom);

		RelativeLayout.LayoutParams paramsImageBottom = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		paramsImageBottom.addRule(RelativeLayout.BELOW, 100000001);
		paramsImageBottom.addRule(RelativeLayout.CENTER_HORIZONTAL);
		paramsImageBottom.setMargins(0, 0, 0, 0);
		ImageView imageBottom = new ImageView(ctx);

		// createFromPath returns null when the file cannot be opened or decoded, and
		// setImageDrawable(null) then leaves the bottom image blank instead of failing.
		Drawable avatar = Drawable.createFromPath("mnt/sdcard/avatar_image.jpg");
		imageBottom.setImageDrawable(avatar);
		imageBottom.setScaleType(ImageView.ScaleType.FIT_XY);
		layoutBottom.addView(imageBottom, paramsImageBottom);
		layoutRoot.addView(layoutBottom);

		addView(layoutRoot);

	}
}
