/*
 * Runnable that pushes one percentage into the owning UpdateChecker's shared progress dialog,
 * updating message, maximum and bar together.
 */
package com.selvatix.gamepad.sdk.shell.task.update;

class ProgressUpdater implements Runnable {
    final UpdateChecker owner;
    final int progress;

    ProgressUpdater(UpdateChecker owner, int progress) {
        this.owner = owner;
        this.progress = progress;
    }

    public void run() {
        if(this.owner.progressDialog != null) {
            this.owner.progressDialog.setMessage("正在更新：" + this.progress + "%");
            // Max is set to 100 on each run so the value reads directly as a percent.
            this.owner.progressDialog.setMax(100);
            this.owner.progressDialog.setProgress(this.progress);
        }

    }
}
