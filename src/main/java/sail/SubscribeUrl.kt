/*
 * Holds the free and VIP subscription endpoints as compile-time constants.
 */
package sail

object SubscribeUrl {

    const val FREE_URL = "https://subscribe.example/free"

    const val VIP_URL = "https://vip.example/api/v1/client/subscribe?token=YOUR_SUBSCRIBE_TOKEN"
}
