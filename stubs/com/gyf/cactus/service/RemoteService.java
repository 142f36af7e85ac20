// Stand-in for Cactus's RemoteService (the library is not served): a plain Service.
package com.gyf.cactus.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class RemoteService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
