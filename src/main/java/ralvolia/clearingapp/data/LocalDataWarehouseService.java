/*
 * Bound service that owns one LocalDataWarehouse and exposes it through its Binder. getWarehouse
 * returns null until initWarehouse has run.
 */
package ralvolia.clearingapp.data;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import ralvolia.clearingapp.log.FormatUtils;

public class LocalDataWarehouseService extends Service {

    private final IBinder binder = new LocalDataWarehouseBinder(this);
    /**
     * Static, so the warehouse outlives any single service instance and is shared by all instances
     * while the process lives.
     */
    private static LocalDataWarehouse warehouse = null;

    public LocalDataWarehouse getWarehouse() {
        return warehouse;
    }

    public void initWarehouse(Context context) {
        FormatUtils.log(false, "LocalDataWarehouseService", "init");
        // Only the first call creates and initialises the warehouse; contexts passed in later
        // calls are ignored.
        if (warehouse == null) {
            FormatUtils.log(false, "LocalDataWarehouseService", "init create new localDataWarehouse");
            warehouse = new LocalDataWarehouse();
            warehouse.init(context);
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        FormatUtils.log(false, "LocalDataWarehouseService", "onStartCommand");
        // START_STICKY asks the system to restart the service after killing it, passing a null
        // intent.
        return START_STICKY;
    }
}
