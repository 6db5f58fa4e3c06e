/*
 * Runnable that closes the owning UpdateChecker's shared progress dialog, doing nothing when none
 * exists or it is hidden.
 */
package com.selvatix.gamepad.sdk.shell.task.update;

class DialogDismisser implements Runnable {
    final UpdateChecker owner;

    DialogDismisser(UpdateChecker owner) {
        this.owner = owner;
    }

    public void run() {
        if(this.owner.progressDialog != null && this.owner.progressDialog.isShowing()) {
            this.owner.progressDialog.dismiss();
        }

    }
}
