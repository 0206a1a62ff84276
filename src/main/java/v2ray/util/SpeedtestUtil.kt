package v2ray.util

import libv2ray.Libv2ray

/**
 * libVersion asks the core each time it is read.
 */
object SpeedtestUtil {
    /** The proxy core's version, shown on the launcher's version line. */
    val libVersion: String get() = Libv2ray.checkVersionX()
}
