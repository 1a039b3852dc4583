/*
 * A MainActivity variant whose quickVoice() hook always returns true.
 */
package au.com.syvevan.homecompanion;

public final class QuickVoiceActivity extends MainActivity {
    @Override
    protected boolean quickVoice() {
        return true;
    }
}
