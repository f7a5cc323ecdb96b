package app.client.core.net

/**
 * Both fields are var because the tests reassign them through pointApiAt.
 */
object ApiConfig {
    // The setting: the API and its page packages are served by the stand-in server on this machine
    @JvmField
    var PORT_URL = "http://127.0.0.1:8080/"

    // Candidate API domains that AppManager.checkDomain tries in turn
    @JvmField
    var DOMAINS = arrayListOf("http://127.0.0.1:8080/", "http://localhost:8080/")
}
