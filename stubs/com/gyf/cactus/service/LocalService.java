// Stand-in for Cactus's LocalService (the library is not served): a plain Service.
package com.gyf.cactus.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class LocalService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
