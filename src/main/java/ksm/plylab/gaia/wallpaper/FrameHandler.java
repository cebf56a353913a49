/*
 * Handles messages on the looper it is created on. A what=1 message makes the service warm up and
 * refresh its cloud map. Every message then goes on to Handler's own handleMessage.
 */
package ksm.plylab.gaia.wallpaper;

import android.os.Handler;
import android.os.Message;

final class FrameHandler extends Handler {
FrameHandler() {
}

@Override
public final void handleMessage(Message msg) {
   switch (msg.what) {
       case 1:
           KsmGaiaWpService.getInstance().warmUp();
           KsmGaiaWpService.getInstance().refreshCloudMap();
           break;
       default:
           break;
   }
   super.handleMessage(msg);
}
}
