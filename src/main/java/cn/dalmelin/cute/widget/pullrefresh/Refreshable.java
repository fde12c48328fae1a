package cn.dalmelin.cute.widget.pullrefresh;

/**
 * 刷新状态接口
 */
public interface Refreshable {

    /**
     * <p>重置状态</p>
     */
    void onReset();

    /**
     * <p>松开阶段</p>
     */
    void onRelease();
    /**
     * <p>完成阶段</p>
     */
    void onComplete();

    /**
     * <p>准备阶段</p>
     */
    void onPrepare();

    /**
     * <p>滑动位置</p>
     * @param offset 滑动位置
     * @param isPulling 是否激活下拉刷新
     * @param isReleasing 是否完成了释放动作
     */
    void onMove(int offset, boolean isPulling, boolean isReleasing);

}
