// Stand-in for Cactus's LocalService (the library is not served): a plain Service.
package com.gyf.cactus.service;

public class LocalService extends android.app.Service {
    public android.os.IBinder onBind(android.content.Intent intent) {
        return null;
    }
}
