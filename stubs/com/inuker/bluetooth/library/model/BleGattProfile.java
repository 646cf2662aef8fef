// Stand-in for the Android-BluetoothKit library (com.inuker.bluetooth.library): the services a
// device reported after service discovery.
package com.inuker.bluetooth.library.model;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A plain list holder; the library's profile is also Parcelable.
 */
public class BleGattProfile {

    public List<BleGattService> services = new ArrayList<>();

    public BleGattProfile(List<BleGattService> services) {
        if (services != null) this.services.addAll(services);
    }

    public List<BleGattService> getServices() {
        return services;
    }

    public BleGattService getService(UUID serviceId) {
        for (BleGattService service : services) {
            if (service.getUUID().equals(serviceId)) return service;
        }
        return null;
    }

    public boolean containsCharacter(UUID serviceId, UUID characterId) {
        BleGattService service = getService(serviceId);
        return service != null && service.getCharacters().contains(characterId);
    }

    @Override
    public String toString() {
        return String.valueOf(services);
    }
}
