/*
 * Groups one ImageView and one TextView into a single holder object.
 */
package com.prirara.launcher.adapter;

import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder2 {
	ImageView iv;
	TextView tv;
}
