package cn.dalmelin.cute.widget.pullrefresh;

/**
 * 下拉刷新实现
 */
public interface PullRefreshable {

    /**
     * 刷新监听回调
     */
    void onRefresh();
}
