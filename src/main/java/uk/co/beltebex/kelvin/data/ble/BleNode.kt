package uk.co.beltebex.kelvin.data.ble

import android.bluetooth.BluetoothDevice

/** One node seen advertising the vendor service. */
data class BleNode(
    val name: String,
    val address: String,
    val rssi: Int,
    val device: BluetoothDevice,
)
