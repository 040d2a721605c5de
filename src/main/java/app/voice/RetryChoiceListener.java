/*
 * Button listener for InstallErrorDialog: both modes release the owner's latch, and mode 1 sets
 * confirmed[0] first, so the waiting thread sees true only after a retry tap.
 */
package app.voice;

import android.content.DialogInterface;

public final class RetryChoiceListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final InstallErrorDialog owner;

    public RetryChoiceListener(InstallErrorDialog owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override public void onClick(DialogInterface d, int w) {
        switch (mode) {
            case 0:
                // Continuar sem atualizar: libera sem confirmar
                owner.latch.countDown();
                break;
            default:
                // Tentar novamente: confirma a nova tentativa
                owner.confirmed[0] = true;
                owner.latch.countDown();
                break;
        }
    }
}
