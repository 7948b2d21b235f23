/*
 * Starts the app process by keeping a static reference to itself and starting and binding the
 * local data warehouse service, so other code can reach the warehouse later. Binding is
 * asynchronous. DataWarehouseConnection fills warehouseService and dataWarehouse when the
 * connection arrives, so getDataWarehouse returns null until then.
 */
package ralvolia.clearingapp;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import ralvolia.clearingapp.data.LocalDataWarehouse;
import ralvolia.clearingapp.data.LocalDataWarehouseService;
import ralvolia.clearingapp.log.FormatUtils;

public class ClearingApp extends Application {

    /**
     * Package-private so DataWarehouseConnection can write it and warehouseService from its
     * binding callback.
     */
    LocalDataWarehouse dataWarehouse = null;
    LocalDataWarehouseService warehouseService = null;
    private static ClearingApp instance;

    // ************************************************ getInstance
    public static ClearingApp getInstance() {
        return instance;
    }
    // ************************************************ startLocalDataWarehouseService
    public void startDataWarehouseService(Context context) {
        FormatUtils.log(false , "ClearingApp", "startLocalDataWarehouseService");
        DataWarehouseConnection connection = new DataWarehouseConnection(this , context); // service connection
        Intent warehouseIntent = new Intent(this, LocalDataWarehouseService.class);
        // Starting the service as well as binding it means its lifetime is not tied only to this
        // binding; BIND_AUTO_CREATE creates it if it is not yet running.
        startService(warehouseIntent);
        bindService(warehouseIntent, connection, Context.BIND_AUTO_CREATE);
    }

    // ************************************************ getDataWarehouse
    public LocalDataWarehouse getDataWarehouse() {
        // Both fields stay null until the binding callback arrives; once the service is known, the
        // warehouse is fetched on the first call and cached after that.
        if (dataWarehouse == null && warehouseService != null) {
            dataWarehouse = warehouseService.getWarehouse();
        }
        return dataWarehouse;
    }
    // ************************************************ onCreate
    @Override
    public void onCreate() {
        super.onCreate();
        FormatUtils.log(false , "ClearingApp", "*!*!*!*!*!*!*!*!*!*!*!*!*!");
        FormatUtils.log(false , "ClearingApp", "*!*! S   T   A  R   T *!*!");
        FormatUtils.log(false , "ClearingApp", "*!*!*!*! CLEARTAB *!*!*!*!");
        // getInstance returns null until this assignment, so nothing may call it before the
        // application is created.
        instance = this;
        if (warehouseService == null) {
            startDataWarehouseService(this);
        }
    }
}
