/*
 * Turns drags and taps on a plain view into clicks on Key widgets elsewhere in the same window.
 * initGestures looks up the five keys by tag and has to run after the layout holding them is
 * attached; until then every key is null and gestures do nothing. Each touch event goes to a
 * GestureDetector, which calls onScroll for drags and onSingleTapUp for taps, and both of those
 * call Key.onClick on the matching key.
 */
package com.velvalio.ucl.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.velvalio.ucl.R;
import com.velvalio.ucl.host.VelvalioActivity;

public class GestureArea extends View implements GestureDetector.OnGestureListener
{
    private GestureDetector gestureDetector = new GestureDetector(this);
    private Key upKey, downKey, leftKey, rightKey, tapKey;
    private String upGestureAction = "volume_up";
    private String downGestureAction = "volume_down";
    private String leftGestureAction = "rewind";
    private String rightGestureAction = "forward";
    private String tapGestureAction = "play_pause";

    public GestureArea(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource(R.drawable.default_bg_gesture);
        setHapticFeedbackEnabled(true);        
        setClickable(true);
    }

    /**
     * Views carrying these tags have to be Key instances or the casts throw; a tag with no
     * matching view leaves that key null, and its gesture is skipped.
     */
    public void initGestures() {
        // Look up the keys bound to each gesture by their tag
        upKey = (Key) getRootView().findViewWithTag(upGestureAction);
        downKey = (Key) getRootView().findViewWithTag(downGestureAction);
        leftKey = (Key) getRootView().findViewWithTag(leftGestureAction);
        rightKey = (Key) getRootView().findViewWithTag(rightGestureAction);
        tapKey = (Key) getRootView().findViewWithTag(tapGestureAction);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector keeps receiving events because setClickable(true) makes the superclass
        // consume ACTION_DOWN, even though onDown returns false.
        gestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }
    
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2 , float distanceX, float distanceY) {
        // onScroll fires many times during one drag, so each step of at least 13 on either axis
        // clicks again and a long drag repeats the action, while smaller steps are dropped.
        try {
            // Ignore small movements
            if (Math.abs(distanceX) < 13 && Math.abs(distanceY) < 13);
            else if (Math.abs(distanceX) > Math.abs(distanceY)) {
                // distanceX is the previous x minus the current x, so a finger moving right from
                // 100 to 120 gives -20 and clicks the right key; in the same way, a positive
                // distanceY means an upward move.
                if (distanceX < 0) {
                    if (rightKey != null) {
                        rightKey.onClick();
                    }
                }
                else if (leftKey != null) {
                    leftKey.onClick();
                }
            }
            else {
                if (distanceY > 0 && upKey != null) {
                    upKey.onClick();
                }
                else if (distanceY < 0 && downKey != null) {
                    downKey.onClick();
                }
            }
        }
        catch (Exception e) {
             VelvalioActivity.debug(e.getMessage());
        }
        return false;
    }

    
    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        try {
            if (tapKey != null) {
                tapKey.onClick();
            }
            // Haptic feedback is given even when no tap key was found.
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        }
        catch (Exception e2) {
        }
        return false;
    }
}
