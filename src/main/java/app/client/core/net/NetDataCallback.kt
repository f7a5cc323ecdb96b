/*
 * The outcomes of HttpHelper.request: a parsed 200 body, a thrown exception, or a non-200 body.
 */
package app.client.core.net

import com.alibaba.fastjson.JSONObject

interface NetDataCallback {
    fun updataNetData(netRetval: JSONObject?)

    fun onError(e: Throwable?)

    fun onFailure(obj: JSONObject?)
}
