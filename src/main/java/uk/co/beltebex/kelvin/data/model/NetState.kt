/*
 * Serializable network status; defaults of false, empty or zero let decoded input omit any key.
 */
package uk.co.beltebex.kelvin.data.model

import kotlinx.serialization.Serializable

@Serializable
data class NetState(
    val sta:Boolean=false, val ssid:String="", val ip:String="", val rssi:Int=0,
    val ap:Boolean=false, val apIp:String="", val apClients:Int=0, val ble:Boolean=false, val mdns:Boolean=false
)
