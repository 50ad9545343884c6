package uk.co.beltebex.kelvin.data.net

/** Which link a [NodeLink] uses: Wi-Fi or BLE. */
enum class Transport { WIFI, BLE }
