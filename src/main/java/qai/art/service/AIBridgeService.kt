/*
 * Sends image-generation and face-swap requests as JSON to a bridge server and turns the URL in
 * each reply into an Android Uri. Each method serializes its request data class once, passes that
 * same string to Crypto.encrypt for the aibsg header, and posts the plain string as the body, so
 * header and body come from identical text. Both methods share one Ktor client, whose JSON
 * handling decodes replies into the response classes.
 */
package qai.art.service

import android.net.Uri
import androidx.core.net.toUri
import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.encodedPath
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import qai.art.core.Crypto

class AIBridgeService {
    // The bridge server's address; the system property aibridge.url points it at another one.
    private val baseUrl = System.getProperty("aibridge.url") ?: "https://aibr.example/"

    @Serializable
    data class ImageGenerationRequest(
        val model:String,
        val prompt:String
    )
    @Serializable
    data class ImageGenerationResponse(
        val url:String
    )
    @Serializable
    data class RefaceRequest(
        val sourceImage:String,
        val targetImage:String
    )
    @Serializable
    data class RefaceResponse(
        val url:String
    )

    private val client = HttpClient(Android){
        install(ContentNegotiation) {
            // With ContentType.Any, every reply is decoded as JSON, whatever Content-Type the
            // server sends.
            json(json = Json, contentType = ContentType.Any)
        }
    }


    suspend fun generateImage(model:String, prompt:String) : Uri {
        val json= Json.encodeToString(ImageGenerationRequest.serializer(), ImageGenerationRequest(
            model = model,
            prompt = prompt
        )
        )

        // Encrypted copy of the request body, sent as a header
        val encryptedJson = Crypto.encrypt(json)

        val response: HttpResponse = client.post(baseUrl) {
            url {
                // Setting encodedPath replaces the whole path of baseUrl, so any path in
                // aibridge.url is dropped while scheme and host stay.
                encodedPath = "/image/generation"
            }
            header(
                key = "aibsg",
                value = encryptedJson
            )
            header(
                key = HttpHeaders.ContentType,
                value = ContentType.Application.Json
            )
            setBody(json)

        }

        // With the default Json settings, a reply that lacks url or has extra keys throws here.
        // Error statuses are not rejected beforehand, so their bodies also reach this decode.
        val generationResponse: ImageGenerationResponse = response.body()

        return generationResponse.url.toUri()
    }

    suspend fun refaceImage(sourceImageBase64:String, targetImageUrl:Uri) : Uri {
        val json= Json.encodeToString(
            RefaceRequest.serializer(),
            RefaceRequest(
                sourceImage = "data:image/jpeg;base64,${sourceImageBase64}",
                targetImage = targetImageUrl.toString())
        )

        // Encrypted copy of the request body, sent as a header
        val encryptedJson = Crypto.encrypt(json)

        val response: HttpResponse = client.post(baseUrl) {
            url {
                encodedPath = "/image/reface"
            }
            header(HttpHeaders.ContentType, value = ContentType.Application.Json)
            header("aibsg", value = encryptedJson)
            setBody(json)

        }
        val refaceResponse: RefaceResponse = response.body()

        return refaceResponse.url.toUri()
    }
}
