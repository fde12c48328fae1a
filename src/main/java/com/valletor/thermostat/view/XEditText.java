package com.valletor.thermostat.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

public class XEditText extends EditText {


    /**
     * Indices into the array returned by getCompoundDrawables(), which is ordered left, top,
     * right, bottom.
     */
    final int DRAWABLE_LEFT = 0;
    final int DRAWABLE_TOP = 1;
    final int DRAWABLE_RIGHT = 2;
    final int DRAWABLE_BOTTOM = 3;
    private DrawableLeftListener mLeftListener;
    private DrawableRightListener mRightListener;

    public XEditText(Context context) {
        super(context);
    }

    public XEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
 @SuppressLint("NewApi")
	public XEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
    //设置监听
    public void setDrawableLeftListener(DrawableLeftListener listener){
        this.mLeftListener = listener;
    }
    public void setDrawableRightListener(DrawableRightListener listener){
        this.mRightListener = listener;
    }
    @Override
    @SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent event) {
        boolean ret = true;
        // An ACTION_UP that lands on a drawable with a listener is consumed and returns true
        // without reaching the default handling; any other event goes to super.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                if(null != mRightListener){
                    Drawable rightD = getCompoundDrawables()[DRAWABLE_RIGHT];
                    // The right hit test compares the touch X within the view against the view's
                    // width minus the icon width, wherever the view sits on screen.
                    if(null != rightD && event.getX() >= (getWidth() - rightD.getBounds().width())){
                        mRightListener.onDrawableRightClick(this);
                        break;
                    }
                }

                if(null != mLeftListener){
                    Drawable leftD = getCompoundDrawables()[DRAWABLE_LEFT];
                    // A left hit means the touch X lies within the icon width of the view's left
                    // edge; the right check runs first, so it wins if both match.
                    if(null != leftD && event.getX() <= leftD.getBounds().width()){
                        mLeftListener.onDrawableLeftClick(this);
                        break;
                    }
                }
                // not on a drawable: fall through to the default handling
            default:
                ret = super.onTouchEvent(event);
                break;
        }

        return ret;
    }


    public interface DrawableLeftListener{
        void onDrawableLeftClick(View view);
    }
    public interface DrawableRightListener{
        void onDrawableRightClick(View view);
    }
}
