/*
 * Runnable that lazily creates and shows the owning UpdateChecker's progress dialog, stored in the
 * same field that ProgressUpdater and DialogDismisser read, so their updates only take effect
 * after this has run.
 */
package com.selvatix.gamepad.sdk.shell.task.update;

import android.app.ProgressDialog;

import com.selvatix.gamepad.sdk.shell.ShellGlobal;

class UpdateDialogShower implements Runnable {
    final UpdateChecker owner;

    UpdateDialogShower(UpdateChecker owner) {
        this.owner = owner;
    }

    public void run() {
        // Creation happens once; later runs reuse the existing dialog and only re-show it if
        // hidden.
        if(this.owner.progressDialog == null) {
            this.owner.progressDialog = new ProgressDialog(ShellGlobal.mContext);
            this.owner.progressDialog.setMessage("正在更新：0%");
            this.owner.progressDialog.setTitle("更新");
            this.owner.progressDialog.setIndeterminate(false);
            this.owner.progressDialog.setCanceledOnTouchOutside(false);
        }

        if(this.owner.progressDialog != null && !this.owner.progressDialog.isShowing()) {
            this.owner.progressDialog.show();
        }

    }
}
