/*
 * Receives the binding result for the local data warehouse service and writes it into the shared
 * ClearingApp fields. On connect it casts the binder to reach the service, initializes the
 * warehouse with the context given at construction and caches the warehouse. On disconnect it
 * clears only the service reference and leaves the cached warehouse in place.
 */
package ralvolia.clearingapp;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

import ralvolia.clearingapp.data.LocalDataWarehouseBinder;
import ralvolia.clearingapp.log.FormatUtils;

class DataWarehouseConnection implements ServiceConnection {
    final ClearingApp app;
    final Context context;

    DataWarehouseConnection(ClearingApp app, Context context) {
        this.app = app;
        this.context = context;
    }
    public void onServiceConnected(ComponentName className, IBinder binder) {
        FormatUtils.log(false , "ClearingApp", "LocalDataWarehouseService connected");
        app.warehouseService = ((LocalDataWarehouseBinder)binder).getService();
        app.warehouseService.initWarehouse(context);
        app.dataWarehouse = app.warehouseService.getWarehouse();
    }
    public void onServiceDisconnected(ComponentName className) {
        FormatUtils.log(false , "ClearingApp", "LocalDataWarehouseService disconnected");
        app.warehouseService = null;
    }
}
