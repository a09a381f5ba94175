/*
 * Holds five nullable string fields describing the device. create() fills all of them from
 * DeviceUtils and DeviceInfo calls, while the plain constructor leaves every field null.
 */
package com.velsatro.base.model

import com.velsatro.base.ReflectModel

import util.DeviceInfo
import app.util.DeviceUtils

@ReflectModel
class PhoneInfo {
    var model: String? = null
    var os: String? = null
    var ui: String? = null
    var ver: String? = null
    var romDesc: String? = null

    companion object {
        fun create(): PhoneInfo {
            return PhoneInfo().apply {
                os = DeviceUtils.os()
                ui = DeviceInfo.ui()
                ver = DeviceInfo.ver()
                model = DeviceUtils.model()
                romDesc = DeviceUtils.romDesc()
            }
        }
    }
}
