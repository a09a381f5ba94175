/*
 * Holds device and ROM description strings read from DeviceUtils and RomInfo, and exposes model,
 * ui and ver through brand and OS accessors.
 */
package com.velsatro.model

import app.util.DeviceUtils
import app.util.RomInfo

class DeviceInfo(
    var os: String? = null,
    var ui: String? = null,
    var ver: String? = null,
    var model: String? = null,
    var romDesc: String? = null,
) {
    companion object {
        fun fromDevice(): DeviceInfo {
            val info = DeviceInfo()
            info.os = DeviceUtils.getOsVersion()
            info.ui = RomInfo.getUi()
            info.ver = RomInfo.getVer()
            info.model = DeviceUtils.getDeviceModel()
            info.romDesc = DeviceUtils.getRomVersion()
            return info
        }

        /**
         * Builds a new instance on every call and reads the device values again instead of caching
         * them.
         */
        fun current(): DeviceInfo = fromDevice()
    }

    // the names the server requests read (brand=model&os=ui ver, as VersionCodeFragment shows them)
    fun getBrand(): String? = model

    fun getOsName(): String? = ui

    fun getOsVersion(): String? = ver
}
