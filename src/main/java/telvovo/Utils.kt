/*
 * Keeps the last location passed to saveLocation for the whole process; both values stay null
 * until the first call.
 */
package telvovo

object Utils {
    var IS_API_GEE = true

    var latitude: Double? = null
        private set
    var longitude: Double? = null
        private set

    fun saveLocation(latitude: Double, longitude: Double) {
        this.latitude = latitude
        this.longitude = longitude
    }
}
