/*
 * Builds a Volley request whose body is a multipart/form-data payload. The body holds the
 * request's string params, then the file parts that a subclass returns from getByteData, then a
 * closing delimiter. All parts are separated by one boundary that is fixed when the request is
 * created. The reply is handed back unparsed by parseNetworkResponse. deliverResponse then reads
 * it as an APIResult with Gson and reports success or an API.ErrorType through the
 * ProcessAPIResponse callback.
 */
package com.daldevel.testMaxAPI

import com.android.volley.AuthFailureError
import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

// Abstract class to handle multi-part form requests
abstract class FileUploadRequest(
    method: Int,
    url: String,
    processResponse: ProcessAPIResponse,
    errorListener: Response.ErrorListener
) : Request<NetworkResponse>(method, url, errorListener) {

    private var headers: MutableMap<String, String>? = null
    private var processAPIResponse = processResponse
    private val divider = "--"
    private val ending = "\r\n"
    /**
     * Created once per instance, so getBodyContentType and every delimiter written in getBody use
     * the same value; the server splits the body on it, so the two must match.
     */
    private val boundary = "imageRequest${System.currentTimeMillis()}"

    // Passing some request headers
    @Throws(AuthFailureError::class)
    override fun getHeaders(): MutableMap<String, String> {
        // While headers is null, Volley's default headers are used.
        return headers?.toMutableMap() ?: super.getHeaders()
    }

    override fun getBodyContentType(): String = "multipart/form-data;boundary=$boundary"

    @Throws(AuthFailureError::class)
    override fun getBody(): ByteArray {
        // The label lets the inner DataOutputStream scope return the bytes collected by the outer
        // ByteArrayOutputStream.
        with(ByteArrayOutputStream()) byteStream@{
            with(DataOutputStream(this)) {
                try {
                    // Process String Data
                    val params = params
                    // String fields go before file parts; a null or empty map adds no field.
                    if (params != null && params.isNotEmpty()) {
                        val encoding = paramsEncoding
                        processParams(this, params, encoding)
                    }

                    // Process the bytes data
                    val byteData = getByteData()
                    if (byteData != null && byteData.isNotEmpty()) {
                        processData(this, byteData)
                    }

                    // Closes the body, e.g. with boundary imageRequest123 the last line is
                    // "--imageRequest123--" plus CRLF; it is written even when no field or file
                    // was added.
                    writeBytes(divider + boundary + divider + ending)

                    return this@byteStream.toByteArray()

                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }

        // Reached only after an IOException; the body then falls back to Volley's default, which
        // has no file parts.
        return super.getBody()
    }

    /**
     * Subclasses return file parts keyed by form field name; null or empty adds no file part.
     */
    @Throws(AuthFailureError::class)
    abstract fun getByteData(): Map<String, FileDataPart>?

    override fun parseNetworkResponse(response: NetworkResponse): Response<NetworkResponse> {
        return try {
            // The raw response is passed on unchanged with cache headers; JSON reading happens in
            // deliverResponse.
            Response.success(response, HttpHeaderParser.parseCacheHeaders(response))
        } catch (e: Exception) {
            Response.error(ParseError(e))
        }
    }

    // Processing response
    override fun deliverResponse(response: NetworkResponse) {
        try {
            val gson = GsonBuilder()
                .registerTypeAdapter(API.ErrorType::class.java, API.ErrorTypeDeserializer())
                .create()
            val apiResponse =
                gson.fromJson(
                    String(
                        response.data ?: byteArrayOf(),
                        Charset.forName(HttpHeaderParser.parseCharset(response.headers))
                    ), APIResult::class.java
                )
            with(apiResponse) {
                if (success) processAPIResponse.onSuccess(apiResponse)
                else processAPIResponse.onError(error)
            }
        } catch (e: JsonParseException) {
            // Malformed JSON reports ErrorType.JSON; any other failure while reading or
            // dispatching reports genericError.
            processAPIResponse.onError(API.ErrorType.JSON)
        } catch (e: Exception) {
            processAPIResponse.onError(API.ErrorType.genericError)
        }
    }

    // Processing error
    override fun deliverError(error: VolleyError) {
        // Every Volley error, including HTTP error statuses that have a body, is reported as a
        // network error, and the body is ignored.
        processAPIResponse.onError(API.ErrorType.network)
    }

    // Processing string data
    @Throws(IOException::class)
    private fun processParams(
        dataOutputStream: DataOutputStream,
        params: MutableMap<String, String>,
        encoding: String
    ) {
        try {
            params.entries.forEach { entry ->
                with(dataOutputStream) {
                    // Each field is written as the boundary line, the disposition header, a blank
                    // line, then the value and CRLF. The name and value are encoded with the
                    // params encoding.
                    writeBytes("$divider$boundary$ending")
                    write("Content-Disposition: form-data; name=\"${entry.key}\"$ending".toByteArray(charset(encoding)))
                    writeBytes(ending)
                    write("${entry.value}$ending".toByteArray(charset(encoding)))
                }
            }
        } catch (e: UnsupportedEncodingException) {
            // The checked encoding failure is rethrown unchecked, so it is not caught by getBody's
            // IOException handler.
            throw RuntimeException(
                "Unsupported encoding not supported: $encoding with error: ${e.message}",
                e
            )
        }
    }

    // Processing bytes data
    @Throws(IOException::class)
    private fun processData(
        dataOutputStream: DataOutputStream,
        data: Map<String, FileDataPart>
    ) {
        data.entries.forEach { entry ->
            val dataFile = entry.value
            with(dataOutputStream) {
                writeBytes("$divider$boundary$ending")
                // Example part header: name "photo" and fileName "a.jpg" give Content-Disposition:
                // form-data; name="photo"; filename="a.jpg"; a null fileName is written as the
                // text null.
                write("Content-Disposition: form-data; name=\"${entry.key}\"; filename=\"${dataFile.fileName}\"$ending".toByteArray(charset(paramsEncoding)))
                // The Content-Type line is left out when the type is blank or whitespace.
                if (dataFile.type.trim().isNotEmpty()) {
                    writeBytes("Content-Type: ${dataFile.type}$ending")
                }
                writeBytes(ending)
                val fileInputStream = ByteArrayInputStream(dataFile.data)
                // Copies in chunks of at most 1 MiB: 2.5 MiB of data is written as 1 MiB, 1 MiB,
                // then 0.5 MiB, after which read returns no more bytes and the loop ends. Empty
                // data writes nothing.
                var bufferSize = Math.min(fileInputStream.available(), 1024 * 1024)
                val buffer = ByteArray(bufferSize)
                var bytesRead = fileInputStream.read(buffer, 0, bufferSize)

                // Read file
                while (bytesRead > 0) {
                    this.write(buffer, 0, bufferSize)
                    bufferSize = Math.min(fileInputStream.available(), 1024 * 1024)
                    bytesRead = fileInputStream.read(buffer, 0, bufferSize)
                }

                // The CRLF ends the file bytes before the next boundary line.
                writeBytes(ending)
            }
        }
    }
}
