package com.velvato.game.sdks;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.prilarel.infinity999sdk.Model.FBFriendData;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.melrilin.game.R;

import java.util.ArrayList;

/**
 * Shows one row per friend, red when its position is checked and white otherwise.
 */
public class LazyAdapter extends BaseAdapter {

	private Activity                  activity;
	private ArrayList<FBFriendData>   data;
	public ImageLoader imageLoader;

	public LazyAdapter(Activity activity, ArrayList<FBFriendData> data) {
		this.activity = activity;
		this.data     = data;
		this.imageLoader = ImageLoader.getInstance();
	}

	@Override
	public int getCount() {
		return this.data.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position, not the FBFriendData.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}


	@SuppressLint("InflateParams") 
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;
		LazyHolder holder;

		// A recycled row reuses its holder instead of inflating and looking up views again.
		if(convertView == null){

			v = activity.getLayoutInflater().inflate(R.layout.item_lazy, parent, false);

			holder = new LazyHolder();
			holder.titleTextView = (TextView)  v.findViewById(R.id.titleTextView);
			holder.iconImageView = (ImageView) v.findViewById(R.id.iconImageView);

			v.setTag(holder);

		}else{
			holder = (LazyHolder) v.getTag();
		}

		FBFriendData item = this.data.get(position);

		holder.titleTextView.setText(item.name);
		imageLoader.displayImage(item.profileImageUrl, holder.iconImageView);

		// Assumes this adapter is only attached to a ListView.
		ListView list_view = (ListView) parent;

		SparseBooleanArray checked =   list_view.getCheckedItemPositions();
		// White is set first because a recycled view may still be red from another row.
		v.setBackgroundColor(this.activity.getResources().getColor(R.color.in_white_01));

		if(checked == null || checked.size()<= 0){
			// Not Select
			return v;
		}else{
			// Entries can be false, so a key alone does not mean the row is selected.
			for(int i=0; i<checked.size(); i++) {
				int tmp_position = checked.keyAt(i);

				if(checked.valueAt(i)){

					if(tmp_position == position){
						// Selected
						v.setBackgroundColor(this.activity.getResources().getColor(R.color.in_red_01));
						return v;
					}
				}
			}
			return v;
		}
	}


	private class LazyHolder {
		TextView  titleTextView;
		ImageView iconImageView;
	}
}
