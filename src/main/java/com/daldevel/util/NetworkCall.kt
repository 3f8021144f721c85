/*
 * Sends form POSTs with Volley and reports results to a NetworkCallCompleteListener as strings.
 * The type constant chooses the URL, how the reply is judged and whether the retry policy is
 * changed. Success replies are forwarded raw for some types and checked for a JSON "success" flag
 * for the rest. Errors are turned into a message taken from the response body's "error" field or a
 * fixed offline text. All calls share one lazily created RequestQueue held in the companion.
 */
package com.daldevel.util

import android.content.Context
import com.android.volley.AuthFailureError
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import org.json.JSONException
import org.json.JSONObject
import java.nio.charset.Charset

class NetworkCall(private val context: Context) {

    fun makeNetworkCall(
        type: Int,
        networkCallCompleteListener: NetworkCallCompleteListener,
        vararg params: String
    ) {
        var hitURL = ""

        when (type) {
            // Only TYPE_DOWNLOAD sets an address here; any other type keeps the empty string.
            TYPE_DOWNLOAD -> hitURL =
                "https://203.0.113.10/droid/stripeAndroidCharge2.php"
        }

        hitURL = hitURL.replace(" ", "%20")

        val responseListener = Response.Listener<String> { response ->
            when (type) {
                // These types and TYPE_VERIFY_OTP pass the raw reply on without checking it.
                TYPE_UPDATE, TYPE_SIGN_SECURITY -> networkCallCompleteListener.onResponse(
                    response
                )

                TYPE_VERIFY_OTP -> networkCallCompleteListener.onResponse(response)
                else -> {
                    try {
                        val jsonObject = JSONObject(response)
                        // For example {"success":true} forwards the whole reply string, while
                        // {"success":false} with no "error" field reports the offline message.
                        if (jsonObject.optBoolean("success", false)) {
                            networkCallCompleteListener.onResponse(response)
                        } else {
                            networkCallCompleteListener.onError(
                                jsonObject.optString(
                                    "error",
                                    "This device appears to be offline. Please try again."
                                )
                            )
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        // A reply that is not JSON is reported as an error with the raw text.
                        networkCallCompleteListener.onError(response)
                    }

                }
            }
        }

        val errorListener = Response.ErrorListener { error ->
            if (type != TYPE_UPDATE) {
                var responseJSONString =
                    if (error?.networkResponse?.data != null)
                        String(
                            error.networkResponse.data, Charset.forName("UTF-8")
                        )
                    else
                        "This device appears to be offline. Please try again."

                try {
                    // A missing response body or an empty one gives the offline message.
                    if (responseJSONString == "" || responseJSONString == "This device appears to be offline. Please try again.")
                        networkCallCompleteListener.onError("This device appears to be offline. Please try again.")
                    else {
                        val jsonObject = JSONObject(responseJSONString)
                        networkCallCompleteListener.onError(
                            jsonObject.optString(
                                "error",
                                "This device appears to be offline. Please try again."
                            )
                        )
                    }
                } catch (e: Exception) {
                    // A body that is not JSON is passed on as the error text.
                    networkCallCompleteListener.onError(responseJSONString)
                }
            } else {
                try {
                    // The body is decoded as UTF-8. Any null along the
                    // chain yields "err".
                    networkCallCompleteListener.onError(
                        String(error!!.networkResponse.data, Charset.forName("UTF-8"))
                    )
                } catch (e: Exception) {
                    networkCallCompleteListener.onError("err")
                }

            }
        }

        val postRequest = object : StringRequest(
            Request.Method.POST, hitURL,
            responseListener, errorListener
        ) {
            override fun getHeaders(): HashMap<String, String> {
                return HashMap()
            }

            @Throws(AuthFailureError::class)
            override fun getParams(): MutableMap<String, String> {
                val props: MutableMap<String, String> = super.getParams() ?: HashMap()

                // Callers must supply at least four params in this order (token, email, package
                // ID, user ID). Volley calls getParams when it builds the body, so fewer params
                // make that call throw.
                props["stripeToken"] = params[0]
                props["stripeEmail"] = params[1]
                props["packageID"] = params[2]
                props["userID"] = params[3]

                props["app"] = if ("lsatMax" == "barMax") "bar" else "lsat"

                return props
            }
        }

        if (type in slowAPIList) {
            // set timeout to infinite
            postRequest.retryPolicy = DefaultRetryPolicy(0, 0, 1f)
        }

        // A single queue is shared across calls. The application context keeps it from holding an
        // Activity.
        val queue = requestQueue ?: synchronized(NetworkCall::class.java) {
            // The second check inside the lock keeps two threads that both saw null from creating
            // two queues.
            requestQueue ?: Volley.newRequestQueue(context.applicationContext)
                .also { requestQueue = it }
        }
        queue.add(postRequest)
    }

    companion object {

        private const val TAG = "NetworkCall"

        /**
         * Volatile so the unlocked first read sees a queue that was assigned inside the lock.
         */
        @Volatile
        private var requestQueue: RequestQueue? = null

        // Network call types
        const val TYPE_SIGN_IN = 1
        const val TYPE_SIGN_UP = 2
        const val TYPE_SIGN_FB = 3
        const val TYPE_SIGN_SECURITY = 4
        const val TYPE_UPDATE = 5
        const val TYPE_DOWNLOAD = 6
        const val TYPE_SYNC = 7
        const val TYPE_PREFERENCES = 8
        const val TYPE_SEND_OTP = 9
        const val TYPE_VERIFY_OTP = 10

        // List of API calls that might take a long time
        private val slowAPIList =
            listOf(TYPE_DOWNLOAD, TYPE_SEND_OTP, TYPE_VERIFY_OTP, TYPE_UPDATE, TYPE_SYNC)
    }
}
