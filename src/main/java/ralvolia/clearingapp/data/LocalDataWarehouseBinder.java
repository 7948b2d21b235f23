/*
 * Wraps the service so that a bound client holding this Binder can reach the service object
 * through getService.
 */
package ralvolia.clearingapp.data;

import android.os.Binder;

public class LocalDataWarehouseBinder extends Binder {
    final LocalDataWarehouseService service;

    public LocalDataWarehouseBinder(LocalDataWarehouseService service) {
        this.service = service;
    }

    public LocalDataWarehouseService getService() {
        return service;
    }
}
