// Stand-in for the Android-BluetoothKit library (com.inuker.bluetooth.library): one discovered
// GATT service, its UUID and the UUIDs of its characteristics.
package com.inuker.bluetooth.library.model;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BleGattService {

    public UUID uuid;
    public List<UUID> characters = new ArrayList<>();

    public BleGattService(UUID uuid, List<UUID> characters) {
        this.uuid = uuid;
        if (characters != null) this.characters.addAll(characters);
    }

    public UUID getUUID() {
        return uuid;
    }

    public List<UUID> getCharacters() {
        return characters;
    }

    @Override
    public String toString() {
        return "Service(" + uuid + ")" + characters;
    }
}
