/*
 * Shows the two labels in a list and, on a tap, runs the runIntent of the class paired with that
 * row's position.
 */
package com.elvano.app;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The app's start: the store links in a grid; a tap runs the link's runIntent.
 */
public class MainActivity extends Activity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		final RecyclerView links = findViewById(R.id.links);
		links.setLayoutManager(new ColumnGridLayoutManager(this, 2));
		links.setAdapter(new LinkAdapter());
	}

	final class LinkAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		/**
		 * The order here fixes what a tap does: index 0 leads to the first class in onClick and
		 * any other index to the second, and getItemCount follows this array's length.
		 */
		private final int[] labels = {R.string.app_page, R.string.developer_page};

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
			// The anonymous subclass is needed because RecyclerView.ViewHolder is abstract;
			// simple_list_item_1's root is a TextView, which onBindViewHolder casts to.
			return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
					.inflate(android.R.layout.simple_list_item_1, parent, false)) {
			};
		}

		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
			((TextView) holder.itemView).setText(labels[position]);
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					// The position captured at bind time picks the class: 0, the app page's row,
					// runs the first, and 1, the developer page's row, the second.
					if (position == 0) {
						new Googleplay_1606965675_a5dca503f0().runIntent(MainActivity.this);
					} else {
						new Googleplay_1606965740_adb940e115().runIntent(MainActivity.this);
					}
				}
			});
		}

		@Override
		public int getItemCount() {
			return labels.length;
		}
	}
}
