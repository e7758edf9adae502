/*
 * Adapts a string array into a single-choice list whose rows are TextViews with a radio icon on
 * the right: the on icon for the row at mSelected, the off icon for every other row. setSelected
 * changes only the index, and the marks update once getView runs again, for example after
 * notifyDataSetChanged.
 */
package com.common.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lannelio.zenano.R;

public class RadioArray extends ArrayAdapter<String> {
   /**
    * -1 matches no position, so every row shows the off icon.
    */
   int mSelected = -1;
   Drawable mSelectedPic;
   Drawable mUnselectedPic;

   public RadioArray(Context context, int selected, int textViewResourceId, String[] objects) {
      super(context, textViewResourceId, objects);
      mSelectedPic = context.getResources().getDrawable(R.drawable.radio_on);
      mUnselectedPic = context.getResources().getDrawable(R.drawable.radio_off);
      mSelected = selected;
   }

   public void setSelected(int pos) {
      mSelected = pos;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      TextView ret = (TextView) super.getView(position, convertView, parent);
      if (mSelected == position) {
         ret.setCompoundDrawablesWithIntrinsicBounds(null, null, mSelectedPic, null); 
      } else {
         ret.setCompoundDrawablesWithIntrinsicBounds(null, null, mUnselectedPic, null); 
      }
      return ret;
   }
}
