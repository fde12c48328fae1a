package cn.dalmelin.cute.widget.pullrefresh;

/**
 * 上拉刷新实现
 */
public interface PushRefreshable {

    /**
     * 加载更多监听回调
     */
    void onLoadMore();
}
