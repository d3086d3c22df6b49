/*
 * Calls onLoadMore with the next page number when the user scrolls down and the last item is
 * visible. previousTotal limits this to one call per item count. With 10 items and position 9
 * visible, one call sets previousTotal to 10, and further scrolling calls nothing until the count
 * changes. A new adapter resets previousTotal but not currentPage.
 */
package com.example.xianrenzhang_daili;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public abstract class EndLessOnScrollListener extends RecyclerView.OnScrollListener {
	private LinearLayoutManager mLinearLayoutManager;
	private int currentPage = 0;
	private int previousTotal = 0;//上次加载时的条数
	private RecyclerView.Adapter adapter;//上次加载时的列表

	public EndLessOnScrollListener(LinearLayoutManager linearLayoutManager) {
		this.mLinearLayoutManager = linearLayoutManager;
	}

	@Override
	public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
		super.onScrolled(recyclerView, dx, dy);
		int totalItemCount = mLinearLayoutManager.getItemCount();
		if (recyclerView.getAdapter() != adapter) {//换了新列表（搜索、排序、刷新），重新计数
			adapter = recyclerView.getAdapter();
			previousTotal = 0;
		}
		if (dy > 0 && totalItemCount != previousTotal
				&& mLinearLayoutManager.findLastVisibleItemPosition() == totalItemCount - 1) {//滑到最后一条
			previousTotal = totalItemCount;
			onLoadMore(++currentPage);
		}
	}

	public abstract void onLoadMore(int currentPage);
}
