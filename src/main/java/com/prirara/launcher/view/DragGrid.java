/*
 * Grid of app cells that turns a long press into a drag run by a DragGridInterface host: the host
 * shows a floating icon, while this grid reports every move and swaps adapter items under the
 * finger. Holding the finger at a screen edge moves the host to the next page. Releasing either
 * saves the new order or, when the page changed, hands the item to the host for the target page.
 * The touch-down point stored in onInterceptTouchEvent feeds the long-press handler that starts
 * the drag.
 */
package com.prirara.launcher.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.prirara.launcher.adapter.DragAdapter;
import com.prirara.launcher.bean.AppItem;
import com.prirara.launcher.util.Tools;

/**
 * 可长按拖动的应用网格：拖过其他格子时交换位置，拖到屏幕左右边缘时翻页，松开时保存顺序或交给新页面
 */
public class DragGrid extends GridView {
	/** 正在长按拖动 */
	public boolean isLongClick = false;
	private DragGridInterface mInterface;
	/**
	 * Page this grid belongs to; comparing it with currentPage tells whether the drag left it.
	 */
	private int pageId;
	/** 拖动时所在的页面 */
	private int currentPage;
	/**
	 * Current adapter index of the dragged item, updated after each swap.
	 */
	private int dragPosition;
	private AppItem dragItem;
	private int downX, downY, downRawX, downRawY;
	/**
	 * Offset of the finger inside the pressed cell.
	 */
	private int winViewX, winViewY;
	/** 手指离开边缘区后才能再次翻页 */
	private boolean edgeArmed;

	public interface DragGridInterface {
		void changeFragment(int fragmentid, boolean flag);

		void onDrag(int x, int y, int rawx, int rawy, int win_view_x, int win_view_y, DragGrid self);

		void startDrag(Bitmap dragBitmap, int x, int y, int win_view_x, int win_view_y, AppItem item,
				DragGrid self);

		void stopDrag(DragGrid self, AppItem item, int rawy);

		View getDragView(DragGrid self);

		void endChangeFragement(int x, int y, int fragmentid, DragGrid self);

		void SavePosition();
	}

	public DragGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				AppItem item = (AppItem) getItemAtPosition(position);
				// "更多"格子不能拖动
				if (mInterface == null || item.selected == 2) {
					return false;
				}
				isLongClick = true;
				dragItem = item;
				dragPosition = position;
				currentPage = pageId;
				// Disarmed at the start, so a long press made at the edge does not flip the page
				// at once.
				edgeArmed = false;
				// The offset keeps the icon's grip: a touch at x 130 in a cell whose left edge is
				// 100 gives 30.
				winViewX = downX - view.getLeft();
				winViewY = downY - view.getTop();
				// Stops the pager or scrolling parent from taking over the following moves.
				getParent().requestDisallowInterceptTouchEvent(true);
				mInterface.startDrag(Tools.convertViewToBitmap(view), downRawX, downRawY, winViewX, winViewY,
						item, DragGrid.this);
				return true;
			}
		});
	}

	public void setDragGridInterface(DragGridInterface dragGridInterface) {
		mInterface = dragGridInterface;
	}

	public void setPageId(int pageId) {
		this.pageId = pageId;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 在ScrollView中显示全部行
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			// Integer.MAX_VALUE >> 2 is the largest size a MeasureSpec can hold, so AT_MOST lets
			// the grid grow to fit every row.
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// A long-click callback carries no touch position, so the down point is stored here
			// for it.
			downX = (int) ev.getX();
			downY = (int) ev.getY();
			downRawX = (int) ev.getRawX();
			downRawY = (int) ev.getRawY();
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Outside a drag the grid behaves as a normal GridView.
		if (!isLongClick) {
			return super.onTouchEvent(ev);
		}
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		int rawX = (int) ev.getRawX();
		int rawY = (int) ev.getRawY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			mInterface.onDrag(x, y, rawX, rawY, winViewX, winViewY, this);
			onMove(x, y, rawX);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mInterface.stopDrag(this, dragItem, rawY);
			// A drop on another page goes to the host for that page; otherwise the current order
			// is saved.
			if (currentPage != pageId) {
				mInterface.endChangeFragement(rawX, rawY, currentPage, this);
			} else {
				mInterface.SavePosition();
			}
			isLongClick = false;
			((DragAdapter) getAdapter()).notifyDataSetChanged();
			break;
		}
		// Every event is consumed during a drag.
		return true;
	}

	private void onMove(int x, int y, int rawX) {
		// The edge zones are 20 dp wide on each side of the screen.
		int edge = Tools.dip2px(getContext(), 20);
		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		if (rawX < edge || rawX > screenWidth - edge) {
			int page = rawX < edge ? currentPage - 1 : currentPage + 1;
			// 只在首页(1)到更多(4)之间翻页
			if (edgeArmed && page >= 1 && page <= 4) {
				currentPage = page;
				mInterface.changeFragment(page, false);
			}
			// Each flip needs the finger to leave the edge zone first: on page 2, touching the
			// left edge flips to page 1 once and staying there does nothing more; from page 1,
			// page 0 is rejected.
			edgeArmed = false;
			return;
		}
		edgeArmed = true;
		int position = pointToPosition(x, y);
		// 最后一格是"更多"，不参与交换
		if (currentPage == pageId && position != INVALID_POSITION && position != dragPosition
				&& position < getAdapter().getCount() - 1) {
			((DragAdapter) getAdapter()).exchange(dragPosition, position);
			// Swaps happen only on the grid's own page and chain from one to the next, since the
			// dragged item now sits at position.
			dragPosition = position;
		}
	}
}
