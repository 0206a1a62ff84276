package v2ray.dto

/** The routing setting's modes; value is what pref_routing_mode stores. */
enum class ERoutingMode(val value: String) {
    /**
     * These strings are what gets stored, so changing a value breaks saved settings; renaming an
     * entry does not.
     */
    GLOBAL_PROXY("0"),
    BYPASS_LAN("1"),
    BYPASS_MAINLAND("2"),
    BYPASS_LAN_MAINLAND("3"),
}
