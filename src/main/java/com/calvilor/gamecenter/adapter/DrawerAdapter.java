package com.calvilor.gamecenter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alrorio.fontcon.R;

/**
 * The rows of OldMainActivity's navigation drawer, in the order of handleNavItem(position): the
 * board's tiles after the store (my fonts, app fonts, cards, tools), then the board's "more" items
 * (restore font, font size, rate, Tieba, QQ group, feedback, help, check update, about).
 */
public class DrawerAdapter extends BaseAdapter {

	/** The board_label tiles the drawer shows: INDEX_MY_FONTS to INDEX_TOOLS of MainActivity. */
	private static final int FIRST_BOARD_TILE = 2;

	private static final int[] ICONS = new int[] {
			R.drawable.ic_board_my_fonts, R.drawable.ic_board_app_fonts,
			R.drawable.ic_board_card, R.drawable.ic_board_tools,
			R.drawable.ic_restore, R.drawable.ic_font_size, R.drawable.ic_rate,
			R.drawable.ic_tieba, R.drawable.ic_qq, R.drawable.ic_feedback,
			R.drawable.ic_faq, R.drawable.ic_upgrade, R.drawable.ic_about
	};

	private LayoutInflater mInflater;
	private String[] mLabels;

	public DrawerAdapter(Context ctx) {
		mInflater = LayoutInflater.from(ctx);
		String[] tiles = ctx.getResources().getStringArray(R.array.board_label);
		String[] more = ctx.getResources().getStringArray(R.array.board_more_settings);
		int tileCount = tiles.length - FIRST_BOARD_TILE;
		mLabels = new String[tileCount + more.length];
		System.arraycopy(tiles, FIRST_BOARD_TILE, mLabels, 0, tileCount);
		System.arraycopy(more, 0, mLabels, tileCount, more.length);
	}

	@Override
	public int getCount() {
		return mLabels.length;
	}

	@Override
	public Object getItem(int position) {
		return mLabels[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) (convertView == null ? mInflater.inflate(
				R.layout.drawer_item, parent, false) : convertView);
		view.setCompoundDrawablesWithIntrinsicBounds(ICONS[position], 0, 0, 0);
		view.setText(mLabels[position]);
		return view;
	}
}
