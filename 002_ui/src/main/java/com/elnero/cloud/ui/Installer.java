/*
 * On module restore, queues a task named "Cloud Auth init" that first initialises CloudAuth,
 * passing false, and then the cloud graph keystore.
 */
package com.elnero.cloud.ui;

import com.elnero.cloud.CloudAuth;
import com.elnero.cloud.crypto.CloudGraphKeystore;
import com.paterva.elnero.util.ui.dialog.UIRunQueue;

import org.openide.modules.ModuleInstall;

public class Installer extends ModuleInstall {    
    @Override
    public void restored () {
        UIRunQueue.instance().queue(2, "Cloud Auth init", () -> {
            CloudAuth.getDefault().init(false);
            CloudGraphKeystore.getDefault().init();
        });
    }
}
