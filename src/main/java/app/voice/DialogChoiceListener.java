/*
 * Button listener for MobileDataPrompt: both buttons release the waiting thread through the
 * prompt's latch, and only mode 1 sets confirmed[0] first.
 */
package app.voice;

import android.content.DialogInterface;

public final class DialogChoiceListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final MobileDataPrompt owner;

    public DialogChoiceListener(MobileDataPrompt owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override public void onClick(DialogInterface d, int w) {
        switch (mode) {
            case 0:
                // Agora não: libera sem confirmar
                owner.latch.countDown();
                break;
            default:
                // Baixar: confirma o download
                owner.confirmed[0] = true;
                owner.latch.countDown();
                break;
        }
    }
}
